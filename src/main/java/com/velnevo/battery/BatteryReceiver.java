/*
 * Turns each battery broadcast into ready-to-show strings and numbers, held in package-private
 * fields that other classes in the package can read directly. Every call to onReceive overwrites
 * all eight fields, so readers always see the latest broadcast and nothing from earlier ones. A
 * missing int extra reads as 0, which picks the fallback words "Unplugged" and "Unknown", gives "0
 * mV" and 0 °C, and sets charging to "No".
 */
package com.velnevo.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the last ACTION_BATTERY_CHANGED broadcast in the form the main screen shows: plug type,
 * health and charging state as words, the voltage with its unit, the temperature in °C, the
 * status as given and the level out of 100.
 */
public class BatteryReceiver extends BroadcastReceiver {
    /**
     * tech is null when the broadcast carries no technology extra; the other strings are never
     * null after the first onReceive.
     */
    String plug, vol, tech, health, charging;
    float temp;
    int status, level;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any value other than the three listed, including the 0 of a missing extra, reads as
        // "Unplugged".
        switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
            case BatteryManager.BATTERY_PLUGGED_AC: plug = "AC"; break;
            case BatteryManager.BATTERY_PLUGGED_USB: plug = "USB"; break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS: plug = "Wireless"; break;
            default: plug = "Unplugged";
        }
        // The raw millivolt count with its unit, e.g. 4200 becomes "4200 mV".
        vol = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) + " mV";
        // The extra is in tenths of a degree.
        temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        // getStringExtra gives null when the extra is absent, and that null is kept as is.
        tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
            case BatteryManager.BATTERY_HEALTH_GOOD: health = "Good"; break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: health = "Overheat"; break;
            case BatteryManager.BATTERY_HEALTH_DEAD: health = "Dead"; break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: health = "Over voltage"; break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: health = "Failure"; break;
            case BatteryManager.BATTERY_HEALTH_COLD: health = "Cold"; break;
            default: health = "Unknown";
        }
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        // A full battery also counts as charging, so BATTERY_STATUS_FULL gives "Yes".
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL ? "Yes" : "No";
        // Integer percentage with the fraction dropped, e.g. level 160 on scale 200 gives 16000 /
        // 200 = 80; a missing scale falls back to 100, and a scale of 0 would throw
        // ArithmeticException.
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }
}
