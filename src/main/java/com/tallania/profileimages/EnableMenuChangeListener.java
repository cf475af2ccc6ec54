/*
 * Receives whether two selected profile images can now be swapped.
 */
package com.tallania.profileimages;

public interface EnableMenuChangeListener {
    void changeMenu(boolean canInvert);
}
