package com.mm.rifle;

/**
 * Describes a native crash reported through NativeCrashCallback.
 */
public class NativeCrashDescriptor {

    /**
     * crash stack path
     */
    public String dumpFilePath;
    /**
     * crash stack thread
     */
    public String threadName;
    /**
     * crash stack thread id
     */
    public int threadId;
    /**
     * whether the crash stack was generated
     */
    public boolean succeeded;

    public boolean jvmThread = true;

    public String abortMessage;

    /**
     * get crash stack path
     * @return stack file path
     */
    public String getDumpFilePath() {
        return dumpFilePath;
    }

    /**
     * get crash stack thread
     * @return crash thread name
     */
    public String getThreadName() {
        return this.threadName;
    }

    /**
     * get crash stack thread id
     * @return crash thread id
     */
    public int getThreadId() {
        return threadId;
    }

    /**
     * whether the crash stack was generated
     * @return boolean
     */
    public boolean isSucceeded() {
        return succeeded;
    }

    public boolean isJvmThread() {
        return jvmThread;
    }

    public String getAbortMessage() {
        return abortMessage;
    }

    @Override
    public String toString() {
        return "NativeCrashDescriptor{" + "dumpFilePath='" + dumpFilePath + '\'' + ", threadName='" + threadName + '\''
            + ", threadId=" + threadId + ", succeeded=" + succeeded
            + ", isJvmThread=" + jvmThread + ", abortMessage=" + abortMessage + '}';
    }
}
