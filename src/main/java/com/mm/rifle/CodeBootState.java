/*
 * Gates a one-time start report behind a switch that the host sets: turning the switch on calls
 * reportCodeBoot, which sends ServerApi.reportCodeStart unless codeBooted is already true.
 */
package com.mm.rifle;

import android.content.Context;

public class CodeBootState {

    public static boolean enabled = false;
    public static boolean codeBooted = false;

    /**
     * 由宿主调用开启是否可以上报
     */
    public static void setEnabled(boolean allowed) {
        // Repeating the current value does nothing, so enabling twice does not re-trigger the
        // report.
        if (allowed == enabled) {
            return;
        }
        enabled = allowed;
        if (allowed) {
            reportCodeBoot();
        }
    }

    public static void reportCodeBoot() {
        if (!enabled) {
            return;
        }
        if (codeBooted) {
            // 只上报一次
            return;
        }
        Logger.info("reportCodeBoot");
        ServerApi.reportCodeStart();
        // The flag is set only after reportCodeStart returns, so if that call throws, a later call
        // tries again.
        codeBooted = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getImei(Context context) {
        Logger.info("read default imei");
        return "rifle_default_address";
    }
}
