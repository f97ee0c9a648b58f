/*
 * Stand-in for Picasso (obfuscated as com.a.a.t): the loads the app makes, handed on to the real
 * Picasso 2.5.2.
 */
package com.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** with(Context) */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** load(String) */
    public RequestCreator a(String path) {
        return new RequestCreator(picasso.load(path));
    }

    public static class RequestCreator {
        private final com.squareup.picasso.RequestCreator request;

        RequestCreator(com.squareup.picasso.RequestCreator request) {
            this.request = request;
        }

        /** into(ImageView, Callback) */
        public void a(ImageView target, final e callback) {
            request.into(target, new Callback() {
                @Override
                public void onSuccess() {
                    callback.a();
                }

                @Override
                public void onError() {
                    callback.b();
                }
            });
        }
    }
}
