/*
 * Scroll direction reported when a touch ends: stopped, up or down.
 */
package com.eldeto.core.frame.widget;

public enum ScrollState {
    STOP, UP, DOWN
}
