/*
 * Describes one crash for the crash-handling code: stack and thread details, callbacks, dump and
 * logcat writing, a type code and upload mode.
 */
package com.mm.rifle;

import java.io.File;

public interface CrashInfo {

    void handleError(String error);

    CrashCallback getCrashCallback();

    String getStack();

    String getThreadName();

    String getThreadId();

    void dumpStack(File dumpDir) throws CrashException;

    void dumpLogcat(File logcatFile);

    int getType();

    boolean shortUpload();

    void onBasicInfoCollect(BasicInfo basicInfo);
}
