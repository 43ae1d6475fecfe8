/*
 * Catches a delete in an empty field along three routes: the hardware key in onKeyDown, key events
 * a soft keyboard sends through the wrapped input connection, and deleteSurroundingText, which
 * some keyboards use instead of key events. All three go through onDeleteInEmptyField, which
 * consumes the delete only when a listener is set and the trimmed text is empty; otherwise the
 * normal delete runs.
 */
package ge.lemondo.myphone.ui.chat.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import ge.lemondo.myphone.ui.common.listeners.SoftDeleteClickListener;

/**
 * Edit text that reports a delete key press in an empty field (empty or only the placeholder
 * space) to a SoftDeleteClickListener, from the hardware key and from the soft keyboard.
 */
public class CustomEditText extends EditText {

    private SoftDeleteClickListener softDeleteClickListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftDeleteClick(SoftDeleteClickListener softDeleteClickListener) {
        this.softDeleteClickListener = softDeleteClickListener;
    }

    /**
     * Calls the listener when the field is empty; the delete is then consumed.
     */
    private boolean onDeleteInEmptyField() {
        // Trimming makes a field of only spaces count as empty, so a delete in "  " calls the
        // listener instead of removing a space.
        if (softDeleteClickListener == null || !TextUtils.isEmpty(getText().toString().trim())) {
            return false;
        }
        softDeleteClickListener.onDeleteClick();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && onDeleteInEmptyField()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // With no connection there is nothing to wrap, so the null passes through.
        if (inputConnection == null) {
            return null;
        }
        return new InputConnectionWrapper(inputConnection, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only ACTION_DOWN counts, so one press calls the listener once rather than on
                // both down and up.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && onDeleteInEmptyField()) {
                    return true;
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A zero beforeLength removes nothing before the cursor and is left to the
                // default.
                if (beforeLength > 0 && onDeleteInEmptyField()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
