package com.mm.rifle;

import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import crashservice.CrashService;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Points Rifle at the stand-in crash service and reads what a job left behind.
 */
public class RifleTestSupport {

    /** The app, in a process with a pid as on a device (Robolectric's is 0): its main process. */
    public static Application app() {
        // Set on every call, so the pid holds whatever ran before.
        ShadowProcess.setPid(4242);
        return RuntimeEnvironment.getApplication();
    }

    /** Waits until Rifle's background thread has run what was handed to it so far. */
    public static void drainBackground() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Queued behind everything handed over so far; on one background thread, its run means
        // those tasks have finished.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // A 15 s bound, so a stuck task fails the test instead of hanging it.
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    /** Starts the stand-in service in this process and points both hosts at it, as an app would set it. */
    public static CrashService startService(File dir) throws Exception {
        CrashService service = new CrashService(0, dir);
        pointServicesAt("127.0.0.1:" + service.getPort());
        // Must come after the hosts are set: trustService loads ServerApi first so its own default
        // cannot overwrite ours.
        trustService();
        return service;
    }

    /** A folder for the stand-in service, started on demand and stopped after the test. */
    public static class ServiceRule extends TemporaryFolder {

        public CrashService service;

        public CrashService start() throws Exception {
            service = startService(newFolder());
            return service;
        }

        @Override
        protected void after() {
            // start may never have been called.
            if (service != null) {
                service.stop();
            }
            // Stops the service before the folder it writes into is deleted.
            super.after();
        }
    }

    /** The referee cache: the addresses tried for the crash and config services. */
    public static void pointServicesAt(String... addresses) {
        pointAt("crash-service.example", addresses);
        pointAt("config-service.example", addresses);
    }

    public static void pointAt(String host, String... addresses) {
        // commit, not apply: the write finishes before init reads it.
        app().getSharedPreferences("pref_rifle_", Context.MODE_PRIVATE).edit()
            .putString("referee_http_ip_" + host, new JSONArray(Arrays.asList(addresses)).toString()).commit();
    }

    /** Trusts the stand-in's key once ServerApi has set its own default. */
    public static void trustService() throws Exception {
        // Class.forName initializes ServerApi, running its static setup now; a factory set earlier
        // would be overwritten by it.
        Class.forName(ServerApi.class.getName());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(CrashService.keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers and default randomness; only trust changes.
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** What an earlier run left: a report directory, an empty one, a zip in uploading/ and a fresh dump. */
    public static void leaveEarlierReports() throws IOException {
        File base = app().getDir("crash_collector_", Context.MODE_PRIVATE);
        // Layout is crash/TYPE/PROCESS/TIME, with the time to the second as the directory name.
        File report = new File(base, "crash/java/" + app().getPackageName() + "/2026-01-01_10_00_00");
        report.mkdirs();
        Files.write(new File(report, "basic.json").toPath(), "{\"crashType\":1}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(report, "jvm.dmp").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        // A sibling report directory left empty.
        new File(report.getParentFile(), "2026-01-01_11_00_00").mkdirs();
        File uploading = new File(base, "uploading");
        uploading.mkdirs();
        // A zip already waiting, as a run that failed to send leaves it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(uploading, "left.zip")))) {
            zip.putNextEntry(new ZipEntry("crash/basic.json"));
            zip.write("{\"crashType\":2}".getBytes(StandardCharsets.UTF_8));
        }
        // A dump that the next start must count and remove, as PendingUploadTest checks.
        new File(base, "1.dmp").createNewFile();
    }

    /** Reports an exception as the app would, then returns the report's directory once it is written. */
    public static File reportAndWait(Runnable report) throws Exception {
        // Names sort by time, so the new report lands at index before; with one existing report,
        // it is at index 1.
        final int before = reports("exception").size();
        // A second report within the same second would share the earlier one's name.
        if (before > 0) {
            // report directories are named by the second
            Thread.sleep(1100);
        }
        report.run();
        // The directory exists before its files, so jvm.dmp is also awaited.
        waitFor("the report", () -> reports("exception").size() > before
            && new File(reports("exception").get(before), "jvm.dmp").exists());
        return reports("exception").get(before);
    }

    public static JSONObject basicInfo(File report) throws Exception {
        return new JSONObject(read(new File(report, "basic.json")));
    }

    /** The report's logs/ files, in order. */
    public static String logs(File report) throws IOException {
        StringBuilder logs = new StringBuilder();
        for (File log : files(new File(report, "logs"))) {
            logs.append(read(log));
        }
        return logs.toString();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 15 s in all, polled every 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static List<File> files(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing directory, which is treated as empty.
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        // Sorted by name, so time-named reports come oldest first.
        Collections.sort(list);
        return list;
    }

    /** Report directories under crash/TYPE/PROCESS/. */
    public static List<File> reports(String type) {
        List<File> reports = new ArrayList<>();
        for (File process : files(new File(CrashUtils.getCrashDir(), type))) {
            reports.addAll(files(process));
        }
        return reports;
    }

    public static String read(File file) throws IOException {
        // A missing file reads as an empty string.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Entries of a zip by name. */
    public static Map<String, String> unzip(File zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at the end of the current entry; getNextEntry then moves on.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Of duplicate entry names, the last one's text is kept.
                entries.put(entry.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
