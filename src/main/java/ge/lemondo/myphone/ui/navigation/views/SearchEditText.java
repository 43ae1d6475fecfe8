package ge.lemondo.myphone.ui.navigation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Search field of the contacts and messages lists.
 */
public class SearchEditText extends EditText {

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
