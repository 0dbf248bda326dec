/*
 * When run, passes a new UploadCheckTask built from this task to BackgroundExecutor.execute
 * instead of doing the check itself.
 */
package com.mm.rifle.symbols;

import com.mm.rifle.BackgroundExecutor;

public class DelayedCheckTask implements Runnable {

    public final SystemSymbolsUploader uploader;

    public DelayedCheckTask(SystemSymbolsUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        BackgroundExecutor.execute(new UploadCheckTask(this));
    }
}
