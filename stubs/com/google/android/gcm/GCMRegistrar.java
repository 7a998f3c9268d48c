/*
 * Stand-in for Google's GCM client library together with the phone's push service, which no registry here
 * serves and which does not run here. It answers a registration request at once with a fresh registration id,
 * and an unregistration with its result, through the intents a push service sends to the app.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        // The sender ids are ignored, so an empty list still registers; the real library throws
        // IllegalArgumentException for none.
        answer(context, "registration_id", UUID.randomUUID().toString());
    }

    public static void unregister(Context context) {
        answer(context, "unregistered", context.getPackageName());
    }

    private static void answer(Context context, String extra, String value) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(extra, value);
        context.sendBroadcast(intent);
    }
}
