/*
 * Shows the battery's live current on a scrolling line chart beside a two-column table of battery
 * and device facts, all refreshed by Handler loops on the main thread. onCreate sets up the chart
 * with setChart and takes one sample. It then runs a one-second loop that calls readCurrent (which
 * feeds plotSample) and refreshBatteryInfo, and after one second it starts the 200 ms bar
 * animation in updateBatteryBar. The BatteryReceiver made in onResume and unregistered in onPause
 * supplies the status, plug, voltage and other fields that both loops read. Shared fields tie the
 * steps together: current flows from readCurrent into the table, accentColor from the bar loop
 * colors the values, and loadDeviceName fills the HTML that refreshBatteryInfo puts before its own
 * rows.
 */
package com.velnevo.battery;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.android.device.DeviceName;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class ScrollingActivity extends AppCompatActivity {


    LineChartView chartView;
    /**
     * Chart samples, with x as the sample index and y as the current in mA; plotSample trims this
     * list to the latest 60 and empties it whenever the sign of the current flips.
     */
    List<PointValue> points;

    TextView mahText;
    TextView statsText;
    IconRoundCornerProgressBar batteryProgress;
    /**
     * X coordinate of the next sample; readCurrent increments it once per reading, and it goes
     * back to 0 whenever the series is cleared.
     */
    int sampleIndex = 0;
    /**
     * Latest reading in mA, with its sign reversed from the raw property by readCurrent;
     * plotSample treats a positive value as charging and a negative one as not charging.
     */
    Long current;
    boolean charging = false;
    /**
     * The extreme starting values let the first sample replace both bounds. These track every
     * sample since start or the last reset, not just the 60 plotted, while avgReading covers only
     * the points currently kept.
     */
    long maxReading = -999999999, minReading = 999999999, avgReading = 0;
    TextView labelView,valueView;

    /**
     * Device rows from loadDeviceName, placed before the battery rows in each column; empty until
     * its first callback and again after reset.
     */
    String labelsHtml = "";
    String valuesHtml = "";
    /**
     * Written by the updateBatteryBar loop and read whenever value HTML is built, so the values
     * take the color of the current charge state.
     */
    String accentColor = "#000000";

    /**
     * Replaced by a new instance on each onResume; both loops read this field, so they follow the
     * newest receiver.
     */
    BatteryReceiver batteryReceiver;

    /**
     * Adds one sample, updates min, max and average, tracks the charge direction and redraws the
     * chart with a single cubic line. For the average, kept y values of 120, 130 and 125 sum to
     * 375 and divide to 125; fractions drop because the sum is a long.
     */
    void plotSample(int index,Long value){

        points.add(new PointValue(index,value));

        // Keeps a sliding window: the 61st point pushes out the oldest one.
        if(points.size() > 60)points.remove(0);
        Line line = new Line(points).setColor(Color.GREEN).setCubic(true);

        if(value>maxReading)maxReading = value;
        if(value<minReading) minReading = value;

        avgReading = 0;
        for(int i=0;i<points.size();i++){
            avgReading+=points.get(i).getY();
        }
        avgReading/=points.size();

        // Looked up lazily, so the view is found on first use.
        if(statsText==null)statsText = findViewById(R.id.tv_max);
        statsText.setText("MIN: "+minReading+" | MAX: "+maxReading+" | AVG:"+avgReading);



        // A negative value colors the line pink, and a positive one leaves it green. Crossing from
        // one sign to the other empties the series and restarts x at 0, so each charge or
        // discharge run is plotted from its own origin. A value of zero changes neither the flag
        // nor the series.
        if(value<0){
            line.setColor(Color.parseColor("#FF4081"));
            if(charging){
                sampleIndex=0;
                points.clear();
            }
            charging = false;

        }
        else if(value>0){
            if(!charging) {
                points.clear();
                sampleIndex = 0;
            }

            charging = true;
        }


        line.setFilled(false);
        line.setHasPoints(false);
        line.setHasLabels(true);
        line.setHasLines(true);
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        LineChartData data = new LineChartData();
        // X is labeled in seconds because the main loop in onCreate samples once per second.
        data.setAxisXBottom(new Axis().setHasLines(true).setName("Time (Sec)"));
        data.setAxisYLeft(new Axis().setHasLines(true).setName("Current (mA)"));
        data.setLines(lines);

        chartView.setLineChartData(data);
    }
    /**
     * Builds two HTML columns whose rows line up: labels in black and values in accentColor as it
     * stood on entry. Labels show at once, but values appear one second later. By then the
     * loadDeviceName call started here may have refreshed valuesHtml, which the delayed run reads
     * at that moment, whereas labelsHtml was read before that lookup began.
     */
    void refreshBatteryInfo(){
        final String color = accentColor;
        final String labels = 	 "<font color='"+"black"+"'>Plug Type :</font><br>"
                +"<font color='"+"black"+"'>Voltage :</font><br>"
                +"<font color='"+"black"+"'>Temperature :</font><br>"
                +"<font color='"+"black"+"'>Current :</font><br>"
                +"<font color='"+"black"+"'>Technology :</font><br>"
                +"<font color='"+"black"+"'>Health :</font><br>"
                +"<font color='"+"black"+"'>Capacity :</font><br>"
                +"<font color='"+"black"+"'>Charging :</font><br>";

        // Current is shown in amperes, so 1500 mA reads 1.5 A. Capacity is looked up by reflection
        // on every refresh, and a failed lookup shows 0 mAh.
        final String values = 	 "<font color='"+color+"'>"+batteryReceiver.plug +"</font><br>"
                +"<font color='"+color+"'>"+batteryReceiver.vol +"</font><br>"
                +"<font color='"+color+"'>"+batteryReceiver.temp+"  °C</font><br>"
                +"<font color='"+color+"'>"+current/1000.0f+" A</font><br>"
                +"<font color='"+color+"'>"+batteryReceiver.tech +"</font><br>"
                +"<font color='"+color+"'>"+batteryReceiver.health+"</font><br>"
                +"<font color='"+color+"'>"+getBatteryCapacity()+" mAh</font><br>"
                +"<font color='"+color+"'>"+batteryReceiver.charging+"</font><br>";

        labelView.setText(Html.fromHtml(labelsHtml+labels));
        loadDeviceName();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                valueView.setText(Html.fromHtml(valuesHtml+values));
            }
        }, 1000);

    }
    /**
     * Fetches the shared rewarded-video instance, attaches a listener that shows the ad once it
     * has loaded, then requests the ad. The listener is set before loadAd so that the loaded
     * callback reaches it. Every callback except the load one does nothing, so a failed load
     * leaves only the toast.
     */
    void showRewardedAd(){
        final RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        Toast.makeText(this,"Showing video Ad ...",Toast.LENGTH_SHORT).show();
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                rewardedVideoAd.show();
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }

            @Override
            public void onRewardedVideoAdClosed() {

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
    }
    /**
     * Builds the about dialog. Its neutral button opens the developer page in the store app
     * through a market URI and falls back to the web page when no app handles that scheme.
     */
    void showAboutDialog(){
        new AlertDialog.Builder(this)
                .setTitle("About Us")
                .setMessage("This Application is developed by : Example Apps")

                .setPositiveButton("Got It", null)
                .setNeutralButton("Show More Apps",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        try{
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=ExampleApps")));
                        }catch (ActivityNotFoundException anfe){
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleApps")));
                        }
                    }
                })

                .create()
                .show();
    }
    /**
     * Starts a loop that reposts itself every 200 ms until the activity is destroyed and moves the
     * bar 10 units per step, driven by batteryReceiver.status. Call this only once, because each
     * call starts another loop. The loop also sets accentColor, which the info text picks up on its
     * next refresh.
     */
    void updateBatteryBar(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the chain once the activity is destroyed; otherwise the handler would keep
                // reposting and touching its views.
                if (isDestroyed()) return;
                int status = batteryReceiver.status;

                // A full battery empties the bar and turns it blue; because FULL matches neither
                // branch below, the final else also sets the bar to 0.
                if(status==BatteryManager.BATTERY_STATUS_FULL) {
                    batteryProgress.setProgress(0);
                    accentColor = "#03A9F4";
                    mahText.setBackgroundResource(R.drawable.pro_grn);
                    batteryProgress.setIconImageResource(R.drawable.ic_battery_full_blu_24dp);
                }

                // Charging fills the bar upward. At max (100, set in onCreate) the bar wraps to 0
                // before the step, so it shows 10, 20, up to 100, then 10 again, for a full sweep
                // every two seconds.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (batteryProgress.getProgress() == batteryProgress.getMax())
                        batteryProgress.setProgress(0);
                    batteryProgress.setProgress(batteryProgress.getProgress() + 10);
                    accentColor = "#388e3c";
                    mahText.setBackgroundResource(R.drawable.pro_grn);
                    batteryProgress.setIconImageResource(R.drawable.ic_battery_full_grn_24dp);

                } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || status == BatteryManager.BATTERY_STATUS_DISCHARGING) {

                    // Not charging or discharging drains the bar downward. At 0 it wraps to max
                    // first, giving 90, 80, down to 0, then 90 again.
                    batteryProgress.setIconImageResource(R.drawable.ic_battery_full_red_24dp);
                    accentColor = "#f44336";
                    mahText.setBackgroundResource(R.drawable.pro_red);
                    if (batteryProgress.getProgress() == 0)
                        batteryProgress.setProgress(batteryProgress.getMax());
                    batteryProgress.setProgress(batteryProgress.getProgress() - 10);
                }

                else {
                    // Any other status, unknown included, leaves an empty bar.
                    batteryProgress.setProgress(0);
                }

                handler.postDelayed(this, 200);
            }
        }, 200);
    }
    /**
     * Reads the instantaneous current, which BatteryManager reports in microamperes, and divides
     * by -1000 to get mA with the sign reversed; for example, -1500000 becomes 1500. The value
     * then goes to the large label and, with the next x index, to the chart.
     */
    void readCurrent(){
        BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        current = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        current = current/-1000;

        mahText.setText(""+current+" mA");
        plotSample(sampleIndex++,current);
    }
    /**
     * Asks the DeviceName library for the manufacturer, market name and model. In its callback it
     * rebuilds the three device rows for both columns and sets the tv_model title. The rows take
     * accentColor as it is when the callback runs, and refreshBatteryInfo shows them on its next
     * pass.
     */
    void loadDeviceName(){

        DeviceName.with(this).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo info, Exception e) {

                final String color = accentColor;
                String labels = 	 "<font color='"+"black"+"'>Manufacturer :</font><br>"
                        +"<font color='"+"black"+"'>Name :</font><br>"
                        +"<font color='"+"black"+"'>Model :</font><br>";

                String values = "<font color='"+color+"'>"+info.manufacturer+"</font><br>"
                        +"<font color='"+color+"'>"+info.marketName+"</font><br>"
                        +"<font color='"+color+"'>"+info.model+"</font><br>";
                labelsHtml = labels;
                valuesHtml = values;
                ((TextView)findViewById(R.id.tv_model)).setText(info.manufacturer+" "+info.marketName);
            }
        });

    }
    // Reads the design capacity through the hidden PowerProfile class via reflection.
    public long getBatteryCapacity() {
        // Stays null if the class or its constructor cannot be found; the invoke below then
        // throws, and its catch leaves the capacity at 0.
        Object powerProfile = null;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            powerProfile = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        double batteryCapacity = 0;
        try {
            // The boxed result is unboxed by the cast; the final cast to long drops any fraction.
            batteryCapacity = (double) Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", String.class)
                    .invoke(powerProfile, "battery.capacity");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (long) batteryCapacity;

    }



    /**
     * Estimates full capacity from the charge counter and the charge percentage. Both properties
     * exist only from Lollipop on and read Integer.MIN_VALUE when the device lacks them; in that
     * case, or below Lollipop, the result is 0. Integer division runs before the multiply, so a
     * counter of 2000000 at 50 percent gives 40000 times 100, or 4000000. The charge counter is in
     * microampere-hours, so the result is in that unit too.
     */
    public long getBatteryCapacity(Context context) {
        long capacity = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            Integer chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            Integer capacityPercent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

            if (chargeCounter != Integer.MIN_VALUE && capacityPercent != Integer.MIN_VALUE) {
                capacity = (chargeCounter / capacityPercent) * 100;
            }
        }
        return capacity;

    }
    /**
     * Wires the views, ads and app bar listener, then starts the loops. setChart must run before
     * readCurrent, because the first sample goes through plotSample, which needs points and
     * chartView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);

        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Blank title, so the collapsing toolbar shows none.
        getSupportActionBar().setTitle("");


        AppBarLayout appBar = findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Null until the first call, so the first offset always applies a layout.
            Boolean collapsed;
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                CollapsingToolbarLayout.LayoutParams params;
                // Equal only when fully collapsed. Then the chart shrinks to 200 dp pinned to the
                // bottom and the window stops drawing under the system bars. Otherwise the chart
                // is 300 dp and drawn edge to edge. AppBarLayout calls this after every layout
                // pass, so it acts only when the collapsed state changes: new LayoutParams on
                // each call would ask for another layout without end.
                boolean now = Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0;
                if (Boolean.valueOf(now).equals(collapsed)) return;
                collapsed = now;
                if (now) {

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    params = new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(200, ScrollingActivity.this));
                    params.gravity = Gravity.BOTTOM;
                } else {

                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    params = new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(300, ScrollingActivity.this));
                }
                chartView.setLayoutParams(params);

            }
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        labelView = findViewById(R.id.textViewCol1);
        valueView = findViewById(R.id.textViewCol2);
        mahText = findViewById(R.id.tv_mah);

        batteryProgress = findViewById(R.id.layout_progress_battery);


        final BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);

        batteryProgress.setMax(100);

        setChart();

        readCurrent();

        final Handler handler = new Handler();
        // Main sampling loop: the first run comes after 10 ms, then one every second until the
        // activity is destroyed. readCurrent runs before refreshBatteryInfo so the current shown is
        // the fresh sample.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;

                readCurrent();

                int totalCap = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                // Secondary progress shows the charge percentage, from 0 to 100 against the bar's
                // max of 100, beneath the animated primary progress.
                batteryProgress.setSecondaryProgress(totalCap);
                handler.postDelayed(this, 1000);
                refreshBatteryInfo();
            }
        }, 10);

        Handler batt = new Handler();
        // The bar animation starts one second after creation.
        batt.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBatteryBar();
            }
        },1000);
        loadDeviceName();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scrolling, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item other than the video-ad one opens the about dialog; the superclass result is
     * returned either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if(item.getItemId()==R.id.action_videoAd)
        {
            showRewardedAd();
        }
        else{
            showAboutDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The receiver is registered only between onResume and onPause. While the activity is
        // paused, no broadcasts arrive, and the loops keep reading the last values held by the old
        // instance.
        unregisterReceiver(batteryReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver each time. Its level is read before any broadcast has arrived, and the
        // main loop overwrites the secondary progress with the charge percentage within a second.
        batteryReceiver = new BatteryReceiver();
        batteryProgress.setSecondaryProgress(batteryReceiver.level);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state
        // straight away.
        registerReceiver(batteryReceiver, filter);
    }

    /**
     * minReading goes back to a large value and maxReading to a small one so the next sample
     * becomes the new minimum and maximum. Clearing the HTML strings blanks the device rows until
     * the next lookup fills them again.
     */
    public void reset(View view) {
        avgReading = 0;
        maxReading=-99999999;
        minReading=99999999;

        // The next sample plots at x 0 on an empty chart. The charging flag is kept, so a reading
        // of the other sign clears the series once more.
        points.clear();
        sampleIndex = 0;
        // Hides the reading for half a second and then shows it again.
        mahText.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        mahText.setVisibility(View.VISIBLE);
                    } },500);
        valuesHtml = "";
        labelsHtml = "";

    }

    /**
     * Creates the chart's point list and fixes both viewports to x from 0 to 9 and y from 0 to
     * 100, with horizontal zoom and touch turned off. It must run before any plotSample.
     */
    public void setChart(){
        chartView = findViewById(R.id.chart);
        chartView.setInteractive(false);
        points = new ArrayList<>();

        chartView.setZoomType(ZoomType.HORIZONTAL);

        Viewport v = new Viewport(chartView.getMaximumViewport());
        v.bottom=0;
        v.top=100;
        v.left=0;
        v.right=9;
        chartView.setMaximumViewport(v);
        chartView.setCurrentViewport(v);
    }

    /**
     * Opens the system power usage screen; if nothing handles that intent, the exception is
     * dropped and nothing happens.
     */
    public void showBattery(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
        }catch (Exception ex){

        }

    }
}
