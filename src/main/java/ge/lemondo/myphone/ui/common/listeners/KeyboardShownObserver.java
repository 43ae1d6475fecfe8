package ge.lemondo.myphone.ui.common.listeners;

/**
 * This interface is used for listening to keyboard state
 *
 */

public interface KeyboardShownObserver {

    /**
     * Called when the soft keyboard appears; keyboardIsHidden is the matching opposite event.
     */
    public void keyboardIsShown();

    public void keyboardIsHidden();
}
