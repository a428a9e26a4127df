/*
 * Contract with one method that turns a drawer on or off.
 */
package com.renroza.salesdiary.main;

public interface DrawerLocker {
    public void setDrawerEnabled(boolean enabled);
}
