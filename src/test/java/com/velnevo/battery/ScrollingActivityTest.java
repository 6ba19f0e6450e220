/*
 * Robolectric tests that run ScrollingActivity against a staged battery. Each test first puts a
 * sticky broadcast and BatteryManager readings in place through StartApp.batteryState, then builds
 * the activity, then moves the main looper's virtual clock with idle so the activity's timed
 * sampling and bar loops run without real waiting. current() swaps the live reading mid-test, and
 * the assertions then follow how the screen reacts. Tests that wait on the device-name lookup call
 * StartApp.run instead, which also lets real time pass.
 */
package com.velnevo.battery;

import static android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY;
import static android.os.BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER;
import static android.os.BatteryManager.BATTERY_PROPERTY_CURRENT_NOW;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static com.velnevo.battery.StartApp.batteryState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class ScrollingActivityTest {
    private ActivityController<ScrollingActivity> controller;
    private ScrollingActivity activity;

    /**
     * The battery state goes in before setup, so whatever the activity reads while it is created
     * and resumed already sees the sticky broadcast and the current.
     */
    private void start(int status, long currentNow) {
        batteryState(status, currentNow);
        controller = Robolectric.buildActivity(ScrollingActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs every main-looper task due within the given span of virtual time; no real time passes,
     * so background threads get no chance to deliver results.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Changes only the BatteryManager reading; the sticky broadcast stays as it is. The screen
     * shows the value with its sign flipped, e.g. 3_000_000 µA appears as "-3000 mA".
     */
    private static void current(long microamperes) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class))
                .setLongProperty(BATTERY_PROPERTY_CURRENT_NOW, microamperes);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The chart's first line holds the live current trace that the assertions check.
     */
    private Line line() {
        return ((LineChartView) activity.findViewById(R.id.chart)).getLineChartData().getLines().get(0);
    }

    /**
     * Clicks the first view in the window whose text matches the word; it throws
     * IndexOutOfBoundsException if none does.
     */
    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * The resource id the reading's background was inflated from, so it can be compared with
     * R.drawable ids.
     */
    private int readingBackground() {
        return shadowOf(activity.findViewById(R.id.tv_mah).getBackground()).getCreatedFromResId();
    }

    @Test
    public void screenOpensWithItsViewsAndMenu() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        idle(100);
        assertTrue(activity.findViewById(R.id.app_bar) instanceof AppBarLayout);
        assertTrue(activity.findViewById(R.id.chart).getParent() instanceof CollapsingToolbarLayout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("", toolbar.getTitle().toString());
        assertEquals(2, toolbar.getMenu().size());
        assertTrue(activity.findViewById(R.id.layout_progress_battery) instanceof IconRoundCornerProgressBar);
        assertTrue(activity.findViewById(R.id.fab) instanceof FloatingActionButton);
        for (int id : new int[]{R.id.tv_model, R.id.tv_mah, R.id.tv_max, R.id.textViewCol1, R.id.textViewCol2}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void appBarResizesTheChartWhenItCollapses() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        AppBarLayout appBar = activity.findViewById(R.id.app_bar);
        View chart = activity.findViewById(R.id.chart);
        // With animation off, the offset change reaches the activity's listener on the next idle.
        appBar.setExpanded(false, false);
        idle(100);
        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) chart.getLayoutParams();
        assertEquals(Utils.convertDpToPixel(200, activity), params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        // When collapsed, the activity clears FLAG_LAYOUT_NO_LIMITS, and it sets the flag again on
        // expanding.
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_LAYOUT_NO_LIMITS);
        appBar.setExpanded(true, false);
        idle(100);
        assertEquals(Utils.convertDpToPixel(300, activity), chart.getLayoutParams().height);
        assertEquals(FLAG_LAYOUT_NO_LIMITS, activity.getWindow().getAttributes().flags & FLAG_LAYOUT_NO_LIMITS);
    }

    @Test
    public void infoTableShowsTheBatteryBroadcast() throws InterruptedException {
        // A charging current of -1_250_000 µA is later shown as "1.25 A".
        start(BATTERY_STATUS_CHARGING, -1_250_000);
        // Real time as well as virtual time passes, so the info table is filled before it is read.
        StartApp.run(2);
        assertTrue(text(R.id.textViewCol1).contains("Plug Type :\nVoltage :\nTemperature :\nCurrent :"));
        String values = text(R.id.textViewCol2);
        // Traced from the staged broadcast: plug USB, 4200 mV, 305 tenths giving 30.5 °C, 1.25 A
        // from the current, then Li-ion and Good.
        assertTrue(values, values.contains("USB\n4200 mV\n30.5 °C\n1.25 A\nLi-ion\nGood\n"));
        // "Yes" comes from BATTERY_STATUS_CHARGING.
        assertTrue(values, values.endsWith(" mAh\nYes\n"));
    }

    @Test
    public void barClimbsInGreenWhileChargingAndFallsInRedWhileDischarging() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        IconRoundCornerProgressBar bar = activity.findViewById(R.id.layout_progress_battery);
        // Moves past the activity's start-up so the bar is already in its steady climb.
        idle(1400);
        float before = bar.getProgress();
        idle(200);
        // While charging, each 200 ms step adds exactly 10 to the bar.
        assertEquals(before + 10, bar.getProgress(), 0);
        assertEquals(R.drawable.ic_battery_full_grn_24dp, bar.getIconImageResource());
        assertEquals(R.drawable.pro_grn, readingBackground());
        // 80 matches the staged capacity of 80, and also level 160 over scale 200.
        assertEquals(80, bar.getSecondaryProgress(), 0);

        // Only the sticky broadcast's status and the current change here; the activity picks them
        // up within the next 200 ms.
        batteryState(BATTERY_STATUS_DISCHARGING, 1_000_000);
        idle(200);
        before = bar.getProgress();
        idle(200);
        assertEquals(before - 10, bar.getProgress(), 0);
        assertEquals(R.drawable.ic_battery_full_red_24dp, bar.getIconImageResource());
        assertEquals(R.drawable.pro_red, readingBackground());
    }

    @Test
    public void fullBatteryTurnsTheBarBlueAtZero() {
        start(BATTERY_STATUS_FULL, -1_000_000);
        IconRoundCornerProgressBar bar = activity.findViewById(R.id.layout_progress_battery);
        idle(1400);
        // With a full battery, the bar stays at 0 instead of climbing.
        assertEquals(0, bar.getProgress(), 0);
        assertEquals(R.drawable.ic_battery_full_blu_24dp, bar.getIconImageResource());
    }

    @Test
    public void liveCurrentIsShownPlottedAndSummed() {
        start(BATTERY_STATUS_DISCHARGING, 1_000_000);
        idle(10);
        // 10 ms is enough for the first sample, and 1_000_000 µA reads as "-1000 mA".
        assertEquals("-1000 mA", text(R.id.tv_mah));
        current(3_000_000);
        idle(1000);
        assertEquals("-3000 mA", text(R.id.tv_mah));
        // AVG -1666 is -5000 / 3 with the fraction dropped, e.g. readings of -1000, -1000 and
        // -3000.
        assertEquals("MIN: -3000 | MAX: -1000 | AVG:-1666", text(R.id.tv_max));
        // A negative shown value draws the trace in this pink.
        assertEquals(Color.parseColor("#FF4081"), line().getColor());

        // A sign change starts the trace again at x 0, in green.
        current(-2_000_000);
        idle(2000);
        List<PointValue> points = line().getValues();
        // After the restart, the trace has only the newest point.
        assertEquals(1, points.size());
        assertEquals(0, points.get(0).getX(), 0);
        assertEquals(Color.GREEN, line().getColor());

        idle(70_000);
        // After a further 70 s the trace still holds 60 points, so the oldest points are dropped
        // past 60.
        assertEquals(60, line().getValues().size());

        // Once the screen is destroyed, its sampling and bar loops stop.
        controller.pause().stop().destroy();
        // The bar is fetched after destroy so its progress can be compared once more time passes.
        IconRoundCornerProgressBar bar = activity.findViewById(R.id.layout_progress_battery);
        float progress = bar.getProgress();
        current(5_000_000);
        idle(2000);
        // The text stays at the last reading taken before destroy (-2_000_000 µA, shown as 2000
        // mA), not the new 5_000_000.
        assertEquals("2000 mA", text(R.id.tv_mah));
        assertEquals(progress, bar.getProgress(), 0);
    }

    @Test
    public void deviceNameFillsTheTitleAndTheDeviceRows() throws InterruptedException {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        // The device-name lookup answers in real time, so this tries up to 20 one-second runs
        // until the model text appears.
        for (int i = 0; i < 20 && text(R.id.tv_model).isEmpty(); i++) StartApp.run(1);
        idle(2000);
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(R.id.tv_model));
        assertTrue(text(R.id.textViewCol1).startsWith("Manufacturer :\nName :\nModel :\n"));
        // Here the Name row equals Build.MODEL, so the model appears twice in a row.
        assertTrue(text(R.id.textViewCol2).startsWith(Build.MANUFACTURER + "\n" + Build.MODEL + "\n" + Build.MODEL + "\n"));
    }

    @Test
    public void resetClearsTheStatsTheChartAndTheDeviceRows() throws InterruptedException {
        start(BATTERY_STATUS_DISCHARGING, 1_000_000);
        StartApp.run(2);
        click("Reset");
        assertEquals(0, line().getValues().size());
        // Reset empties both the HTML label and value strings behind the info table.
        assertEquals("", activity.labelsHtml + activity.valuesHtml);
        // The reading stays hidden until the next sample arrives.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_mah).getVisibility());
        current(4_000_000);
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_mah).getVisibility());
        // The stats start again from the first sample after the reset alone.
        assertEquals("MIN: -4000 | MAX: -4000 | AVG:-4000", text(R.id.tv_max));
    }

    @Test
    public void batteryUsageButtonOpensThePowerUsageSummary() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        click("Battery Usage");
        // getNextStartedActivity also removes the intent it returns, so the later null check sees
        // only the second click.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
        // Nothing happens when no app handles it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("Battery Usage");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void videoAdItemShowsItsToastAndLoads() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        // Runs the menu item through onOptionsItemSelected, just as a tap on the item would.
        shadowOf(activity).clickMenuItem(R.id.action_videoAd);
        idle(1000);
        assertEquals("Showing video Ad ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutDialogShowsMoreAppsInTheStoreOrOnTheWeb() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs tasks that are already due without moving the clock forward.
        idle(0);
        assertEquals("market://developer?id=ExampleApps", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no app for market: links, the web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // This browser is registered for http only, so the market: intent still fails to resolve
        // and the web fallback is the one that gets started.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals("http://play.google.com/store/apps/developer?id=ExampleApps",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void floatingButtonShowsItsSnackbar() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        activity.findViewById(R.id.fab).performClick();
        idle(100);
        assertEquals("Replace with your own action", text(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void bannerAdLoadsWithItsUnitId() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        AdView adView = activity.findViewById(R.id.adView);
        assertEquals("ca-app-pub-0000000000000000/0000000000", adView.getAdUnitId());
        // The banner's load is started during setup, with no extra step from the test.
        assertTrue(adView.isLoading());
    }

    @Test
    public void batteryCapacityComesFromTheChargeCounterAndPercentage() {
        start(BATTERY_STATUS_CHARGING, -1_000_000);
        BatteryManager batteryManager = activity.getSystemService(BatteryManager.class);
        shadowOf(batteryManager).setIntProperty(BATTERY_PROPERTY_CHARGE_COUNTER, 3_000_000);
        shadowOf(batteryManager).setIntProperty(BATTERY_PROPERTY_CAPACITY, 60);
        // Capacity is the charge counter scaled up to 100 %: 3_000_000 * 100 / 60 = 5_000_000.
        assertEquals(5_000_000, activity.getBatteryCapacity(activity));
        shadowOf(batteryManager).setIntProperty(BATTERY_PROPERTY_CHARGE_COUNTER, Integer.MIN_VALUE);
        // BatteryManager gives Integer.MIN_VALUE when a property is unsupported, and that case
        // yields 0.
        assertEquals(0, activity.getBatteryCapacity(activity));
    }
}
