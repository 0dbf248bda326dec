package com.mm.rifle;

import android.app.Activity;

/**
 * Names the app's pages in place of their class names.
 */
public interface IPageNameProvider {

    /**
     * Returns the name to report for this activity in place of its class name.
     */
    String getPageName(Activity activity);
}
