/*
 * Stand-in for the support library's ActionBar (obfuscated as android.support.v7.a.a): the calls
 * the app makes, handed on to the framework's ActionBar.
 */
package android.support.v7.a;

import android.app.ActionBar;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled(boolean) */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setTitle(CharSequence) */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    /** show() */
    public void b() {
        bar.show();
    }

    /** hide() */
    public void c() {
        bar.hide();
    }
}
