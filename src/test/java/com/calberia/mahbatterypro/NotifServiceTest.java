/*
 * Follows the ongoing battery notification from the menu switch, through its updates, to its
 * removal. The activity only saves the "notif" flag and starts or stops NotifService. The test
 * runtime records started services without running them, so each test creates the service itself
 * before sending readings. Every reading then reposts notification 975, whose title carries the
 * level, the status and, while charging, the plug source.
 */
package com.calberia.mahbatterypro;

import static com.calberia.mahbatterypro.MenuTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotifServiceTest {

    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    String title(Notification notification) {
        // EXTRA_TITLE holds the text the notification's content title was set to.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void switchedOnFromTheMenuItPostsAndUpdatesTheLevel() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The positive button turns the notification on; the idle runs anything the click posted.
        choose(activity, R.id.btnNotification).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("notif", false));
        assertEquals(NotifService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Only a created service reacts to readings, so it is built here by hand before the next
        // broadcast.
        Robolectric.buildService(NotifService.class).create();
        Battery.send(57, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING, 315);
        Notification notification = shadowOf(notificationManager).getNotification(975);
        assertEquals(app.getString(R.string.strNivel) + " 57% - " + app.getString(R.string.strNotifStatusCarregando)
                + " (" + app.getString(R.string.strNotifFonteCarregadorAC) + ")", title(notification));
        // The small icon resource is chosen per level, so 57% uses n57.
        assertEquals(R.drawable.n57, notification.getSmallIcon().getResId());
        // The channel id is the notification id as a string.
        assertEquals("975", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Battery.send(58, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 315);
        // Discharging drops the status and source, leaving only the level.
        assertEquals(app.getString(R.string.strNivel) + " 58%", title(shadowOf(notificationManager).getNotification(975)));

        // With the flag on, resuming the activity starts the service again.
        controller.pause().resume();
        assertEquals(NotifService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // The negative button turns it off: the notification is cancelled and the service stopped.
        choose(activity, R.id.btnNotification).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notificationManager).getNotification(975));
        assertEquals(NotifService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void titleNamesThePlugSourceOnlyWhileCharging() {
        // Sets the flag directly, skipping the menu, before the service is created.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("notif", true).commit();
        Robolectric.buildService(NotifService.class).create();
        String charging = app.getString(R.string.strNivel) + " 60% - " + app.getString(R.string.strNotifStatusCarregando);

        Battery.send(60, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING, 315);
        assertEquals(charging + " (" + app.getString(R.string.strNotifFonteConexaoUSB) + ")",
                title(shadowOf(notificationManager).getNotification(975)));
        Battery.send(60, BatteryManager.BATTERY_PLUGGED_WIRELESS, BatteryManager.BATTERY_STATUS_CHARGING, 315);
        assertEquals(charging + " (" + app.getString(R.string.strNotifFonteCarregadorWireless) + ")",
                title(shadowOf(notificationManager).getNotification(975)));
        // No plug with a charging status leaves nothing between the parentheses.
        Battery.send(60, 0, BatteryManager.BATTERY_STATUS_CHARGING, 315);
        assertEquals(charging + " ()", title(shadowOf(notificationManager).getNotification(975)));
        // Full at 100 drops the status and source even though AC is plugged in.
        Battery.send(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL, 315);
        assertEquals(app.getString(R.string.strNivel) + " 100%", title(shadowOf(notificationManager).getNotification(975)));
    }
}
