package com.calberia.mahbatterypro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {

    final Context app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    /** Places one widget as the home screen does, which calls its onUpdate. */
    View place(Class<? extends AppWidgetProvider> provider, int layout) {
        return host.getViewFor(host.createWidgets(provider, layout, 1)[0]);
    }

    static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.textWidget)).getText().toString();
    }

    static int image(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.imageWidget)).getDrawable()).getCreatedFromResId();
    }

    void assertTapOpensTheApp(View widget) {
        widget.findViewById(R.id.imageWidget).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appWidgetShowsTheLevelAndOpensTheApp() {
        Battery.send(83, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 315);
        View widget = place(AppWidget.class, R.layout.app_widget);
        assertEquals("83%", text(widget));
        assertEquals(R.drawable.ic_battery_80, image(widget));
        assertTapOpensTheApp(widget);
    }

    @Test
    public void appWidget2ShowsTheLevelAndOpensTheApp() {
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
}
