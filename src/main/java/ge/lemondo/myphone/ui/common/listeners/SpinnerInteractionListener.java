package ge.lemondo.myphone.ui.common.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Spinner listener that reports only the selections the user made by touch, not the ones set
 * from code (setSelection, setAdapter).
 */
public abstract class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    private boolean userSelect;

    public abstract void onUserSelectedItem(AdapterView<?> parent, View view, int pos, long id);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        userSelect = true;
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (userSelect) {
            userSelect = false;
            onUserSelectedItem(parent, view, pos, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
