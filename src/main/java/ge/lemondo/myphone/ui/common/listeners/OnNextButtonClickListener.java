package ge.lemondo.myphone.ui.common.listeners;

import android.app.Fragment;

/**
 * This interface is used for next button clicks
 *
 */

public interface OnNextButtonClickListener {
    /**
     * Receives the fragment whose next button was tapped, so one listener can serve several
     * fragments.
     */
    public void onNextButtonClick(Fragment fragment);
}
