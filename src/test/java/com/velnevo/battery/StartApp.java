/*
 * Helpers that stage a device's battery and drive the app's clock, plus a test that launches the
 * app the way a phone does. batteryState and run are shared with ScrollingActivityTest: the state
 * has to be staged before the activity is built, and run then advances virtual time while also
 * letting real time pass. start looks up the launcher activity from the manifest, runs five
 * seconds, and then dumps every non-empty text and a rendered PNG of the window.
 */
package com.velnevo.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part and no more. It puts a device's battery state in place, starts
 * the manifest's launcher activity as a phone would, lets the app run a few seconds of its own
 * time, prints the screen's texts and writes target/screen.png. Outside the default test run; the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** A sticky battery broadcast and BatteryManager's readings, as a device would have them. */
    static void batteryState(int status, long currentNow) {
        // Sent sticky, so a receiver registered later gets this intent as soon as it registers.
        Context app = RuntimeEnvironment.getApplication();
        // Level 160 on scale 200 is 80 %, and temperature 305 is 30.5 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 160).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        BatteryManager batteryManager = app.getSystemService(BatteryManager.class);
        // Microamperes; ScrollingActivityTest stages negative values for charging.
        shadowOf(batteryManager).setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, currentNow);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    /** Runs the app's own time, in steps, while the device-name lookup answers in real time. */
    static void run(int seconds) throws InterruptedException {
        // Each step sleeps 50 ms of real time and then idles 200 ms of virtual time, so run(2) is
        // 10 steps, 2 s of app time and about 0.5 s of real time.
        for (int i = 0; i < seconds * 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void start() throws Exception {
        batteryState(BatteryManager.BATTERY_STATUS_CHARGING, -1_250_000);
        Context app = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry instead of a fixed name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        run(5);
        View root = activity.getWindow().getDecorView();
        print(root);
        // GraphicsMode NATIVE on the class makes draw produce real pixels; the root already has a
        // size from setup's layout pass.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    /**
     * Walks the view tree depth-first and prints texts in layout order; buttons are TextViews, so
     * their labels print too.
     */
    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
