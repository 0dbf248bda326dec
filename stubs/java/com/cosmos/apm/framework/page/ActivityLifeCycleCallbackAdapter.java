/*
 * Stand-in for the maker's page-lifecycle framework (com.cosmos.apm.framework.page), which can't be had:
 * the before/after callbacks of an activity's lifecycle, fed by ActivityLifeCycleHelper.
 */
package com.cosmos.apm.framework.page;

import android.app.Activity;
import android.os.Bundle;

public class ActivityLifeCycleCallbackAdapter {

    public void beforeActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void afterActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void afterActivityStart(Activity activity) {
    }

    public void beforeActivityResume(Activity activity) {
    }

    public void afterActivityResume(Activity activity) {
    }

    public void afterActivityPause(Activity activity) {
    }

    public void afterActivityStop(Activity activity) {
    }

    public void afterActivityDestroy(Activity activity) {
    }
}
