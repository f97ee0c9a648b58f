/*
 * Stand-in for the support library's FragmentTransaction (obfuscated as android.support.v4.b.u):
 * the calls the app makes, handed on to the framework's FragmentTransaction.
 */
package android.support.v4.b;

import android.app.FragmentTransaction;

public class u {
    private final FragmentTransaction transaction;

    u(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** add(int, Fragment, String) */
    public u a(int containerViewId, k fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /** replace(int, Fragment) */
    public u b(int containerViewId, k fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public u remove(k fragment) {
        transaction.remove(fragment);
        return this;
    }

    public void commitNowAllowingStateLoss() {
        transaction.commitNowAllowingStateLoss();
    }

    public u detach(k fragment) {
        transaction.detach(fragment);
        return this;
    }

    public u attach(k fragment) {
        transaction.attach(fragment);
        return this;
    }

    /** addToBackStack(String) */
    public u a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** commit() */
    public int a() {
        return transaction.commit();
    }
}
