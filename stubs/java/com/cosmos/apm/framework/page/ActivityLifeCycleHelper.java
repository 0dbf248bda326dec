/*
 * Stand-in for the maker's page-lifecycle framework (com.cosmos.apm.framework.page), which can't be had:
 * feeds an adapter from the pre/post ActivityLifecycleCallbacks of the running Application.
 */
package com.cosmos.apm.framework.page;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifeCycleHelper {

    public static void registerLifeCycleListener(final ActivityLifeCycleCallbackAdapter adapter) {
        registerCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                adapter.beforeActivityCreate(activity, savedInstanceState);
            }

            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                adapter.afterActivityCreate(activity, savedInstanceState);
            }

            @Override
            public void onActivityPostStarted(Activity activity) {
                adapter.afterActivityStart(activity);
            }

            @Override
            public void onActivityPreResumed(Activity activity) {
                adapter.beforeActivityResume(activity);
            }

            @Override
            public void onActivityPostResumed(Activity activity) {
                adapter.afterActivityResume(activity);
            }

            @Override
            public void onActivityPostPaused(Activity activity) {
                adapter.afterActivityPause(activity);
            }

            @Override
            public void onActivityPostStopped(Activity activity) {
                adapter.afterActivityStop(activity);
            }

            @Override
            public void onActivityPostDestroyed(Activity activity) {
                adapter.afterActivityDestroy(activity);
            }
        });
    }

    static void registerCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        ActivityThread.currentApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * ActivityLifecycleCallbacks with empty bodies, to override the ones needed.
     */
    static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
