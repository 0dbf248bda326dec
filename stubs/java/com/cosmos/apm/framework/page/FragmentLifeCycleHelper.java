/*
 * Stand-in for the maker's page-lifecycle framework (com.cosmos.apm.framework.page), which can't be had:
 * feeds FragmentLifecycleCallbacks from android.app.FragmentManager of each activity created.
 */
package com.cosmos.apm.framework.page;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class FragmentLifeCycleHelper {

    public static void registerFragmentLifecycleCallbacks(final FragmentLifecycleCallbacks callbacks) {
        ActivityLifeCycleHelper.registerCallbacks(new ActivityLifeCycleHelper.LifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                activity.getFragmentManager().registerFragmentLifecycleCallbacks(
                    new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                            callbacks.onFragmentCreated(fm, f, savedInstanceState);
                        }

                        @Override
                        public void onFragmentResumed(FragmentManager fm, Fragment f) {
                            callbacks.onFragmentResumed(fm, f);
                        }

                        @Override
                        public void onFragmentPaused(FragmentManager fm, Fragment f) {
                            callbacks.onFragmentPaused(fm, f);
                        }

                        @Override
                        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                            callbacks.onFragmentDestroyed(fm, f);
                        }
                    }, true);
            }
        });
    }
}
