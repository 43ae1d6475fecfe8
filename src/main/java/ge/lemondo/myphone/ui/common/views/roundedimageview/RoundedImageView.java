/*
 * Draws the image through an oval clip the size of the view, then strokes an oval border on top
 * when a positive width is set. The path and rectangle are reused on each draw.
 */
package ge.lemondo.myphone.ui.common.views.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import ge.lemondo.myphone.R;

/**
 * Image view whose drawable is clipped to the oval of the view, with an optional plain border.
 */
public class RoundedImageView extends ImageView {

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private Paint borderPaint;
    private float borderWidth;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(ContextCompat.getColor(context, R.color.blue));
    }

    /**
     * @param borderWidth Border width in pixels, 0 for none
     */
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    /**
     * @param dimenRes Dimension resource of the border width
     */
    public void setBorderWidth(int dimenRes) {
        // Java picks this overload for any int argument, so a width in pixels must be passed as a
        // float.
        setBorderWidth(getResources().getDimension(dimenRes));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addOval(rect, Path.Direction.CW);
        // save and restore limit the clip to the image, so the border drawn afterwards is not
        // clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();

        if (borderWidth > 0) {
            // A stroke is centred on its path, so insetting by half its width keeps it inside the
            // view: width 4 insets by 2, and the stroke covers the outer 4 pixels.
            rect.inset(borderWidth / 2, borderWidth / 2);
            canvas.drawOval(rect, borderPaint);
        }
    }
}
