/*
 * Checks that init with the Java collector off leaves the app's default uncaught exception handler
 * installed as it was.
 */
package com.mm.rifle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mm.rifle.RifleTestSupport.app;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class JavaCollectorOffTest {

    @Test
    public void appHandlerStaysInPlace() throws Exception {
        // Services point at a closed port, so nothing is uploaded.
        RifleTestSupport.pointServicesAt("127.0.0.1:1");
        Thread.UncaughtExceptionHandler appHandler = (thread, throwable) -> { };
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        Rifle.init(app(), "user-1", false,
            new UserStrategy.Builder().enableJavaCollector(false).enableNativeCollector(false).build());

        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
