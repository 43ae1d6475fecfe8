// Stand-in for com.baoyz:swipemenulistview (not served): the menu items of one row, for that row's adapter view type.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final int viewType;
    final List<SwipeMenuItem> items = new ArrayList<>();

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public SwipeMenuItem getMenuItem(int index) {
        return items.get(index);
    }
}
