/*
 * Tracks which activity or fragment the app is showing by hooking activity and fragment lifecycle
 * callbacks in the constructor of a lazily created singleton. Activity create and resume set
 * currentPage, and destroying that same activity clears it. Activity and fragment creations add
 * names to pageNames until drainPageNames empties it. A count of started activities fires
 * ForegroundListener callbacks when it moves between 0 and 1. When the strategy asks for it, each
 * lifecycle step is also logged through RifleLog.
 */
package com.mm.rifle;

import android.app.Activity;
import android.os.Bundle;

import com.cosmos.apm.framework.page.ActivityLifeCycleCallbackAdapter;
import com.cosmos.apm.framework.page.ActivityLifeCycleHelper;
import com.cosmos.apm.framework.page.FragmentLifeCycleHelper;
import com.cosmos.apm.framework.page.FragmentLifecycleCallbacks;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides information of the currently opened activity
 */

public class PageTracker {
    /**
     * Visited page names. The HashSet collapses repeat visits into one entry, and drainPageNames
     * clears it.
     */
    public Set<String> pageNames = new HashSet<String>();

    /**
     * Holds the activity hashCode with its page name. The hash lets a destroy event clear the pair
     * only when it belongs to the activity that set it.
     */
    public MutablePair<Integer, String> currentPage = new MutablePair<>();
    /**
     * Stays null until addListener creates it, hence the null checks before each notification.
     */
    public Set<ForegroundListener> listeners;
    /**
     * Read once in the constructor, so later changes to GlobalConfig.strategy do not switch
     * history logging on or off.
     */
    public boolean recordPageHistory;

    public static class InstanceHolder {
        /**
         * Class initialization of the holder runs this once, on the first getInstance call, which
         * also registers the lifecycle callbacks.
         */
        public static final PageTracker INSTANCE = new PageTracker();
    }

    public static PageTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public PageTracker() {
        recordPageHistory = GlobalConfig.strategy != null && GlobalConfig.strategy.isRecordPageHistory();

        ActivityLifeCycleHelper.registerLifeCycleListener(new ActivityLifeCycleCallbackAdapter() {

            // Number of started activities minus stopped ones. Example: A starts (1,
            // onForeground), B starts (2), A stops (1), B stops (0, onBackground).
            int activityCount = 0;

            @Override
            public void beforeActivityCreate(Activity activity, Bundle savedInstanceState) {
                super.beforeActivityCreate(activity, savedInstanceState);
                String activityName = CrashUtils.getPageName(activity, false);
                // Set before onCreate runs, so code inside the activity's creation already sees it
                // as the current page.
                currentPage.set(activity.hashCode(), activityName);
                try {
                    pageNames.add(activityName);
                } catch (Throwable ex) {
                    Logger.printError(ex);
                }
            }

            @Override
            public void afterActivityCreate(Activity activity, Bundle savedInstanceState) {
                super.afterActivityCreate(activity, savedInstanceState);

                if (recordPageHistory) {
                    String activityName = CrashUtils.getPageName(activity, false);
                    RifleLog.i("Rifle", "%s(%d)  Created", activityName, activity.hashCode());
                }
            }

            @Override
            public void afterActivityStart(Activity activity) {
                super.afterActivityStart(activity);
                activityCount++;
                // Only the move from 0 to 1 counts as entering the foreground, so switching
                // between activities does not fire the listeners.
                if (activityCount == 1) {
                    if (recordPageHistory) {
                        RifleLog.i("Rifle", "AppEnter");
                    }
                    if (listeners != null) {
                        for (ForegroundListener listener : listeners) {
                            listener.onForeground();
                        }
                    }
                }
            }

            @Override
            public void afterActivityStop(Activity activity) {
                super.afterActivityStop(activity);
                activityCount--;
                // Only reaching 0 counts as going to the background. A stop that leaves another
                // activity started changes nothing.
                if (activityCount == 0) {
                    if (recordPageHistory) {
                        RifleLog.i("Rifle", "AppExit");
                    }
                    if (listeners != null) {
                        for (ForegroundListener listener : listeners) {
                            listener.onBackground();
                        }
                    }
                }
            }

            @Override
            public void afterActivityPause(Activity activity) {
                super.afterActivityPause(activity);

                if (recordPageHistory) {
                    String activityName = CrashUtils.getPageName(activity, false);
                    RifleLog.i("Rifle", "%s(%d)  Paused", activityName, activity.hashCode());
                }
            }

            @Override
            public void afterActivityDestroy(Activity activity) {
                super.afterActivityDestroy(activity);

                // Without the hash check, destroying an older activity after a newer one resumed
                // would wipe the newer page.
                if (currentPage.first != null && currentPage.first == activity.hashCode()) {
                    currentPage.clear();
                }

                if (recordPageHistory) {
                    String activityName = CrashUtils.getPageName(activity, false);
                    RifleLog.i("Rifle", "%s(%d)  Destroyed", activityName, activity.hashCode());
                }
            }

            @Override
            public void afterActivityResume(Activity activity) {
                super.afterActivityResume(activity);

                if (recordPageHistory) {
                    String activityName = CrashUtils.getPageName(activity, false);

                    RifleLog.i("Rifle", "%s(%d)  Resumed", activityName, activity.hashCode());
                }
            }


            @Override
            public void beforeActivityResume(Activity activity) {
                super.beforeActivityResume(activity);
                String activityName = CrashUtils.getPageName(activity, false);
                // Returning to an earlier activity makes it current again, even though it was not
                // re-created.
                currentPage.set(activity.hashCode(), activityName);
            }



        });

        FragmentLifeCycleHelper.registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks() {

            @Override
            public void onFragmentCreated(Object manager, Object fragment, Bundle savedInstanceState) {
                super.onFragmentCreated(manager, fragment, savedInstanceState);

                if (fragment == null) {
                    return;
                }
                // Fragments are recorded by full class name, while activities go through
                // CrashUtils.getPageName.
                final String fragmentName = fragment.getClass().getName();
                try {
                    pageNames.add(fragmentName);
                } catch (Throwable ex) {
                    Logger.printError(ex);
                }

                // isTrackable filters only the log line, so ReportFragment names are still added
                // to pageNames above.
                if (recordPageHistory && isTrackable(fragmentName)) {
                    RifleLog.i("Rifle", "%s(%d)  Created", fragmentName, fragment.hashCode());
                }
            }

            @Override
            public void onFragmentResumed(Object manager, Object fragment) {
                super.onFragmentResumed(manager, fragment);

                if (recordPageHistory) {
                    if (fragment == null) {
                        return;
                    }
                    final String fragmentName = fragment.getClass().getName();
                    if (isTrackable(fragmentName)) {
                        RifleLog.i("Rifle", "%s(%d)  Resumed", fragmentName, fragment.hashCode());
                    }
                }

            }

            @Override
            public void onFragmentPaused(Object manager, Object fragment) {
                super.onFragmentPaused(manager, fragment);

                if (recordPageHistory) {
                    if (fragment == null) {
                        return;
                    }
                    final String fragmentName = fragment.getClass().getName();
                    if (isTrackable(fragmentName)) {
                        RifleLog.i("Rifle", "%s(%d)  Paused", fragmentName, fragment.hashCode());
                    }
                }
            }

            @Override
            public void onFragmentDestroyed(Object manager, Object fragment) {
                super.onFragmentDestroyed(manager, fragment);

                if (recordPageHistory) {
                    if (fragment == null) {
                        return;
                    }
                    final String fragmentName = fragment.getClass().getName();
                    if (isTrackable(fragmentName)) {
                        RifleLog.i("Rifle", "%s(%d)  Destroyed", fragmentName, fragment.hashCode());
                    }
                }
            }

            public final boolean isTrackable(String name) {
                // Plain substring test, so any class name that contains this text is excluded from
                // logging.
                return !name.contains("androidx.lifecycle.ReportFragment");
            }
        });
    }

    /**
     * 获取当前页面名称
     *
     * @return fragment/activity
     */
    public String getCurrentPageName() {
        // Returns the name from the last activity create or resume. Fragments never change it.
        return currentPage.second;
    }


    /**
     * 获取所访问过的fragment/activity 并清空
     *
     * @return fragment/activity 数组
     */
    public String[] drainPageNames() {
        String[] result = null;
        try {
            // Takes a snapshot first, then empties the set, so each name is returned by only one
            // drain.
            result = pageNames.toArray(new String[0]);
            pageNames.clear();
        } catch (Throwable ex) {
            Logger.printError(ex);
        }
        // Stays null if the copy threw, so callers must handle a null array.
        return result;
    }

    public void addListener(ForegroundListener listener) {
        // Null listeners are ignored. Because the listeners are kept in a set, adding the same one
        // twice registers it once.
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(listener);
    }

    /**
     * Callbacks for the started-activity count: onForeground when it rises from 0 to 1,
     * onBackground when it falls to 0.
     */
    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

}
