/*
 * Stand-in for the support library's AppCompatActivity (obfuscated as android.support.v7.a.f):
 * the action bar and fragment manager calls the app makes, over the framework's Activity.
 */
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.b.p;
import android.support.v7.widget.Toolbar;

public class f extends Activity {

    /** setSupportActionBar(Toolbar) */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** getSupportActionBar() */
    public a g() {
        return new a(getActionBar());
    }

    /** getSupportFragmentManager() */
    public p f() {
        return new p(getFragmentManager());
    }
}
