/*
 * Returns the app-private preferences shared by registration, position sending and notification
 * numbering.
 */
package com.cyribex.cloud.mueblesalba.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("CTP_PREFS", Context.MODE_PRIVATE);
    }
}
