/*
 * Runs one symbol check, only on wifi and only after a native crash has been recorded. It collects
 * local symbol data through the uploader held by the delayed task and asks the server which
 * entries it knows. It records the outcome, uploads the entries in the server's answer, and
 * records what the upload returns. Any Throwable is logged, so nothing escapes run.
 */
package com.mm.rifle.symbols;

import com.mm.rifle.GlobalConfig;
import com.mm.rifle.LocalStorage;
import com.mm.rifle.Logger;
import com.mm.rifle.NetworkUtils;
import com.mm.rifle.ServerApi;

import java.util.Arrays;

public class UploadCheckTask implements Runnable {

    private final DelayedCheckTask delayedTask;

    public UploadCheckTask(DelayedCheckTask delayedTask) {
        this.delayedTask = delayedTask;
    }

    @Override
    public void run() {
        try {
            String networkType = NetworkUtils.getNetworkType(GlobalConfig.context);
            // Compared against the literal "wifi"; a null or other network type ends the check.
            if (!"wifi".equals(networkType)) {
                return;
            }

            if (!LocalStorage.isNativeCrashHappened()) {
                return;
            }

            Symbols[] symbolsArray = delayedTask.uploader.collectLocalSymbols();
            if (symbolsArray == null) {
                Logger.info("symbolsArray: null");
                return;
            }

            Symbols[] checkResult = ServerApi.checkSymbolsUploaded(symbolsArray);
            if (checkResult == null) {
                Logger.info("check system symbols error");
                return;
            } else {
                Logger.info("checkSystemSymbolsIsUpload: result: %s", Arrays.toString(checkResult));
            }

            // Recording happens before the empty check, so an empty server answer marks every
            // collected library as handled.
            delayedTask.uploader.computeNewSymbols(symbolsArray, checkResult);
            if (checkResult.length == 0) {
                return;
            }

            // The server's answer, not the local array, is what gets uploaded. updateLocalRecord
            // ignores a null or empty upload result.
            Symbols[] uploadResultArray = ServerApi.uploadSymbols(checkResult);
            Logger.info("uploaded: %s", Arrays.toString(uploadResultArray));
            delayedTask.uploader.updateLocalRecord(uploadResultArray);
        } catch (Throwable e) {
            Logger.printError(e);
        }
    }
}
