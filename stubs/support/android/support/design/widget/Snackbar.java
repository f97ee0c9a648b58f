/*
 * Stand-in for the design library's Snackbar: a short message, with an optional action, shown
 * at the bottom of the screen for a while.
 */
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

public final class Snackbar {
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final int duration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new LinearLayout(parent.getContext());
        view.setBackgroundColor(Color.parseColor("#323232"));
        TextView textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        view.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** make(View, CharSequence, int): shown in the screen's content frame that holds view. */
    public static Snackbar a(View view, CharSequence text, int duration) {
        ViewGroup parent = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        for (ViewParent p = view.getParent(); p instanceof ViewGroup; p = p.getParent()) {
            if (((ViewGroup) p).getId() == android.R.id.content) {
                parent = (ViewGroup) p;
            }
        }
        return new Snackbar(parent, text, duration);
    }

    /** setAction(CharSequence, OnClickListener): no listener, no action. */
    public Snackbar a(CharSequence text, View.OnClickListener listener) {
        if (listener != null) {
            Button button = new Button(parent.getContext());
            button.setText(text);
            button.setOnClickListener(listener);
            view.addView(button);
        }
        return this;
    }

    /** getView() */
    public View a() {
        return view;
    }

    /** show() */
    public void b() {
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
            }
        }, duration == LENGTH_LONG ? 2750 : 1500);
    }
}
