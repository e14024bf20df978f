/*
 * Receives location-update broadcasts and reports the newest location to the notification server
 * with an HTTP GET. The request is sent only when the intent has the expected action, holds a
 * non-empty LocationResult, and an FCM registration id is present. The request runs on a new
 * background thread so the network call stays off the thread that runs onReceive. Network failures
 * are printed and otherwise dropped.
 */
package com.cynovik.guide

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import com.cynovik.guide.managers.FcmManager
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import kotlin.concurrent.thread
import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils

class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        if (intent != null) {
            if (ACTION_PROCESS_UPDATES == intent.action) {
                // extractResult returns null when the intent carries no location result, so those
                // broadcasts are ignored.
                val result = LocationResult.extractResult(intent)
                if (result != null) {
                    val locations = result.locations
                    // A blank registration id means the server could not address the device, so
                    // nothing is sent; the id is read again when the URL is built.
                    if (!locations.isEmpty() && StringUtils.isNotBlank(FcmManager.getRegistrationId(context))) {
                        // thread(true) starts the thread immediately.
                        thread(true) {
                            try {
                                // Only the newest location of the batch (the last, as the batch
                                // runs oldest to newest) is reported, and the response body is
                                // read and then discarded.
                                IOUtils.toString(URL(String.format(
                                        "%s/api/update_device_location?device_type=ANDROID&registration_id=%s&latitude=%s&longitude=%s",
                                        FcmManager.NOTIFICATION_SERVER, FcmManager.getRegistrationId(context), locations.last().latitude, locations.last().longitude)), Charset.defaultCharset())
                            } catch (e: IOException) {
                                // Only IOException is caught here.
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {

        private const val TAG = "LocationUpdatesBroadcastReceiver"

        /**
         * onReceive compares this with intent.action and ignores intents with any other action.
         */
        const val ACTION_PROCESS_UPDATES = "com.cynovik.guide.action.PROCESS_LOCATION_UPDATES"
    }
}
