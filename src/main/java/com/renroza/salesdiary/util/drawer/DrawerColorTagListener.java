/*
 * Maps a fragment name to a drawer tag color; the Integer return type allows null.
 */
package com.renroza.salesdiary.util.drawer;

public interface DrawerColorTagListener {
    Integer getTagColor(String fragmentName);
}
