// Stand-in for com.baoyz:swipemenulistview (not served): builds the menu of a row of a SwipeMenuListView.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
