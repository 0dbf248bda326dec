/*
 * Checks that Rifle's log lines go to the logger given to setLogger, each arriving as a tag and a
 * message.
 */
package com.mm.rifle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.mm.rifle.RifleTestSupport.app;
import static com.mm.rifle.RifleTestSupport.drainBackground;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void debugOutputReachesAppLogger() throws Exception {
        RifleTestSupport.pointServicesAt("127.0.0.1:1");
        // Synchronized because lines arrive from Rifle's background work as well as from the test
        // thread.
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        Rifle.setLogger(new ICrashLog() {
            @Override
            public void d(String tag, String msg) {
                lines.add(tag + " " + msg);
            }

            @Override
            public void i(String tag, String msg) {
                lines.add(tag + " " + msg);
            }

            @Override
            public void w(String tag, String msg) {
                lines.add(tag + " " + msg);
            }

            @Override
            public void e(String tag, String msg) {
                lines.add(tag + " " + msg);
            }

            @Override
            public void printError(String tag, Throwable t) {
                lines.add(tag + " " + t);
            }
        });
        // The logger is set before init, so lines written during start-up are captured;
        // drainBackground waits for the queued uploads that log the rest.
        Rifle.init(app(), "user-1", true, new UserStrategy.Builder().enableNativeCollector(false).build());
        drainBackground();

        assertTrue(lines.toString(), lines.contains("Rifle reportCodeBoot"));
        // The closed port makes the request fail, so the resolver logs the failing host and
        // address.
        assertTrue(lines.toString(), lines.contains("Rifle address failed : crash-service.example 127.0.0.1:1"));
    }
}
