/*
 * Answers two connectivity questions for the SDK. isNetworkConnected queries the system each time,
 * scanning every network on API 21+ and falling back to the legacy NetworkInfo list on older
 * systems or when the newer method is missing. getNetworkType serves a cached label ("wifi", "2g",
 * "3g", "4g" or "unknown") held in the static networkType. Its first call with a non-null context
 * fills that cache and registers a CONNECTIVITY_ACTION receiver, and each broadcast then rewrites
 * the cache through detectNetworkType.
 */
package com.mm.rifle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.DeadSystemException;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkUtils {

    // 判断当前网络是否连接不能使用保存值来判断
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is reported as not connected, not as an error.
        if (connectivityManager == null) return false;
        // getAllNetworks exists only from Lollipop (API 21), so older systems use the NetworkInfo
        // array path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return isAnyNetworkConnectedLegacy(connectivityManager);
        }

        try {
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks == null) {
                return false;
            }

            for (Network network : networks) {
                NetworkInfo networkInfo = null;
                // A failure for one network skips only that entry, so the scan still checks the
                // rest.
                try {
                    networkInfo = connectivityManager.getNetworkInfo(network);
                } catch (Exception err) {
                }
                if (networkInfo != null &&
                        NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                    return true;
                }
            }
            return false;

        } catch (NoSuchMethodError err) {
            return isAnyNetworkConnectedLegacy(connectivityManager);
        } catch (Throwable err) {
            Logger.printError(err);

            // a dead system service is treated as connected
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // DeadSystemException exists from API 24 (N) on, hence the guard. The exact class
                // is compared, so a subclass of it still returns false.
                if (DeadSystemException.class.equals(err.getClass())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns true on the first entry whose state is CONNECTED. A throwing call or a null array
     * yields false.
     */
    public static boolean isAnyNetworkConnectedLegacy(ConnectivityManager connectivityManager) {
        NetworkInfo[] info;
        try {
            info = connectivityManager.getAllNetworkInfo();
        } catch (Exception e) {
            return false;
        }
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cached label read by getNetworkType. It stays "unknown" until the first call with a non-null
     * context.
     */
    public static String networkType = "unknown";
    public static final AtomicBoolean receiverRegistered = new AtomicBoolean(false);

    public static String getNetworkType(Context context) {
        if (context == null) {
            return "unknown";
        }

        // getAndSet lets exactly one caller do the first detection and register the receiver.
        // Every other caller just returns the cached value.
        boolean registered = receiverRegistered.getAndSet(true);
        if (!registered) {
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Detection runs once, synchronously, before registering, so the first call already
            // returns a real value and not the initial "unknown".
            networkType = detectNetworkType(context);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each connectivity broadcast re-detects and overwrites the shared cache.
                    setNetworkType(currentNetworkType(context));
                }
            }, networkFilter);
        }

        return networkType;
    }

    /**
     * Wi-Fi wins first. Any other active network is classified by its subtype: LTE or IWLAN gives
     * "4g", HSPAP gives "3g", GPRS gives "2g". A subtype not listed, or no active network, gives
     * "unknown".
     */
    public static String detectNetworkType(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = null;
        try {
            // An exception here leaves activeNetInfo null, so the result falls through to
            // "unknown".
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
        }
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }

        if (activeNetInfo != null) {
            switch (activeNetInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                default:
                    return "unknown";
            }
        } else {
            return "unknown";
        }
    }

    /**
     * Returns its argument so a caller can store and use the value in one expression.
     */
    public static String setNetworkType(String s) {
        networkType = s;
        return s;
    }

    public static String currentNetworkType(Context context) {
        return detectNetworkType(context);
    }
}
