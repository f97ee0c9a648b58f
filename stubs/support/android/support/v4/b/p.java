/*
 * Stand-in for the support library's FragmentManager (obfuscated as android.support.v4.b.p):
 * the calls the app makes, handed on to the framework's FragmentManager.
 */
package android.support.v4.b;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class p {
    private final FragmentManager manager;

    public p(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction() */
    public u a() {
        return new u(manager.beginTransaction());
    }

    /** findFragmentByTag(String) */
    public k a(String tag) {
        return (k) manager.findFragmentByTag(tag);
    }

    /** getBackStackEntryCount() */
    public int e() {
        return manager.getBackStackEntryCount();
    }

    /** getFragments(): the fragments added, all of them the app's own. */
    public List<k> getFragments() {
        List<k> fragments = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            fragments.add((k) fragment);
        }
        return fragments;
    }

    /** popBackStack() */
    public void c() {
        manager.popBackStack();
    }
}
