package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's notification compat class, under the short names the app
 * calls. Its builder d hands each call on to android.app.Notification.Builder.
 */
public class f {

    public static class d {
        private final Notification.Builder builder;

        public d(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Large icon. */
        public d a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Small icon. */
        public d a(int iconId) {
            builder.setSmallIcon(iconId);
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Priority. */
        public d b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Auto-cancel. */
        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** When. */
        public d a(long when) {
            builder.setWhen(when);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }
}
