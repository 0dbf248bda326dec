/*
 * Keeps, for each host name, an ordered list of addresses whose head is the current choice.
 * Callers resolve a host, move an address that worked to the front, and move one that failed to
 * the back. Lists are loaded from local storage on first use and replaced by server configuration
 * whenever the refresh interval has passed since the last fetch. The fetch runs on a background
 * thread, at most one at a time, and falls back to a built-in configuration when the server
 * returns nothing. The public methods and the fetch's update all hold the instance lock while they
 * touch the lists.
 */
package com.mm.rifle.referee;

import android.text.TextUtils;

import com.mm.rifle.BackgroundExecutor;
import com.mm.rifle.GlobalConfig;
import com.mm.rifle.LocalStorage;
import com.mm.rifle.Logger;
import com.mm.rifle.NetworkUtils;
import com.mm.rifle.ServerApi;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefereeHostResolver {

    /**
     * Wall-clock time of the last applied configuration. It is persisted so the refresh schedule
     * survives restarts.
     */
    private long lastFetchTime; // unit: millisecond

    /**
     * Defaults to one day (86400 × 1000 ms) until a fetched configuration supplies a value in
     * seconds.
     */
    private long updateInterval;  // unit: millisecond

    private static final Map<String, LinkedList<String>> hostCache = new ConcurrentHashMap<>();

    /**
     * Ensures that only one fetch runs at a time. It is reset in the worker's finally block.
     */
    private AtomicBoolean fetching = new AtomicBoolean(false);

    private RefereeHostResolver() {
        lastFetchTime = LocalStorage.getLastUpdateTime();
        updateInterval = LocalStorage.getRefereeUpdateInterval(86400L * 1000);
        // The first use of the singleton already starts a fetch if the stored time is older than
        // the interval.
        refreshIfExpired();
    }

    public static RefereeHostResolver getInstance() {
        return RefereeHostResolverHolder.getInstance();
    }

    private static class RefereeHostResolverHolder {
        private static RefereeHostResolver instance = new RefereeHostResolver();
        public static RefereeHostResolver getInstance() {
            return instance;
        }
    }

    public synchronized String resolveHost(String host) {
        // A host's list is seeded from storage only on its first request. Later calls use the
        // cached list, which changes only through promotion, demotion or a fetch.
        if (!hostCache.containsKey(host)) {
            hostCache.put(host, new LinkedList<>(LocalStorage.getRefereeHttpIps(host)));
        }
        LinkedList<String> ips = hostCache.get(host);
        if (ips == null) {
            return null;
        }

        Logger.debug("get host: %s in %s", ips.peekFirst(), Arrays.toString(ips.toArray()));

        // Returns the head of the list, or null when the list is empty.
        return ips.peekFirst();
    }

    /**
     * For the list [h, a, b], promoting b gives [b, h, a] and promoting an unknown c gives [c, h,
     * a, b]. An address already at index 0 leaves the list unchanged. A host with no cached list
     * is ignored.
     */
    public synchronized void promoteHost(String host, String ip) {
        refreshIfExpired();

        LinkedList<String> ips = hostCache.get(host);
        if (ips == null) {
            return;
        }

        int index = ips.indexOf(ip);
        if (index > 0) {
            ips.remove(index);
            ips.addFirst(ip);
        } else if (index < 0) {
            ips.addFirst(ip);
        }
    }

    public synchronized void reportHostFailure(String host, String ip) {
        // Failures while offline are ignored, so addresses are not demoted because the whole
        // device lost its connection.
        if (!NetworkUtils.isNetworkConnected(GlobalConfig.context)) {
            return;
        }
        Logger.warn("Rifle", "address failed : %s %s", host, ip);

        refreshIfExpired();
        LinkedList<String> ips = hostCache.get(host);
        // Relies on a list having been cached for the host, as resolveHost does.
        int index = ips.indexOf(ip);
        if (index < 0) {
            return;
        }
        // For the list [a, b, c], a failure of a gives [b, c, a]. A failure of the last entry, or
        // of an address not in the list, changes nothing.
        if (index != ips.size() - 1) {
            ips.remove(index);
            ips.addLast(ip);
        }
    }

    private void refreshIfExpired() {
        long nowTime = System.currentTimeMillis();
        // The check is strict. With the default interval, a fetch starts once more than 86,400,000
        // ms have passed since lastFetchTime.
        if (nowTime - lastFetchTime > updateInterval) {
            fetchConfig();
        }
    }

    private void fetchConfig() {
        // getAndSet returns the old value, so a true result means another fetch is running and
        // this call backs off.
        if (fetching.getAndSet(true)) {
            return;
        }
        Logger.debug("referee fetch config--->");
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = ServerApi.fetchConfig();
                    // An empty server response is replaced by built-in configuration, so the lists
                    // are still rebuilt and the fetch counts as done until the next interval.
                    if (TextUtils.isEmpty(json)) {
                        Logger.info("referee request failed, use default config");
                        json = "{\n" +
                                "    \"idc\":{\n" +
                                "        \"cosmos-compass-api.immomo.com\":[\n" +
                                "            {\n" +
                                "                \"host\":\"203.0.113.222\"\n" +
                                "            }\n" +
                                "        ]\n" +
                                "    },\n" +
                                "    \"referee.immomo.com\":[\n" +
                                "        \"203.0.113.197\"\n" +
                                "    ],\n" +
                                "    \"ec\":0,\n" +
                                "    \"em\":\"success\",\n" +
                                "    \"referee_update_interval\":86400,\n" +
                                "    \"version\":161,\n" +
                                "    \"idc_fails\":1,\n" +
                                "    \"referee_fails\":1\n" +
                                "}";
                    }
                    synchronized (RefereeHostResolver.this){
                        if (TextUtils.isEmpty(json)) {
                            return;
                        }
                        // The fetch time is saved before parsing, so a malformed configuration
                        // still delays the next attempt by a full interval.
                        lastFetchTime = System.currentTimeMillis();
                        LocalStorage.setLastUpdateTime(lastFetchTime);

                        JSONObject root = new JSONObject(json);
                        int version = root.optInt("version", 0);
                        LocalStorage.setRefereeVersion(version);

                        // The value is given in seconds and stored in ms; for example, 86400
                        // becomes 86,400,000.
                        long updateInterval = root.optLong("referee_update_interval", 86400L);
                        RefereeHostResolver.this.updateInterval = updateInterval * 1000;
                        LocalStorage.setRefereeUpdateInterval(RefereeHostResolver.this.updateInterval);

                        // getJSONObject throws when "idc" is missing. That stops the update after
                        // the version and interval are saved but before any list is replaced; the
                        // catch block logs it.
                        JSONObject idc = root.getJSONObject("idc");
                        JSONArray refereeArr = root.optJSONArray("referee.immomo.com");
                        if (refereeArr != null) {
                            String host = "referee.immomo.com";
                            // The list starts with the host name itself, followed by the fetched
                            // addresses, so resolveHost returns the name until promotions or
                            // failures reorder the list.
                            LinkedList<String> ipList = new LinkedList<>();
                            ipList.addFirst(host);
                            for (int i = 0; i < refereeArr.length(); ++i) {
                                String item = refereeArr.getString(i);
                                if (!TextUtils.isEmpty(item)) {
                                    Logger.debug("download ip : %s -> %s", host, item);
                                    ipList.add(item);
                                }
                            }

                            // only referee ips
                            hostCache.put(host, ipList);
                            LocalStorage.saveRefereeHttpIps(host, ipList);
                        }

                        JSONArray idcArr = idc.optJSONArray("cosmos-compass-api.immomo.com");
                        if (idcArr != null) {
                            String host = "cosmos-compass-api.immomo.com";
                            hostCache.remove(host);
                            LinkedList<String> ipList = new LinkedList<>();
                            ipList.addFirst(host);
                            for (int i = 0; i < idcArr.length(); ++i) {
                                // An entry that is not a JSON object throws here and abandons the
                                // rest of the update.
                                JSONObject item = idcArr.getJSONObject(i);
                                if (item != null) {
                                    String ip = item.optString("host");
                                    if (!TextUtils.isEmpty(ip)) {
                                        Logger.debug("download ip : %s -> %s", host, ip);
                                        ipList.add(ip);
                                    }
                                }
                            }

                            hostCache.put(host, ipList); // only idc ips
                            LocalStorage.saveRefereeHttpIps(host, ipList);
                        }

                    }
                } catch (Exception e) {
                    // Any failure is only logged. The finally block clears the flag so the next
                    // expiry check can fetch again.
                    Logger.printError(e);
                } finally {
                    fetching.set(false);
                }
            }
        });
    }

}
