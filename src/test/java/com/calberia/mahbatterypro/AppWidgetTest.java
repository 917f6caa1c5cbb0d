/*
 * Drives the two home-screen widget providers through a host shadow and checks what they draw,
 * what a tap on them does and how their background timers start and stop. Battery.send sets the
 * reading first. place creates a widget and idles the main looper so its queued update lands, and
 * text and image read back the label and the drawable's resource id. Updates reach the host only
 * as posts to the main looper, so every read must follow an idle, either in place or inside
 * waitFor. Timer threads are counted by the JVM's default "Timer-" name prefix.
 */
package com.calberia.mahbatterypro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetTest.MainThreadHost.class)
public class AppWidgetTest {

    /**
     * A device's home screen draws widgets on its own main thread, whichever thread sent them;
     * Robolectric's draws on the caller's, where the widgets' timers would race the test.
     */
    @Implements(AppWidgetManager.class)
    public static class MainThreadHost extends ShadowAppWidgetManager {
        /**
         * Synchronized on the same shadow as getAppWidgetIds, so a call from another thread never
         * reads the widget list while this one is adding to it.
         */
        @Override
        public synchronized int[] createWidgets(Class<? extends AppWidgetProvider> provider, int layout, int count) {
            return super.createWidgets(provider, layout, count);
        }

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // Defers the real update to the main looper, so a widget's view changes only when the
            // test idles that looper, never halfway through an assertion.
            new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, views));
        }

        @Implementation
        @Override
        protected synchronized int[] getAppWidgetIds(ComponentName provider) {
            return super.getAppWidgetIds(provider);
        }
    }

    final Context app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    /** Places one widget as the home screen does, which calls its onUpdate, and draws it. */
    View place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Creating the widget triggers the provider's onUpdate, whose updateAppWidget is only
        // queued; the idle below runs it so getViewFor returns the drawn view.
        int id = host.createWidgets(provider, layout, 1)[0];
        ShadowLooper.idleMainLooper();
        return host.getViewFor(id);
    }

    static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.textWidget)).getText().toString();
    }

    static int image(View widget) {
        // Compares resource ids rather than bitmaps, because the shadow records which drawable
        // resource the image was inflated from.
        return shadowOf(((ImageView) widget.findViewById(R.id.imageWidget)).getDrawable()).getCreatedFromResId();
    }

    /** Waits up to ten seconds, drawing what the widgets' timers send as they tick every five. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms and idles the main looper on each pass so queued timer updates are
        // applied; at the deadline it returns silently and leaves the caller's own assertion to
        // report the failure.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    static long timers() {
        // Counts live threads across the whole JVM whose names carry java.util.Timer's default
        // "Timer-" prefix.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    void assertTapOpensTheApp(View widget) {
        // A click on the image fires the widget's pending intent, which the shadow application
        // records as the next started activity.
        widget.findViewById(R.id.imageWidget).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appWidgetShowsTheLevelAndOpensTheApp() {
        Battery.send(83, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 315);
        View widget = place(AppWidget.class, R.layout.app_widget);
        assertEquals("83%", text(widget));
        // 83% while discharging falls in the 80 bucket.
        assertEquals(R.drawable.ic_battery_80, image(widget));
        assertTapOpensTheApp(widget);
    }

    @Test
    public void appWidget2ShowsTheLevelAndOpensTheApp() {
        // Wireless plug with charging status, so 12% maps to the charging_10 icon.
        Battery.send(12, BatteryManager.BATTERY_PLUGGED_WIRELESS, BatteryManager.BATTERY_STATUS_CHARGING, 315);
        View widget = place(AppWidget2.class, R.layout.app_widget_white);
        assertEquals("12%", text(widget));
        assertEquals(R.drawable.ic_battery_charging_10, image(widget));
        assertTapOpensTheApp(widget);
    }

    @Test
    public void iconBucketsAtTheEdges() {
        int plain = BatteryManager.BATTERY_STATUS_DISCHARGING;
        int charging = BatteryManager.BATTERY_STATUS_CHARGING;
        // Each row is level, status and expected drawable. At the edges, 5 shows the alert and 6
        // the lowest plain bucket, charging at 5 and 99 round down to charging_0 and charging_95,
        // a full status at 100 gives ic_battery_100, and 101 fits no bucket so the launcher icon
        // shows.
        int[][] cases = {
                {5, plain, R.drawable.ic_battery_alert},
                {6, plain, R.drawable.ic_battery_5},
                {5, charging, R.drawable.ic_battery_charging_0},
                {99, charging, R.drawable.ic_battery_charging_95},
                {100, BatteryManager.BATTERY_STATUS_FULL, R.drawable.ic_battery_100},
                {101, charging, R.mipmap.ic_launcher},
        };
        for (int[] c : cases) {
            Battery.send(c[0], 0, c[1], 315);
            View widget = place(AppWidget.class, R.layout.app_widget);
            assertEquals("level " + c[0], c[2], image(widget));
            assertEquals(c[0] + "%", text(widget));
        }
    }

    @Test
    public void everyWidgetOfAnUpdateIsKeptCurrent() throws InterruptedException {
        Battery.send(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 315);
        int[] dark = host.createWidgets(AppWidget.class, R.layout.app_widget, 2);
        int[] white = host.createWidgets(AppWidget2.class, R.layout.app_widget_white, 2);
        // The second reading arrives only after both sets exist, so only a timer tick can carry
        // 40% to them; checking index 1 of each set shows that every id of an update is redrawn,
        // not just the first.
        Battery.send(40, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 315);
        waitFor(() -> text(host.getViewFor(dark[1])).equals("40%") && text(host.getViewFor(white[1])).equals("40%"));
        assertEquals("40%", text(host.getViewFor(dark[1])));
        assertEquals("40%", text(host.getViewFor(white[1])));
    }

    @Test
    public void updatesShareOneTimerThatStopsWithTheLastWidget() throws InterruptedException {
        Battery.send(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 315);
        for (int i = 0; i < 3; i++) {
            place(AppWidget.class, R.layout.app_widget);
            place(AppWidget2.class, R.layout.app_widget_white);
        }
        // Six widgets of two providers must still give two timers, one per provider class; the
        // wait lets late-starting threads appear.
        waitFor(() -> timers() == 2);
        assertEquals(2, timers());
        // Delivers the broadcast the host sends when the last widget of a provider is removed;
        // timer threads end asynchronously, hence the wait before counting zero.
        new AppWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        new AppWidget2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        waitFor(() -> timers() == 0);
        assertEquals(0, timers());
    }
}
