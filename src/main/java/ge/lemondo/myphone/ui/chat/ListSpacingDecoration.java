/*
 * Gives every item the same inset on all four sides, from a dimension resource read once in the
 * constructor.
 */
package ge.lemondo.myphone.ui.chat;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given dimension as spacing on every side of each item.
 */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ListSpacingDecoration(Context context, int dimenRes) {
        spacing = context.getResources().getDimensionPixelSize(dimenRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbours each add their own inset, so with 8px the gap between two items is 16px.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
