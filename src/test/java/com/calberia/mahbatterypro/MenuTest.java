/*
 * Exercises each toolbar menu item of the main activity: the temperature-unit and theme choosers,
 * the battery-usage shortcut, and the widget and about dialogs. choose calls onOptionsItemSelected
 * with the toolbar's own menu item and hands back the newest dialog, which list and button clicks
 * then drive. Each choice is read both from the redrawn views and from the "MyPref" shared
 * preferences, whose "temp_unit" and "app_theme" keys also decide the next start. Temperature 287
 * tenths (28.7ºC) is used so each unit gives a distinct, non-round figure.
 */
package com.calberia.mahbatterypro;

import static com.calberia.mahbatterypro.MainActivityTest.text;
import static com.calberia.mahbatterypro.MainActivityTest.toolbarColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    final Context app = RuntimeEnvironment.getApplication();

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Chooses the item from the activity's own menu, as a tap on it does. */
    static AlertDialog choose(MainActivity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(id));
        // Returns whatever dialog was shown last; for an item that opens none, such as btnGraph,
        // that is an older dialog or null, and the caller there ignores it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // android.R.id.message is the framework id of an alert dialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    @Test
    public void everyItemShowsATitle() {
        Menu menu = ((Toolbar) start().findViewById(R.id.toolbar)).getMenu();
        for (int id : new int[] {R.id.btnGraph, R.id.btnTempUnit, R.id.btnDarkTheme,
                R.id.btnNotification, R.id.btnWidget, R.id.btnSobre}) {
            // Checks that each of the six items is present in the toolbar's menu and has a title.
            assertFalse(menu.findItem(id).getTitle().toString().isEmpty());
        }
    }

    @Test
    public void temperatureUnitIsSavedAndRedrawnAtOnce() {
        Battery.send(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 287);
        MainActivity activity = start();
        String label = app.getString(R.string.strTemperatura);

        // List positions are 0 Celsius, 1 Fahrenheit and 2 Kelvin; 28.7 × 9 / 5 + 32 = 83.66,
        // shown as 83.7ºF.
        choose(activity, R.id.btnTempUnit).getListView().performItemClick(null, 1, 1);
        assertEquals(label + " 83.7ºF", text(activity, R.id.textTemperatura));
        assertEquals("F", prefs().getString("temp_unit", null));
        choose(activity, R.id.btnTempUnit).getListView().performItemClick(null, 2, 2);
        // 28.7 + 273.15 = 301.85, kept to two decimals.
        assertEquals(label + " 301.85 K", text(activity, R.id.textTemperatura));
        assertEquals("K", prefs().getString("temp_unit", null));
        // Choosing Celsius again shows it is saved as "C", not merely cleared.
        choose(activity, R.id.btnTempUnit).getListView().performItemClick(null, 0, 0);
        assertEquals(label + " 28.7ºC", text(activity, R.id.textTemperatura));
        assertEquals("C", prefs().getString("temp_unit", null));
    }

    @Test
    @Config(qualifiers = "ar")
    public void fahrenheitAndKelvinUnderALocaleWithOtherDigits() {
        Battery.send(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 287);
        MainActivity activity = start();
        String label = app.getString(R.string.strTemperatura);

        choose(activity, R.id.btnTempUnit).getListView().performItemClick(null, 1, 1);
        assertEquals(label + " 83.7ºF", text(activity, R.id.textTemperatura));
        choose(activity, R.id.btnTempUnit).getListView().performItemClick(null, 2, 2);
        assertEquals(label + " 301.85 K", text(activity, R.id.textTemperatura));
    }

    @Test
    public void themeIsSavedAndPainted() {
        Battery.send(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, 287);
        MainActivity activity = start();
        int white = app.getColor(R.color.colorWhite);

        // Position 0 picks dark and 1 picks normal.
        choose(activity, R.id.btnDarkTheme).getListView().performItemClick(null, 0, 0);
        assertEquals("dark", prefs().getString("app_theme", null));
        assertEquals(app.getColor(R.color.colorPrimary),
                ((ColorDrawable) activity.findViewById(R.id.relativeLayoutSuper).getBackground()).getColor());
        assertEquals(app.getColor(R.color.colorPrimaryDark), toolbarColor(activity));
        // The dark theme also paints the status bar with the toolbar's dark colour.
        assertEquals(app.getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
        assertEquals(white, ((TextView) activity.findViewById(R.id.textNivel)).getCurrentTextColor());

        choose(activity, R.id.btnDarkTheme).getListView().performItemClick(null, 1, 1);
        assertEquals("normal", prefs().getString("app_theme", null));
        assertEquals(white,
                ((ColorDrawable) activity.findViewById(R.id.relativeLayoutSuper).getBackground()).getColor());
        // The normal theme returns to the level colour, and 50% is above 30, so green.
        assertEquals(app.getColor(R.color.colorGreen), toolbarColor(activity));
        assertEquals(app.getColor(R.color.colorGreen), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void savedUnitAndThemeHoldAtTheNextStartWhateverTheCharge() {
        // commit writes synchronously, so the values are in place before the activity reads them
        // at start.
        prefs().edit().putString("temp_unit", "F").putString("app_theme", "dark").commit();
        Battery.send(50, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING, 287);
        MainActivity activity = start();

        assertEquals(app.getString(R.string.strTemperatura) + " 83.7ºF", text(activity, R.id.textTemperatura));
        // Even while charging, which otherwise gives the accent colour, the saved dark theme wins.
        assertEquals(app.getColor(R.color.colorPrimaryDark), toolbarColor(activity));
        assertEquals(app.getColor(R.color.colorWhite),
                ((TextView) activity.findViewById(R.id.textCurrent)).getCurrentTextColor());
    }

    @Test
    public void batteryUsageOpensTheHostsScreen() {
        MainActivity activity = start();
        choose(activity, R.id.btnGraph);
        // The item opens the system's power usage screen by action rather than by a class of this
        // app.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void widgetHintShowsHowToAddOne() {
        AlertDialog dialog = choose(start(), R.id.btnWidget);
        assertEquals(app.getString(R.string.strToqueSegureWidget), message(dialog));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        AlertDialog dialog = choose(start(), R.id.btnSobre);
        // The message is the first string, then ": 1.3", a newline, and the second string.
        assertEquals(app.getString(R.string.strSobre1) + ": 1.3\n" + app.getString(R.string.strSobre2), message(dialog));
    }
}
