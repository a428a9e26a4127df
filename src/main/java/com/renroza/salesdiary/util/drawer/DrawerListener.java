/*
 * A single callback that asks for a drawer refresh and passes a title.
 */
package com.renroza.salesdiary.util.drawer;

public interface DrawerListener {

    void refreshDrawer(String title);
}
