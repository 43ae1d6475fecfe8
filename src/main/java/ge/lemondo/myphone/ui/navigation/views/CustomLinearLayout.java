/*
 * A LinearLayout that, while shifted left so that its x is negative, intercepts the next touch
 * gesture and animates itself back to x 0 at full scale. init builds one AnimatorSet that moves x
 * to 0 and scaleX and scaleY to 1 together over 300 ms, and setAnimationListener attaches callers'
 * listeners to that same set.
 */
package ge.lemondo.myphone.ui.navigation.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
    AnimatorSet animatorSet;
    private void init() {
        // Each constructor builds the set once, and it is restarted on every intercepted touch
        // rather than rebuilt.
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(this, "x", 0).setDuration(300),
                ObjectAnimator.ofFloat(this,"scaleX",1).setDuration(300),
                ObjectAnimator.ofFloat(this,"scaleY",1).setDuration(300));
    }

    public void setAnimationListener(Animator.AnimatorListener animationListener){
        // Listeners are added to the shared set and never removed, so each call adds one more
        // listener that fires on every later run.
        animatorSet.addListener(animationListener);
    }
    public CustomLinearLayout(Context context) {
        super(context);
        init();
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Only a negative x, meaning the layout is partly off the left edge, triggers the slide
        // back. At x 0 or more, touches reach the children normally.
        if (getX() < 0) {
            animatorSet.start();
            // Returning true takes the gesture away from the children, so the touch that starts
            // the slide back does not also act on a child view.
            return true;

        } else return super.onInterceptTouchEvent(ev);

    }

}
