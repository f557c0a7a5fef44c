package com.zalvara.hoopla.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalvara.hoopla.utils.Utils;

/**
 * The app's receiver for the push service's broadcasts: a message is shown as a notification, a
 * registration id is sent to the Hoopla servers.
 */
public class HooplaPushReceiver extends BroadcastReceiver {
    private static final String TAG = HooplaPushReceiver.class.getSimpleName();

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        String action = intent.getAction();
        // The manager is a singleton that keeps its context, so it gets the application's.
        HooplaNotificationManager manager = HooplaNotificationManager.getInstance(context.getApplicationContext());

        if (ACTION_RECEIVE.equals(action)) {
            Bundle extras = intent.getExtras();
            // A message without extras shows nothing.
            if (extras != null) {
                manager.showNotification(extras);
            }
        } else if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            // A registration broadcast without an id is only logged, and nothing is sent to the
            // servers.
            if (registrationId != null) {
                manager.registerDeviceInHooplaServers(registrationId);
            } else {
                Utils.Log(TAG, "Registration without registration_id.");
            }
        }
    }
}
