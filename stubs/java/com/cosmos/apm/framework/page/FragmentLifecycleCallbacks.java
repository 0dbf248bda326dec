/*
 * Stand-in for the maker's page-lifecycle framework (com.cosmos.apm.framework.page), which can't be had:
 * a fragment's lifecycle callbacks, fed by FragmentLifeCycleHelper.
 */
package com.cosmos.apm.framework.page;

import android.os.Bundle;

public class FragmentLifecycleCallbacks {

    public void onFragmentCreated(Object manager, Object fragment, Bundle savedInstanceState) {
    }

    public void onFragmentResumed(Object manager, Object fragment) {
    }

    public void onFragmentPaused(Object manager, Object fragment) {
    }

    public void onFragmentDestroyed(Object manager, Object fragment) {
    }
}
