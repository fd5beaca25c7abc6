/*
 * Tests the WebView version check that runs when MainActivity starts, by setting the provider
 * package Robolectric reports and then letting two seconds of main-looper time pass. An old
 * Android System WebView or Chrome provider gets a non-cancelable update dialog. Its button logs a
 * click, opens the provider's store page and finishes the activity. A current version or any other
 * provider package gets no dialog. Analytics events are checked through the last line logged under
 * the FirebaseAnalytics tag.
 */
package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import games.bini.kids.learning.toddlers.educational.MainActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewCheckerTest {

    /** Starts the app on the given WebView provider and lets the check's two seconds pass. */
    private static ActivityController<MainActivity> startOn(String packageName, long versionCode) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = packageName;
        provider.versionName = "124.0.6367.54";
        // The version code is what the check compares; the version name is expected in the logged
        // event.
        provider.setLongVersionCode(versionCode);
        ShadowWebView.setCurrentWebViewPackage(provider);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The check runs after a delay, so the looper is advanced by two seconds for the dialog to
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return controller;
    }

    private static String lastAnalyticsEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Only the newest entry is read, so the show event is checked before the click replaces it
        // as last.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void oldWebViewGetsAnUpdateDialogThatLeadsToTheStore() {
        try (ActivityController<MainActivity> controller = startOn("com.google.android.webview", 349710064)) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals("Update needed", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals("Your Android System WebView is out of date. Please update it to keep playing.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            String shown = lastAnalyticsEvent();
            assertTrue(shown, shown.startsWith("Logging event: app_sk_requestWebViewUpdate ")
                    && shown.contains("action=show") && shown.contains("package=com.google.android.webview")
                    && shown.contains("version=124.0.6367.54"));

            // Idling after the click runs the button's handler queued on the main looper.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(lastAnalyticsEvent().contains("action=click"));
            Intent store = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.google.android.webview", store.getDataString());
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void oldChromeProviderGetsTheDialog() {
        try (ActivityController<MainActivity> controller = startOn("com.android.chrome", 349710016)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void currentOrOtherProvidersGetNoDialog() {
        // 349710065 gets no dialog while 349710064 does, so the cut-off sits between them; an
        // unknown provider gets none even at version 1.
        startOn("com.google.android.webview", 349710065).close();
        startOn("com.example.webview", 1).close();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
