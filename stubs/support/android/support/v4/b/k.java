/*
 * Stand-in for the support library's Fragment (obfuscated as android.support.v4.b.k): the
 * obfuscated hooks and helpers that the app's fragments use, over the framework's Fragment.
 */
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class k extends Fragment {

    // Framework lifecycle calls, each handed on to the obfuscated hook that subclasses override.

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        c_();
    }

    @Override
    public void onResume() {
        super.onResume();
        o();
    }

    @Override
    public void onPause() {
        super.onPause();
        p();
    }

    @Override
    public void onStop() {
        super.onStop();
        d();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        d(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        e();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        q();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        b();
    }

    // Hooks: onAttach, onCreate, onCreateView, onCreateOptionsMenu, onOptionsItemSelected,
    // onActivityResult, onStart, onResume, onPause, onStop, onSaveInstanceState, onDestroyView,
    // onDestroy and onDetach.

    public void a(Context context) {
    }

    public void a(Bundle savedInstanceState) {
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void a(Menu menu, MenuInflater inflater) {
    }

    public boolean a(MenuItem item) {
        return false;
    }

    public void a(int requestCode, int resultCode, Intent data) {
    }

    public void c_() {
    }

    public void o() {
    }

    public void p() {
    }

    public void d() {
    }

    public void d(Bundle outState) {
    }

    public void e() {
    }

    public void q() {
    }

    public void b() {
    }

    // Helpers.

    /** getActivity() */
    public final Activity h() {
        return getActivity();
    }

    /** getResources() */
    public final Resources i() {
        return getResources();
    }

    /** getChildFragmentManager() */
    public final p k() {
        return new p(getChildFragmentManager());
    }

    /** setArguments(Bundle) */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getArguments() */
    public final Bundle g() {
        return getArguments();
    }

    /** setHasOptionsMenu(boolean) */
    public void c(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /** startActivity(Intent) */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** startActivityForResult(Intent, int) */
    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
