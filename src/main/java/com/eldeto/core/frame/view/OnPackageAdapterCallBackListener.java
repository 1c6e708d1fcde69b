/*
 * Lets a list adapter report a tapped row checkbox and its position.
 */
package com.eldeto.core.frame.view;

import android.widget.CheckBox;

public interface OnPackageAdapterCallBackListener {
    void onClickCheckBox(int position, CheckBox checkBox);
}
