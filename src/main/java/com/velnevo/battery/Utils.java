/*
 * Static helpers for the app's screens: dp-to-pixel conversion used to size the chart, phone and
 * email checks against the Android Patterns matchers, a share-app chooser, an about dialog, a
 * debug string for a Bundle, and two fixed short toasts.
 */
package com.velnevo.battery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.widget.Toast;

public class Utils {
    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates; 200 dp at 480 dpi gives 200
     * times 3, or 600 px.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    public static String DEF_SP = "trinq";
    public static String[] IMG_URL = {
            "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/out%20(4).png?alt=media&token=YOUR_TOKEN",
            "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/out%20(3).png?alt=media&token=YOUR_TOKEN"};

    /**
     * Whole-string match against the Android PHONE pattern.
     */
    public static boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Null or empty input returns false without running the email matcher.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    /**
     * Sends plain text through a chooser, with the app name as the subject and a store link built
     * from this package's name. Any failure, such as no matching activity, is swallowed.
     */
    public static void shareApp(Context context){
        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.app_name));
            String shareMessage= "\nFast schedule viewer for KD Campus.\n\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + context.getApplicationInfo().packageName;
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            context.startActivity(Intent.createChooser(shareIntent, "Share this app:"));
        } catch(Exception e) {
        }
    }
    /**
     * Same about dialog as the activity's, built with the framework AlertDialog on the given
     * context, so that context must be able to show a dialog, for example an Activity.
     */
    public static void infoDiag(final Context context){
        new AlertDialog.Builder(context)
                .setTitle("About Us")
                .setMessage("This Application is developed by : Example Apps\n")

                .setPositiveButton("Got It", null)
                .setNeutralButton("Show More Apps",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        try{
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=ExampleApps")));
                        }catch (ActivityNotFoundException anfe){
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleApps")));
                        }
                    }
                })

                .create()
                .show();
    }
    /**
     * Returns null for a null bundle. Otherwise it lists each key with its value's string form in
     * keySet order; one key a holding 1 gives "Bundle{ a => 1; }Bundle".
     */
    public static String bundle2string(Bundle bundle) {

        if (bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;

    }

    /**
     * Fixed short toast, shown on the given context.
     */
    public static void showNetworkToast(Context context){
        Toast.makeText(context,"Check your network connection",Toast.LENGTH_SHORT).show();
    }

    public static void errorInWebsite(Context context){
        Toast.makeText(context,"Error in website!",Toast.LENGTH_SHORT).show();
    }
}
