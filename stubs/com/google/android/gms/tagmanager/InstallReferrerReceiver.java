package com.google.android.gms.tagmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google Tag Manager's install referrer receiver, which is not served: it keeps the
 * referrer it is handed in its own preferences and logs it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.i("GTM", "Install referrer: " + referrer);
        context.getSharedPreferences("gtm_install_referrer", Context.MODE_PRIVATE).edit()
                .putString("referrer", referrer)
                .apply();
    }
}
