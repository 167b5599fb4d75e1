/*
 * Holds a side-list title and the page position it stands for.
 */
package com.prilator.lifecycles;

public class BehindItem {

    public int position;
    public String title;

    public BehindItem(String s, int i) {
        position = i;
        title = s;
    }

}
