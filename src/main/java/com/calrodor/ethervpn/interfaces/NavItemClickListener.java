/*
 * Single-method callback that passes an integer position to its implementer.
 */
package com.calrodor.ethervpn.interfaces;

public interface NavItemClickListener {
    void clickedItem(int position);
}
