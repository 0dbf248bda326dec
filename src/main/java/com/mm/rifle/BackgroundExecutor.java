/*
 * Runs tasks on one shared ScheduledThreadPoolExecutor that is created on first use, either at
 * once or after a delay. Both entry points synchronize on the class, so the executor is built only
 * once and then reused. In debug mode each task is wrapped so that a Throwable is first offered to
 * the installed ThrowableFilter.
 */
package com.mm.rifle;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台线程处理
 */
public class BackgroundExecutor {

    /**
     * Null until the first execute or executeWithDelay call creates it.
     */
    public static ScheduledThreadPoolExecutor executor;
    public static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    public static ThrowableFilter exceptionHandler;

    public static void setExceptionHandler(ThrowableFilter exceptionHandler) {
        BackgroundExecutor.exceptionHandler = exceptionHandler;
    }

    public static synchronized void execute(Runnable task) {
        executeWithDelay(task, 0, TimeUnit.NANOSECONDS);
    }

    public static synchronized void executeWithDelay(final Runnable task, final long delay, final TimeUnit unit) {
        if (executor == null) {
            // Core size is one; a rejected task is only logged and never run.
            executor = new ScheduledThreadPoolExecutor(1, new RifleThreadFactory(), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    Logger.error("RifleThreadFactory -> rejectedExecution");
                }
            });

            executor.setMaximumPoolSize(10);
            executor.setKeepAliveTime(30, keepAliveUnit);
        }
        if (GlobalConfig.debugMode) {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        // A handler returning true marks the error as handled: it is printed and
                        // the task ends normally. With no handler, or false, the Throwable is
                        // rethrown and the executor records it in the ScheduledFuture that
                        // schedule returns, which is not kept here.
                        if (getExceptionHandler() != null && getExceptionHandler().handle(t)) {
                            Logger.printError(t);
                        } else {
                            throw t;
                        }
                    }
                }
            }, delay, unit);
        } else {
            executor.schedule(task, delay, unit);
        }
    }

    public static ThrowableFilter getExceptionHandler() {
        return exceptionHandler;
    }

    public static class RifleThreadFactory implements ThreadFactory {
        public final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Numbering starts at 1, giving names Rifle-1, Rifle-2, and so on.
            String threadName = "Rifle-" + threadCounter.getAndIncrement();
            return new Thread(r, threadName);
        }
    }

    /**
     * Returns true when the Throwable has been dealt with and should not propagate.
     */
    public interface ThrowableFilter {
        boolean handle(Throwable t);
    }
}
