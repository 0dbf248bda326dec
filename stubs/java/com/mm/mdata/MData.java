/*
 * Stand-in for the maker's device-id library (com.mm.mdata), which can't be had:
 * an id made once and kept in the app's SharedPreferences.
 */
package com.mm.mdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MData {

    public static synchronized String getMmuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mdata", Context.MODE_PRIVATE);
        String mmuid = prefs.getString("mmuid", null);
        if (mmuid == null) {
            mmuid = UUID.randomUUID().toString();
            prefs.edit().putString("mmuid", mmuid).commit();
        }
        return mmuid;
    }
}
