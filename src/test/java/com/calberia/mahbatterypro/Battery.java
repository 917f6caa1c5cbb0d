/*
 * Builds an ACTION_BATTERY_CHANGED intent with the given level, plug, status and temperature in
 * tenths of a degree Celsius (315 reads as 31.5ºC), and fixes health good, Li-ion and 4123 mV. It
 * is broadcast sticky, so receivers registered later still get it.
 */
package com.calberia.mahbatterypro;

import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Sends the sticky ACTION_BATTERY_CHANGED broadcast that the host would send. */
class Battery {

    static void send(int level, int plugged, int status, int temperature) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        // Runs receivers that are already registered before returning, so callers can assert at
        // once.
        ShadowLooper.idleMainLooper();
    }
}
