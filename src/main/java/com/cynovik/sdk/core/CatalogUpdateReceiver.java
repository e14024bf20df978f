package com.cynovik.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the daily alarm that CatalogManager sets when auto download is on: checks for a new
 * catalog, whose loading then queues the guide upgrades.
 */
public class CatalogUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LfyMaster.getInstance().getCatalogManager().checkUpdate();
    }
}
