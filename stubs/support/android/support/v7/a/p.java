/*
 * Stand-in for the support library's NotificationCompat (obfuscated as android.support.v7.a.p)
 * and its Builder (p.a_2): the framework's Notification.Builder.
 */
package android.support.v7.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class p {

    public static class a_2 {
        private final Notification.Builder builder;

        public a_2(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon(int) */
        public a_2 a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setLargeIcon(Bitmap) */
        public a_2 a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** setWhen(long) */
        public a_2 a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** setContentTitle(CharSequence) */
        public a_2 a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText(CharSequence) */
        public a_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setContentIntent(PendingIntent) */
        public a_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setAutoCancel(boolean) */
        public a_2 a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** build() */
        public Notification a() {
            return builder.build();
        }
    }
}
