package com.eldeto.core.frame.view;

import android.support.v4.app.Fragment;

import com.eldeto.core.frame.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implement via Any Activity has AbsHomeFragment
 *
 * FooterView call Activity to FooterButton exists
 */
public interface OnFragmentCallBackListener {

    /**
     * Called with true when at least one item is checked, false when none.
     */
    void showFooterButton(final boolean show_state);

    boolean getCurrentPage(Fragment current);

    void onBackUpApps(ArrayList<String> pks, ArrayList<String> sourceDirs);

    List<AppInfo> getDatas();

    void showActionBar();
}
