package ge.lemondo.myphone.ui.common.listeners;

/**
 * This interface is used for delete view click listener.
 */

public interface SoftDeleteClickListener {

    /**
     * Called when the delete view is tapped; no item or position is passed.
     */
    public void onDeleteClick();
}
