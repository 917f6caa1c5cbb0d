/*
 * Starts the main activity against a chosen battery broadcast and reads back its labels, battery
 * icon and toolbar colour. Labels are built from the app's string resources plus a formatted
 * value, so the expected strings are built the same way. Later broadcasts reach the running
 * activity directly, so one activity can be checked across several readings.
 */
package com.calberia.mahbatterypro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int icon(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imageBattery)).getDrawable()).getCreatedFromResId();
    }

    static int toolbarColor(MainActivity activity) {
        // The toolbar background is a plain colour drawable, so its colour is compared as an int.
        return ((ColorDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getBackground()).getColor();
    }

    @Test
    public void showsTheBatteryReadings() {
        Context app = RuntimeEnvironment.getApplication();
        // The current comes from a BatteryManager property rather than from the broadcast, so it
        // is set on the shadow before the activity starts; it is shown raw in microamps.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000);
        Battery.send(42, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING, 315);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(app.getString(R.string.strNivel) + " 42%", text(activity, R.id.textNivel));
        // Temperature 315 tenths gives 31.5, and voltage 4123 mV gives 4.123 V.
        assertEquals(app.getString(R.string.strTemperatura) + " 31.5ºC", text(activity, R.id.textTemperatura));
        assertEquals(app.getString(R.string.strVoltagem) + " 4.123 V", text(activity, R.id.textVoltagem));
        assertEquals(app.getString(R.string.strStatusCarregando), text(activity, R.id.textStatus));
        assertEquals(app.getString(R.string.strFonteConexaoUSB), text(activity, R.id.textFonte));
        assertEquals(app.getString(R.string.strTecnologia) + " Li-ion", text(activity, R.id.textTecnologia));
        assertEquals(app.getString(R.string.strVidaBoa), text(activity, R.id.textVida));
        assertEquals(app.getString(R.string.strMah) + " 1000.0", text(activity, R.id.textMah));
        assertEquals(app.getString(R.string.strCurrent) + " -350000 uA", text(activity, R.id.textCurrent));
        // Charging at 42% takes the charging_40 icon and the accent colour.
        assertEquals(R.drawable.ic_battery_charging_40, icon(activity));
        assertEquals(app.getColor(R.color.colorAccent), toolbarColor(activity));

        // Dropping to 7% unplugged switches the live activity to the plain 5 icon and a red
        // toolbar.
        Battery.send(7, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 315);
        assertEquals(R.drawable.ic_battery_5, icon(activity));
        assertEquals(app.getColor(R.color.colorRed), toolbarColor(activity));
    }

    @Test
    public void levelColourTurnsYellowAbove15AndGreenAbove30() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Boundaries: 15 is still red, 16 and 30 are yellow, and 31 is green.
        int[][] cases = {{15, R.color.colorRed}, {16, R.color.colorYellow}, {30, R.color.colorYellow}, {31, R.color.colorGreen}};
        for (int[] c : cases) {
            Battery.send(c[0], 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 315);
            assertEquals("level " + c[0], activity.getColor(c[1]), toolbarColor(activity));
        }
    }
}
