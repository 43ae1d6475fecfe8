/*
 * Runs a four-page onboarding pager built from MyPhoneSliderFragment pages, with an indicator dot
 * that follows swipes and a button that moves to the next page. onCreate wires up the views, the
 * adapter and a page listener. The listener keeps currentPosition up to date, and onNextClick
 * reads it to choose between advancing a page and leaving. The "is_first_opened" preference, read
 * through MyApplication with a default of true, decides whether the slider shows at all. Next on
 * the last page and Skip both set it to false before nextActivity opens GetPinCodeActivity, so
 * later launches go straight on.
 */
package ge.lemondo.myphone.ui.authorization.login.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.ui.authorization.login.fragments.MyPhoneSliderFragment;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.utils.Utils;

public class SliderActivity extends BaseActivity {

    ViewPager sliderViewPager;
    SliderPagerAdapter mPagerAdapter;
    int displayWidth;
    /**
     * dot1 to dot4 are fixed markers, one per page, and activeDot is the one indicator moved
     * between them during swipes.
     */
    ImageView dot1, dot2, dot3, dot4, activeDot;
    /**
     * Changed only in onPageSelected; its starting value of 0 matches the pager's first page.
     */
    int currentPosition;
    TextView nextTextView;

    /**
     * initializes slider and opens the next screen if not first opened
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        dot1 = (ImageView) findViewById(R.id.slider_image_1);
        dot2 = (ImageView) findViewById(R.id.slider_image_2);
        dot3 = (ImageView) findViewById(R.id.slider_image_3);
        dot4 = (ImageView) findViewById(R.id.slider_image_4);
        activeDot = (ImageView) findViewById(R.id.slider_image_active);
        nextTextView = (TextView) findViewById(R.id.slider_next_text);


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        displayWidth = point.x;


        sliderViewPager = (ViewPager) findViewById(R.id.slider_view_pager);
        mPagerAdapter = new SliderPagerAdapter(getFragmentManager());
        sliderViewPager.setAdapter(mPagerAdapter);
        // Keeps one page on each side of the visible page alive, so a swipe to a neighbour does
        // not have to build its fragment first.
        sliderViewPager.setOffscreenPageLimit(1);

        sliderViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Slides the active dot from the current page's dot toward the next one. (dot1.x
                // - dot2.x) is the negative dot spacing, so multiplying by -offset moves it
                // right. With dots at x=100 and 140 and an offset of 0.5, the dot lands at 100 +
                // (-40)(-0.5) = 120. This assumes evenly spaced dots.
                if (position == 0)
                    activeDot.setX(dot1.getX() + (dot1.getX() - dot2.getX()) * -positionOffset);
                if (position == 1)
                    activeDot.setX(dot2.getX() + (dot1.getX() - dot2.getX()) * -positionOffset);
                if (position == 2)
                    activeDot.setX(dot3.getX() + (dot1.getX() - dot2.getX()) * -positionOffset);
                if (position == 3)
                    activeDot.setX(dot4.getX() + (dot1.getX() - dot2.getX()) * -positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Index 3 is the last of the four pages that getCount reports. The label switches
                // to start_communication there, and onNextClick treats the same index as the exit
                // point.
                if (currentPosition == 3)
                    nextTextView.setText(R.string.start_communication);
                else
                    nextTextView.setText(R.string.next);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With the default of true, a fresh install shows the slider. When the flag is false,
        // nextActivity finishes this activity, but onCreate still goes on to colour the status
        // bar.
        boolean isFirstOpened = ((MyApplication) getApplication()).getValue("is_first_opened", true);
        if (!isFirstOpened)
            nextActivity();

        changeStatusBarColor();
    }

    /**
     * On API 21 and later, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be added and translucent status
     * cleared for setStatusBarColor to take effect. Older devices keep the theme's status bar.
     */
    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

    /**
     * Finishing here removes the slider from the back stack, so Back from the PIN screen does not
     * return to it.
     */
    private void nextActivity() {
        Intent intent = new Intent(SliderActivity.this, GetPinCodeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * On page 1, for example, this smoothly scrolls to page 2, and onPageSelected then updates
     * currentPosition. On page 3 it records that onboarding is done and leaves.
     */
    public void onNextClick(View view) {
        if (currentPosition < 3)
            sliderViewPager.setCurrentItem(currentPosition + 1, true);
        else {
            ((MyApplication) getApplication()).savePreference("is_first_opened", false);
            nextActivity();
        }
    }

    /**
     * Skip does the same as finishing the last page, whatever page is currently showing.
     */
    public void onSkipClik(View view) {
        ((MyApplication) getApplication()).savePreference("is_first_opened", false);
        nextActivity();


    }



    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem runs only
     * when no fragment yet exists for a position.
     */
    private class SliderPagerAdapter extends FragmentPagerAdapter {

        public SliderPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            MyPhoneSliderFragment fragment;

            // Each page passes its image, title, body text and background, in that order. The
            // default branch serves position 3 and any other index.
            switch (position) {
                case 0:
                    fragment = MyPhoneSliderFragment.
                            newInstance(R.drawable.slider_logo, R.string.myphone,
                                    R.string.mobile_app_based_text, R.drawable.spl_1);
                    break;
                case 1:
                    fragment = MyPhoneSliderFragment.newInstance(R.drawable.calls_for_slider,
                            R.string.calls, R.string.the_best_rates_for_all_text, R.drawable.spl_2);
                    break;
                case 2:
                    fragment = MyPhoneSliderFragment.newInstance(R.drawable.free_sms_for_slider,
                            R.string.free_sms, R.string.free_sms_to_georgia_mobiles_text, R.drawable.spl_3);
                    break;
                default:
                    fragment = MyPhoneSliderFragment.newInstance(R.drawable.powerfull_for_slider,
                            R.string.fast_powerfull_convenient, R.string.myphone_delivers_messages_text,
                            R.drawable.spl_4);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This count of 4 must match the hard-coded index 3 in onPageSelected and onNextClick
            // and the four indicator dots.
            return 4;
        }
    }
}
