/*
 * Stand-in for the design library's TextInputLayout: holds one EditText and shows an error on it
 * through the framework's EditText.setError.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    private EditText editText;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (editText == null && child instanceof EditText) {
            editText = (EditText) child;
        }
        super.addView(child, index, params);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setError(CharSequence error) {
        editText.setError(error);
    }

    public void setErrorEnabled(boolean enabled) {
        if (!enabled) {
            editText.setError(null);
        }
    }
}
