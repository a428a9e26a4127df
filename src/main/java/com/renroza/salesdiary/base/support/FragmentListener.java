/*
 * Navigation callbacks for showing main or detail fragments, with back stack or menu index, and
 * restarting.
 */
package com.renroza.salesdiary.base.support;

import androidx.fragment.app.Fragment;

public interface FragmentListener {
    public void startMainFragment(Fragment fragment, boolean addToBackStack);
    public void startDetailFragment(Fragment fragment, int menuIndex);
    public void restart();
}
