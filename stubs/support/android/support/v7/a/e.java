/*
 * Stand-in for the support library's AlertDialog (obfuscated as android.support.v7.a.e) and its
 * Builder (e.a): the framework's AlertDialog, built from what the builder was given.
 */
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class e extends AlertDialog {

    protected e(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = true;

        public a(Context context) {
            this.context = context;
        }

        /** setTitle(CharSequence) */
        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** setMessage(CharSequence) */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setPositiveButton(CharSequence, OnClickListener) */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton(CharSequence, OnClickListener) */
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** setCancelable(boolean) */
        public a a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** create() */
        public e b() {
            e dialog = new e(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            return dialog;
        }

        /** show() */
        public e c() {
            e dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
