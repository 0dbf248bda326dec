package com.mm.rifle.exception;

import android.util.Log;

import com.mm.rifle.BasicInfo;
import com.mm.rifle.CrashCallback;
import com.mm.rifle.CrashException;
import com.mm.rifle.CrashInfo;
import com.mm.rifle.JavaCrashHandler;
import com.mm.rifle.Logger;
import com.mm.rifle.Rifle;

import java.io.File;

/**
 * Writes a reported exception as a report under crash/exception; it is uploaded with the pending reports
 * at the next start.
 */
public class RifleExceptionHandler implements CrashInfo {

    public final Thread throwThread;
    public final RifleException rifleException;
    public final Throwable throwable;

    /**
     * @param throwThread    thread the exception was thrown on, named in the report
     * @param reportThread   thread that reported it
     * @param rifleException what the app reported
     * @param throwable      whose stack goes to jvm.dmp
     */
    public RifleExceptionHandler(Thread throwThread, Thread reportThread, RifleException rifleException,
        Throwable throwable) {
        this.throwThread = throwThread;
        this.rifleException = rifleException;
        this.throwable = throwable;
    }

    @Override
    public void handleError(String error) {
        Logger.error(error);
    }

    @Override
    public CrashCallback getCrashCallback() {
        return null;
    }

    /**
     * The stack comes from throwable, not from rifleException.
     */
    @Override
    public String getStack() {
        return Log.getStackTraceString(throwable);
    }

    /**
     * Names the thread that threw; the reporting thread is not kept.
     */
    @Override
    public String getThreadName() {
        return throwThread.getName();
    }

    @Override
    public String getThreadId() {
        return String.valueOf(throwThread.getId());
    }

    @Override
    public void dumpStack(File dumpDir) throws CrashException {
        // the facade's own frames are left out
        JavaCrashHandler.dumpJavaStack(dumpDir, throwThread, throwable, Rifle.class.getName() + ".");
    }

    @Override
    public void dumpLogcat(File logcatFile) {
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean shortUpload() {
        // handled on the background thread that would upload it: sent at the next start
        return false;
    }

    /**
     * The reported exception goes into the basic info, while only throwable's stack goes to the
     * dump.
     */
    @Override
    public void onBasicInfoCollect(BasicInfo basicInfo) {
        basicInfo.setExceptionInfo(rifleException);
    }
}
