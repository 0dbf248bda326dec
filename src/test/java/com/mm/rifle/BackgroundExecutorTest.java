/*
 * Checks that executeWithDelay runs a task no sooner than its delay.
 */
package com.mm.rifle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundExecutorTest {

    @Test
    public void delayedTaskRunsAfterItsDelay() throws Exception {
        final long start = System.nanoTime();
        final AtomicLong ranAfter = new AtomicLong();
        final CountDownLatch ran = new CountDownLatch(1);
        BackgroundExecutor.executeWithDelay(() -> {
            ranAfter.set(System.nanoTime() - start);
            ran.countDown();
        }, 500, TimeUnit.MILLISECONDS);
        // Waits up to 5 s for the task to run. Elapsed time is taken with nanoTime from before
        // scheduling, so 500 ms is a lower bound on it.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(ranAfter.get() >= TimeUnit.MILLISECONDS.toNanos(500));
    }
}
