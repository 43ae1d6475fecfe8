package ge.lemondo.myphone.ui.common.views;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * This text view shrinks the text size if the text exceeds the view width<br />
 */

public class NumberTextView extends AppCompatEditText {

    final float threshold = 0.5f;

    // Attributes
    Paint textPaint;
    float maxTextSize;
    float minTextSize;

    public NumberTextView(Context context) {
        super(context);
        init();
    }

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /*
     * This is where we set the values to begin with
     */
    private void init(){
        textPaint = new Paint();
        textPaint.set(getPaint());

        // Sizes are fixed from the text size at construction, so later text can grow back up to
        // it.
        maxTextSize = getTextSize(); // Maximum text size

        // Minimum text size is 60% of the maximum text size.
        minTextSize = 0.6f * maxTextSize;
    }

    /**
     * Finds the largest text size that fits the view width by binary search
     **/

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        // onTextChanged can run from the superclass constructor before init, when textPaint is
        // still null.
        if(textPaint != null) {
            textPaint.set(getPaint());

            float hi = maxTextSize;
            float lo = minTextSize;

            // The search halves the range until it is at most 0.5 px, for example 40 to 24 px
            // takes five measurements.
            while(hi - lo > threshold) {
                float size = (hi+lo)/2;
                textPaint.setTextSize(size);

                // Before layout the measured width is 0, so every size counts as too wide and the
                // minimum is used.
                if(textPaint.measureText(text.toString()) >= getMeasuredWidth()) hi = size;
                else lo = size;
            }

            setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
        }
    }


}
