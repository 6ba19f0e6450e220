/*
 * Robolectric checks of Utils' static helpers, each run against a bare Activity that has no app
 * layout. The tests cover input validation, the Bundle dump format, the share chooser and its
 * inner intent, and the dialogs and toasts the helpers show.
 */
package com.velnevo.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void validatesEmailsAndMobileNumbers() {
        assertTrue(Utils.isValidEmail("someone@example.com"));
        assertFalse(Utils.isValidEmail("someone at example"));
        // The empty string is rejected as an email.
        assertFalse(Utils.isValidEmail(""));
        assertTrue(Utils.isValidMobile("+1 555 123 4567"));
        assertFalse(Utils.isValidMobile("not a number"));
    }

    @Test
    public void listsABundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("a", 1);
        // The format is "Bundle{ key => value; }Bundle", with one entry per key.
        assertEquals("Bundle{ a => 1; }Bundle", Utils.bundle2string(bundle));
        // A null bundle gives null back, not an empty dump.
        assertNull(Utils.bundle2string(null));
    }

    @Test
    public void sharesTheAppWithItsNameAndStoreLink() {
        Utils.shareApp(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.app_name), share.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.velnevo.battery"));
    }

    @Test
    public void showsTheAboutDialogAndToasts() {
        Utils.infoDiag(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Utils.showNetworkToast(activity);
        // showedToast matches any toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast("Check your network connection"));
        Utils.errorInWebsite(activity);
        assertTrue(ShadowToast.showedToast("Error in website!"));
    }
}
