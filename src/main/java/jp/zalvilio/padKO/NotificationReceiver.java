/*
 * Turns the broadcast set by NotificationScheduler into a stamina notification that opens
 * AppDelegate when tapped.
 */
package jp.zalvilio.padKO;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // ブロードキャストを受信したときの処理

        Intent appIntent = new Intent(context,AppDelegate.class);
        // SINGLE_TOP makes a tap reuse an AppDelegate already at the top of the task instead of
        // stacking a second one.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent.getActivity(context, 0, appIntent, 0);

        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent, refreshing its extras each
        // time.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                appIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        String channelId = "NOTIF_CHANNEL";
        String channelName = context.getString(R.string.app_name);
        // From Android 8.0 a notification needs a registered channel; registering an existing id
        // again keeps the same channel, so doing it on every broadcast does not create duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // 一般的なnotificationを構築
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
        //ステータスバーに表示される小さなアイコン
        .setSmallIcon(R.drawable.sicon)

        //通知ドロワーに表示されるタイトル
        .setContentTitle(context.getString(R.string.app_name))
        //通知バーに表示される文字列
        .setContentText(context.getString(R.string.stamina_notify))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setWhen(System.currentTimeMillis());

        // Id 0 is fixed, so each new notification replaces the previous one rather than adding
        // another.
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationを通知
        nm.notify(0, builder.build());

    }
}
