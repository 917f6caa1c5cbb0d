/*
 * Keeps an ongoing notification whose title and small icon follow the battery level while the
 * service runs. onCreate registers a receiver for ACTION_BATTERY_CHANGED, loads the label strings
 * and reads the "notif" flag from the "MyPref" preferences. Each broadcast stores level, plug
 * source and status in fields and, when the flag is set, calls updateNotification. That method
 * builds the title from those fields and posts it under id 975 on channel "975", replacing the
 * previous post. onDestroy unregisters the receiver.
 */
package com.calberia.mahbatterypro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

public class NotifService extends Service {

    String strAppName;
    String strNivel;
    String strCarregando = "";
    String strPlugged = "";
    /**
     * Null until the first broadcast; updateNotification unboxes level and status, so a broadcast
     * must have arrived before it runs.
     */
    Integer level;
    Integer plugged;
    Integer status;
    int batimg;
    /**
     * Read once in onCreate, so changing the "notif" preference only takes effect when the service
     * is created again.
     */
    boolean icon_statusbar = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be used by starting it.
        throw new UnsupportedOperationException("error");
    }

    @Override
    public void onCreate() {

        // The battery broadcast is sticky, so the current state is delivered soon after
        // registering, without waiting for a change.
        registerReceiver(this.batteryInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        strAppName = getResources().getString(R.string.app_name);
        strNivel = getResources().getString(R.string.strNivel);

        strCarregando = getResources().getString(R.string.strNotifStatusCarregando);

        SharedPreferences sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        icon_statusbar = sp.getBoolean("notif", false);

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.batteryInfoReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Absent extras become 0; for plugged, 0 means on battery and clears the source label
            // below.
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                strPlugged = getResources().getString(R.string.strNotifFonteCarregadorAC);
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                strPlugged = getResources().getString(R.string.strNotifFonteConexaoUSB);
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                strPlugged = getResources().getString(R.string.strNotifFonteCarregadorWireless);
            } else {
                strPlugged = "";
            }

            if (icon_statusbar == true) {
                updateNotification();
            }
        }
    };

    public void updateNotification() {
        Log.i("techrcslog", "update: " + level.toString());
        try {
            // drawable resources n0..n100 hold the status bar icon for each level
            // Looks up the field by name, so level 57 reads R.drawable.n57. If no such field
            // exists, the exception is swallowed and batimg keeps its previous value, which is 0
            // before any lookup succeeds.
            batimg = R.drawable.class.getField("n" + level).getInt(null);
        } catch (Exception e) {
        }

        String batteryLevel = "";

        // At 57% charging on USB the title is the level label, "57%", " - ", the charging label
        // and the USB label in brackets; otherwise only the level label and "57%".
        if(status==BatteryManager.BATTERY_STATUS_CHARGING) {
            batteryLevel = strNivel+" "+level.toString()+"%"+" - "+strCarregando+" ("+strPlugged+")";
        } else {
            batteryLevel = strNivel+" "+level.toString()+"%";
        }

        String NOTIFICATION_CHANNEL_ID = String.valueOf(975);

        // Channels exist only from Android O; creating one whose id already exists leaves a single
        // channel, so repeating this on every update adds none.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "channel_name";
            String description = "channel_description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            notificationChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 975 with FLAG_UPDATE_CURRENT keeps one PendingIntent across updates, and
        // the stack builder adds MainActivity's declared parent stack for back navigation.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(975, PendingIntent.FLAG_UPDATE_CURRENT);

        // setOngoing(true) keeps the notification from being swiped away.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(batimg)
                        .setContentTitle(batteryLevel)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(resultPendingIntent)
                        .setOngoing(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(975, mBuilder.build());
    }

}
