// Stand-in for com.baoyz:swipemenulistview (not served): one button of a row's swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    final Context context;
    private int id;
    Drawable background;
    int icon;
    int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /**
     * Keeps only the resource id, where the library loads the Drawable from it at once.
     */
    public void setIcon(int resId) {
        this.icon = resId;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
