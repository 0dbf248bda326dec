/*
 * Collects the stack traces of all threads on a helper thread and waits at most 500 ms for it,
 * returning null if the result is not ready by then.
 */
package com.mm.rifle;

import java.util.Map;

/**
 * 线程栈获取
 */
public class ThreadStackHelper {

    @SuppressWarnings("unchecked")
    public static Map<Thread, StackTraceElement[]> getAllThreadStacks() {
        final Object[] stacks = new Object[1];
        long start = System.currentTimeMillis();
        final String stackLocker = "stackLocker";
        // The caller holds the lock before starting the helper, so the helper's notify can only
        // run once wait has released it, and the wakeup cannot be lost.
        synchronized (stackLocker) {
            Thread getter = new Thread(new Runnable() {
                @Override
                public void run() {
                    stacks[0] = Thread.getAllStackTraces();
                    synchronized (stackLocker) {
                        stackLocker.notify();
                    }
                }
            });
            getter.start();
            try {
                stackLocker.wait(500);
            } catch (Throwable t) {
                Logger.printError(t);
            } finally {
                try {
                    getter.interrupt();
                } catch (Throwable t) {
                    Logger.printError(t);
                }
                Logger.info("ThreadStackHelper: get all stacks cost time: %dms", System.currentTimeMillis() - start);
            }
        }

        return (Map<Thread, StackTraceElement[]>) (stacks[0]);
    }
}
