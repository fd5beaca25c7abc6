/*
 * Checks the device's current WebView provider two seconds after this Cordova plugin is
 * initialized. If the provider is the Android System WebView or Chrome with a version code below a
 * fixed threshold, it shows a dialog that cannot be dismissed. The dialog's one button opens the
 * provider's store page and then closes the app's activities. Showing the dialog and clicking the
 * button are both logged to Firebase Analytics as the same event, told apart by the "action"
 * param.
 */
package bini.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.bini.kids.learning.toddlers.educational.R;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class WebViewChecker extends CordovaPlugin {
    private static final String TAG = "WebViewChecker";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Initialize plugin");

        // Posted to the main looper, so the dialog is built on the UI thread, 2000 ms after
        // initialization.
        new Handler(Looper.getMainLooper()).postDelayed(this::getCurrentWebViewPackageInfo, 2000);
    }

    public void getCurrentWebViewPackageInfo() {
        try {
            Context context = this.cordova.getContext();
            PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(context);

            // Null when no WebView provider can be found; the check then does nothing.
            if (packageInfo == null) {
                return;
            }

            String name = packageInfo.packageName;
            String version = packageInfo.versionName;
            // The legacy int versionCode is what the per-package thresholds below are compared
            // against.
            int code = packageInfo.versionCode;

            // Each package has its own threshold; any other provider package never gets the
            // prompt.
            if ((name.equals("com.google.android.webview") && code < 349710065)
                    || (name.equals("com.android.chrome") && code < 349710017)) {

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setMessage(R.string.webview_checker_text)
                        .setTitle(R.string.webview_checker_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.webview_checker_button, (dialog, id) -> {
                            // A market: URI needs an app that can handle it; if none can,
                            // startActivity throws and the error is swallowed below.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                Bundle params = new Bundle();
                                params.putString("action", "click");
                                params.putString("package", name);
                                params.putString("version", version);
                                firebaseAnalytics.logEvent("app_sk_requestWebViewUpdate", params);
                            } catch (Exception ignored) {
                            }

                            try {
                                context.startActivity(intent);
                            } catch (Exception ignored) {
                            }

                            // Closes the app whether or not the store page opened.
                            cordova.getActivity().finishAffinity();
                        });
                dialogBuilder.create().show();

                Bundle params = new Bundle();
                params.putString("action", "show");
                params.putString("package", name);
                params.putString("version", version);
                // Logged after show; an exception here is caught by the outer catch, but the
                // dialog is already on screen.
                firebaseAnalytics.logEvent("app_sk_requestWebViewUpdate", params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
