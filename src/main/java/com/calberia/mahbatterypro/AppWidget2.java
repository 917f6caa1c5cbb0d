/*
 * Runs a second battery widget that matches AppWidget step for step but inflates
 * R.layout.app_widget_white and lists ids under its own component. onUpdate draws the given ids
 * and restarts a Timer that, every five seconds, redraws all placed widgets of this provider.
 * updateAppWidget reads the latest battery broadcast, lets setbatLevel choose text and icon, and
 * wires a tap to MainActivity. Its static Timer is separate from AppWidget's, so each provider
 * runs its own refresh and onDisabled here stops only this one.
 */
package com.calberia.mahbatterypro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.RemoteViews;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget2 extends AppWidgetProvider {

    /**
     * One Timer for all instances of this provider, as the host makes a new one for each
     * broadcast. Each onUpdate replaces it, and onDisabled stops it when the last widget goes.
     */
    static Timer myTimer = new Timer();

    /**
     * Since the timer task starts with zero delay, the ids in appWidgetIds may get a redraw from
     * the timer thread as well as from the loop below.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The repeating five-second refresh redraws every placed widget of this provider, including
        // those that an earlier onUpdate drew.
        startTimer(context, appWidgetManager);

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Once cancelled, this Timer cannot schedule again; the next onUpdate still works because
        // startTimer replaces it.
        myTimer.cancel();
    }

    /**
     * Runs the refresh on the Timer's background thread, holding the context and AppWidgetManager
     * passed to the onUpdate that scheduled it.
     */
    private void startTimer(final Context context, final AppWidgetManager appWidgetManager) {

        // Stops the old task before making a new Timer, so only one refresh loop exists; a
        // cancelled Timer would throw IllegalStateException on schedule.
        myTimer.cancel();
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The ComponentName must name AppWidget2; with AppWidget it would redraw the other
                // provider's widgets using this white layout.
                for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget2.class))) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }
        }, 0, 5000);

    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // The white layout must hold the same view ids, textWidget and imageWidget, that
        // setbatLevel and the click handler target.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_white);

        // registerReceiver with a null receiver only reads the sticky battery intent; nothing
        // stays registered, so nothing needs unregistering.
        Intent batIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Default -1 shows as "-1%" with the lowest image; a missing status defaults to 0, which
        // setbatLevel treats as not charging.
        int level = batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int status = batIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        setbatLevel(level, status, remoteViews);

        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 and no flags on each call; identical intents return the already existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        remoteViews.setOnClickPendingIntent(R.id.imageWidget, pendingIntent);

        // Sends the whole RemoteViews for this one id, replacing what the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

    }

    /**
     * Writes the level as text and chooses an image in steps of 5: the charging ladder when status
     * equals BATTERY_STATUS_CHARGING, otherwise the plain one. Images carry their bucket's lower
     * bound, e.g. 23 while charging meets 20 < 23 <= 25 and gets ic_battery_charging_20. A full
     * but plugged battery, whose status is not charging, gets the plain set.
     */
    private void setbatLevel(int level, int status, RemoteViews rv) {
        rv.setTextViewText(R.id.textWidget, level + "%");
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            if (level <= 5) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_0);
            } else if (level <= 10) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_5);
            } else if (level <= 15) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_10);
            } else if (level <= 20) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_15);
            } else if (level <= 25) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_20);
            } else if (level <= 30) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_25);
            } else if (level <= 35) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_30);
            } else if (level <= 40) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_35);
            } else if (level <= 45) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_40);
            } else if (level <= 50) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_45);
            } else if (level <= 55) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_50);
            } else if (level <= 60) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_55);
            } else if (level <= 65) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_60);
            } else if (level <= 70) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_65);
            } else if (level <= 75) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_70);
            } else if (level <= 80) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_75);
            } else if (level <= 85) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_80);
            } else if (level <= 90) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_85);
            } else if (level <= 95) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_90);
            } else if (level <= 99) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_95);
            } else if (level == 100) {
                // Only a level of exactly 100 gets here; anything higher sets no image.
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_charging_100);
            }
        } else {
            // In the plain ladder the lowest bucket, which also takes the -1 default, uses the
            // alert image.
            if (level <= 5) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_alert);
            } else if (level <= 10) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_5);
            } else if (level <= 15) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_10);
            } else if (level <= 20) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_15);
            } else if (level <= 25) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_20);
            } else if (level <= 30) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_25);
            } else if (level <= 35) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_30);
            } else if (level <= 40) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_35);
            } else if (level <= 45) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_40);
            } else if (level <= 50) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_45);
            } else if (level <= 55) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_50);
            } else if (level <= 60) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_55);
            } else if (level <= 65) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_60);
            } else if (level <= 70) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_65);
            } else if (level <= 75) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_70);
            } else if (level <= 80) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_75);
            } else if (level <= 85) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_80);
            } else if (level <= 90) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_85);
            } else if (level <= 95) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_90);
            } else if (level <= 99) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_95);
            } else if (level == 100) {
                rv.setImageViewResource(R.id.imageWidget, R.drawable.ic_battery_100);
            }
        }
    }

}
