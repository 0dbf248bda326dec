package com.mm.rifle;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs an upload on the background executor and blocks the caller until it
 * finishes or the timeout expires.
 */
public class FastUploader {

    /**
     * Wait limit in milliseconds.
     */
    public long timeout;
    /**
     * Guarded by the lock on the "FastUploader" literal. String literals are interned, so all
     * instances share that one monitor.
     */
    public boolean waiting;
    public AtomicBoolean result;

    public FastUploader(long timeout) {
        // Only the constructor sets this to true. Once a task has finished, later calls on the
        // same instance return without waiting.
        this.waiting = true;
        this.result = new AtomicBoolean(false);
        this.timeout = timeout;
    }

    public FastUploader() {
        // Default wait of 2000 ms.
        this(2000L);
    }

    /**
     * Uploads a crash directory in a background thread and waits for completion.
     *
     * @param crashDir   directory containing crash logs
     * @param retryCount number of upload retries
     * @param useTimeout if true, waits at most the timeout; otherwise blocks indefinitely
     * @return true if the upload succeeded within the wait period
     */
    public boolean uploadAndWait(final File crashDir, final int retryCount, boolean useTimeout) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean uploadResult = CrashUploader.uploadCrashDir(crashDir, retryCount);
                result.set(uploadResult);
                synchronized ("FastUploader") {
                    waiting = false;
                    "FastUploader".notifyAll();
                }
            }
        });

        synchronized ("FastUploader") {
            // Checking under the lock covers a task that finished before the caller got here.
            // Waiting then would miss its notify.
            if (waiting) {
                // On timeout this returns the current result, false if the upload has not
                // finished. The upload keeps running.
                if (useTimeout) {
                    try {
                        "FastUploader".wait(timeout);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early. The result is returned as it stands.
                        Logger.printError(e);
                    }
                } else {
                    try {
                        "FastUploader".wait();
                    } catch (InterruptedException e) {
                        Logger.printError(e);
                    }
                }
            }
            return result.get();
        }
    }

    /**
     * Reports the page names held by PageTracker in a background thread and
     * waits at most the timeout for it to finish.
     */
    public void uploadStoredRecords() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Everything is caught so that the notify below is always reached and the caller
                // is released.
                try {
                    String[] pageNames = PageTracker.getInstance().drainPageNames();
                    if (pageNames != null && pageNames.length > 0) {
                        ServerApi.reportPageRecords(pageNames);
                    }
                } catch (Throwable throwable) {
                    Logger.printError(throwable);
                }
                synchronized ("FastUploader") {
                    waiting = false;
                    "FastUploader".notifyAll();
                }
            }
        });

        synchronized ("FastUploader") {
            if (waiting) {
                try {
                    "FastUploader".wait(timeout);
                } catch (InterruptedException e) {
                    Logger.printError(e);
                }
            }
        }
    }

}
