package com.renroza.salesdiary.util;

/**
 * Set on MainActivity with setOnBackPressed; while set, the back button calls it instead of going
 * back. The listener navigates itself.
 */
public interface OnBackButtonPressedListener {
    boolean onBackPressed() throws Exception;
}
