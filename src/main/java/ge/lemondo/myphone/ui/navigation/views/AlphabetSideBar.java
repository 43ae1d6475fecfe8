/*
 * Draws the 27 labels A to Z and # as an evenly spaced column and turns touches on the column into
 * section indexes. onMeasure splits the measured height into 27 equal slots, and onDraw and
 * onTouchEvent both use that slot height, so drawing and hit-testing stay aligned. Each press or
 * drag reports the touched index to the subclass through clickedSection with isPress true, and the
 * end of the touch reports the last index again with isPress false.
 */
package ge.lemondo.myphone.ui.navigation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.utils.Utils;

/**
 * Side bar to display scroll letters
 */

public abstract class AlphabetSideBar extends View {

    Paint paint;
    /**
     * Slot height in pixels. The 29 applies only until the first onMeasure replaces it with the
     * measured height divided by 27.
     */
    private int m_nItemHeight = 29;
    /**
     * Last touched index, kept between events so that ACTION_UP and ACTION_CANCEL can report the
     * same section the drag ended on.
     */
    private int currentSection;
    private ListView list;

    private void init() {
        paint = new Paint();
        paint.setColor(Utils.getColor(getContext(), R.color.green));
        paint.setTextSize(Utils.dipToPx(getContext(), 14));
        paint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.parseColor("#AAFFFFFF"));
    }

    public AlphabetSideBar(Context context) {
        super(context);
        init();
    }

    public AlphabetSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlphabetSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            int y = (int) event.getY();
            // Integer division maps the touch to its slot. With a 540 px bar the slot is 20 px, so
            // y = 75 gives index 3, which is 'D'.
            int idx = y / this.m_nItemHeight;
            // Dragging past the bottom is clamped to 26, the '#' slot. Because Java division
            // truncates toward zero, dragging up to one slot above the top still gives 0, and only
            // further up does the index go negative and get clamped to 0.
            if (idx >= "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length()) {
                idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length() - 1;
            } else if (idx < 0) {
                idx = 0;
            }
            if (this.currentSection != idx) {
                currentSection = idx;
            }
           // This runs on every down and move event, so the subclass is told about the same
           // section repeatedly during a drag, not only when the section changes.
           clickedSection(currentSection, true);
        }

        // Report the section again as released when the touch ends
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            clickedSection(currentSection, false);
        }
        // Returning true claims the gesture, so the view keeps receiving the move, up and cancel
        // events the logic above depends on.
        return true;
    }

    public void setListView(ListView _list) {
        list = _list;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recomputed on each measure pass. A 540 px height gives 20 px slots, and any remainder
        // below 27 px is left unused at the bottom.
        this.m_nItemHeight = this.getMeasuredHeight() / 27;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float widthCenter = this.getMeasuredWidth() / 2;
        for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length(); i++) {
            // The baseline of letter i is at (i + 1) slot heights, so each glyph sits on the
            // bottom edge of its own slot. With 20 px slots, 'A' is drawn at y = 20 and '#' at y =
            // 540.
            canvas.drawText(String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i)), widthCenter,
                    m_nItemHeight + (i * m_nItemHeight), this.paint);
        }
        super.onDraw(canvas);
    }

    /**
     * Called from onTouchEvent with an index from 0 to 26. isPress is true while the finger is
     * down or moving and false once the touch ends.
     */
    public abstract void clickedSection(int currentSection, boolean isPress);

}
