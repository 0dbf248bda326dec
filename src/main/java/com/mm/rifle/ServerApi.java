/*
 * Sends the SDK's HTTP requests: crash zip upload, start report, page records, events, symbol
 * check and symbol upload, plus the config fetch. Most helpers turn a params map into one JSON
 * string sent under the single form key KEY_DATA. request() then checks the network, turns values
 * into strings, attaches RefereeParams, executes the request and logs the server's result code. A
 * static initializer installs a process-wide TLS socket factory when the class loads. request()
 * returns HttpResponse(0, null) instead of null, so callers can call isSuccess directly.
 */
package com.mm.rifle;

import android.text.TextUtils;

import com.mm.rifle.http.HttpClient;
import com.mm.rifle.http.HttpRequest;
import com.mm.rifle.http.HttpRequest.HttpRequestBuilder;
import com.mm.rifle.http.HttpResponse;
import com.mm.rifle.referee.RefereeParams;
import com.mm.rifle.symbols.Symbols;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the crash service and the config service.
 */
public class ServerApi {
    public static final String CODE_START = "https://crash-service.example/uploadCodeStart";
    public static final String UPLOAD_CRASH = "https://crash-service.example/uploadCrash";
    public static final String UPLOAD_PAGE_INFO = "https://crash-service.example/uploadEnterBusinessInfo";
    public static final String LOG_URL = "https://crash-service.example/log";
    public static final String LOG_BATCH_URL = "https://crash-service.example/log/batch";
    public static final String CHECK_SYMBOLS_URL = "https://crash-service.example/symbol/check";
    public static final String UPLOAD_SYMBOLS_URL = "https://crash-service.example/symbol/upload";
    public static final String REFEREE_CONFIG_URL = "https://config-service.example/config";
    /**
     * The form field that carries the JSON payload for most calls; symbol upload sends "appId"
     * instead.
     */
    private static final String KEY_DATA = "requestDataSecret";

    static {
        // Runs once when the class loads and replaces the default SSL socket factory for every
        // HttpsURLConnection in the process. If an exception is thrown it is logged and the
        // default factory is left as it was.
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // null trust managers: the platform's default certificate verification is used
            ctx.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            Logger.printError(e);
        } catch (KeyManagementException e) {
            Logger.printError(e);
        }
    }

    public static HttpResponse uploadCrash(File zipFile) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", GlobalConfig.appId);
        params.put("appVersion", CrashUtils.getVersionInfo(GlobalConfig.context, GlobalConfig.strategy));
        params.put("platform", 1);
        String userId = GlobalConfig.settings.getUserId();
        params.put("userId", userId);
        long t = System.currentTimeMillis();
        // The CRC32 of the zip goes into the JSON params, and the zip itself goes as the multipart
        // part named "file".
        long crc32 = Crc32.crc32OfFile(zipFile);
        params.put("crcCode", crc32);
        Logger.debug("get crc code time: %d", System.currentTimeMillis() - t);
        return postMapWithFile(UPLOAD_CRASH, KEY_DATA, params, "file", zipFile);
    }

    /**
     * Runs on BackgroundExecutor, and the response is ignored. isMainProcess is 1 when the cached
     * process name equals the package name, and versionType is 1 for beta builds.
     */
    public static void reportCodeStart() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("appid", GlobalConfig.appId);
                params.put("appVersion", CrashUtils.getVersionInfo(GlobalConfig.context, GlobalConfig.strategy));
                params.put("platform", 1);
                params.put("deviceId", CrashUtils.getDeviceId(GlobalConfig.context));
                params.put("isMainProcess", GlobalConfig.context.getPackageName().equals(CrashUtils.getCachedProcessName(GlobalConfig.context)) ? 1 : 0);
                params.put("versionType", GlobalConfig.strategy.isBetaVersion() ? 1 : 0);
                postRequest(CODE_START, KEY_DATA, params);
            }
        });
    }

    public static HttpResponse postRequest(String api, String key, Map<String, Object> params) {
        return postData(api, key, params);
    }

    /**
     * A null key or null map returns a response with code 0 without touching the network.
     */
    public static HttpResponse postData(String api, String key, Map<String, Object> params) {
        if (key == null || params == null) {
            Logger.info("failed request server api, due error key or params");
            return new HttpResponse(0, null);
        }
        return postMapWithFile(api, key, params, null, null);
    }

    /**
     * The value is sent as given, not wrapped in a JSON object.
     */
    public static HttpResponse postWithParam(String api, String key, String value) {
        if (key == null || value == null) {
            Logger.info("failed request server api, due error key or params");
            return new HttpResponse(0, null);
        }
        return postKeyValueFile(api, key, value, null, null);
    }

    public static HttpResponse postMapWithFile(String api, String key, Map<String, Object> params, String fileKey, File file) {
        // mapToJson returns null on a JSONException. The request then carries no params, so
        // request() rejects it unless a file is attached.
        String value = mapToJson(params);
        return postKeyValueFile(api, key, value, fileKey, file);
    }

    /**
     * Turns the key and value into a map with one entry; if either is null the map stays null.
     */
    public static HttpResponse postKeyValueFile(String api, String key, String value, String fileKey, File file) {
        Map<String, Object> params = null;
        if (key != null && value != null) {
            params = new HashMap<>();
            params.put(key, value);
        }
        return request(api, params, fileKey, file);
    }

    public static HttpResponse request(String api, Map<String, Object> params, String fileKey, File file) {
        if (!NetworkUtils.isNetworkConnected(GlobalConfig.context)) {
            Logger.info("network is not available");
            return new HttpResponse(0, null);
        }
        // A request must carry at least one param or a file together with its key; otherwise it
        // returns code 0 without sending.
        boolean hasParams = params != null && !params.isEmpty();
        boolean hasFile = fileKey != null && file != null;
        if (!hasParams && !hasFile) {
            Logger.info("failed request server api, due error key or params");
            return new HttpResponse(0, null);
        }
        Map<String, String> stringsParams = null;
        if (hasParams) {
            stringsParams = new HashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values become strings by concatenation, so a null value is sent as the text
                // "null" and numbers as their decimal text.
                stringsParams.put(entry.getKey(), entry.getValue() + "");
            }
        }
        HttpRequest request = new HttpRequestBuilder()
                .url(api)
                .file(file)
                .fileKey(fileKey)
                .referee(new RefereeParams())
                .params(stringsParams)
                .build();
        HttpResponse response = HttpClient.execute(request);
        // Expects a JSON body holding "code" and "message". The code is only logged; the response
        // is returned unchanged whatever it is, so callers such as uploadSymbols parse the body
        // again themselves.
        if (response != null && response.isSuccess() && !TextUtils.isEmpty(response.getBody())) {
            try {
                JSONObject respObj = new JSONObject(response.getBody());
                int code = respObj.getInt("code");
                String message = respObj.getString("message");
                Logger.info("server api request result: %s", message);
                switch (code) {
                    case 10000:
                        Logger.info("server api request success");
                        break;
                    case 10001:
                        Logger.info("server api request failed, for server error");
                        break;
                    case 10002:
                        Logger.info("server api request failed, for params error");
                        break;
                    case 10003:
                        Logger.info("server api request failed, for auth failed");
                        break;
                    case 10005:
                        Logger.info("server api request failed, for upload repetitive");
                        break;
                    default:
                        Logger.info("server api request failed, unknown code: %d", code);
                }
            } catch (JSONException e) {
                Logger.printError(e);
            }
        } else {
            Logger.error("request server error, response: %s", response == null ? "null" : response.toString());
        }
        if (response == null) {
            response = new HttpResponse(0, null);
        }
        return response;
    }

    /**
     * org.json put throws JSONException for NaN or infinite numbers, in which case null is
     * returned for the whole map rather than a partial JSON string.
     */
    public static String mapToJson(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Logger.printError(e);
                return null;
            }
        }
        return jsonObject.toString();
    }

    /**
     * Unlike request(), this does no network check and sends no params. It returns the raw body,
     * or null when the response is missing or not successful.
     */
    public static String fetchConfig() {
        HttpRequest request = new HttpRequestBuilder().url(REFEREE_CONFIG_URL).referee(new RefereeParams()).build();
        HttpResponse response = HttpClient.execute(request);
        if (response == null || !response.isSuccess()) {
            return null;
        }
        return response.getBody();
    }

    /**
     * Runs on the caller's thread; reportPageRecordsAsync moves it onto BackgroundExecutor.
     */
    public static void reportPageRecords(String[] pageNames) {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", GlobalConfig.appId);
        params.put("appVersion", CrashUtils.getVersionInfo(GlobalConfig.context, GlobalConfig.strategy));
        params.put("platform", 1);
        params.put("deviceId", CrashUtils.getDeviceId(GlobalConfig.context));
        JSONArray array = new JSONArray();
        for (String name : pageNames) {
            array.put(name);
        }
        // The array is stored as its string, so inside the outer JSON this field is a string that
        // itself holds a JSON array.
        params.put("completePageNameArray", array.toString());
        postData(UPLOAD_PAGE_INFO, KEY_DATA, params);
        Logger.debug("reportPageRecords, %s", Arrays.toString(pageNames));
    }

    public static void reportPageRecordsAsync(final String[] pageNames) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                reportPageRecords(pageNames);
            }
        });
    }

    public static void reportEvent(JSONObject event) {
        Logger.debug("event: %s", event.toString());
        // The event JSON is sent raw as the KEY_DATA value.
        postWithParam(LOG_URL, KEY_DATA, event.toString());
    }

    /**
     * Returns true whenever the HTTP response succeeds; the server's code field is not checked
     * here.
     */
    public static boolean reportEventBatch(String batch) {
        Logger.debug("event batch: %s", batch);
        HttpResponse resp = postWithParam(LOG_BATCH_URL, KEY_DATA, batch);
        return resp.isSuccess();
    }

    /**
     * Sends the name, uuid and type of each library and returns the entries listed in the
     * response's "data" array. It returns null on HTTP failure or when data is missing, and an
     * empty array when data is empty. JSON errors in the response propagate as JSONException.
     */
    public static Symbols[] checkSymbolsUploaded(Symbols[] originSymbols) throws JSONException, UnsupportedEncodingException {
        final JSONArray array = new JSONArray();
        for (Symbols symbols : originSymbols) {
            JSONObject symbolJson = new JSONObject();
            symbolJson.put("libName", symbols.getSimpleLibName());
            symbolJson.put("uuid", symbols.getUuid());
            symbolJson.put("type", symbols.getType());
            array.put(symbolJson);
        }
        String symbolsStr = array.toString();
        Logger.debug("isSymbolsUploaded params: " + symbolsStr);
        JSONObject jsonObject = new JSONObject();
        // symbols is stored as a string rather than an array, and the whole object is URL-encoded
        // as UTF-8 before being sent.
        jsonObject.put("symbols", symbolsStr);
        jsonObject.put("appId", GlobalConfig.appId);

        HttpResponse response = postWithParam(CHECK_SYMBOLS_URL, KEY_DATA, URLEncoder.encode(jsonObject.toString(), "UTF-8"));

        if (!response.isSuccess()) {
            return null;
        }

        JSONObject respObj = new JSONObject(response.getBody());
        JSONArray dataArray = respObj.optJSONArray("data");
        if (dataArray == null) {
            return null;
        }
        if (dataArray.length() == 0) {
            return new Symbols[0];
        }

        Symbols[] symbolsArray = new Symbols[dataArray.length()];
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject symbolsJson = dataArray.getJSONObject(i);
            symbolsArray[i] = new Symbols();
            symbolsArray[i].setSimpleLibName(symbolsJson.getString("libName"));
            symbolsArray[i].setUuid(symbolsJson.getString("uuid"));
            // Copies the full path and type from the first input entry whose simple name and uuid
            // both match. When nothing matches, those fields stay unset on the returned entry.
            for (Symbols symbols : originSymbols) {
                if (symbolsArray[i].getSimpleLibName().equals(symbols.getSimpleLibName())
                        && symbolsArray[i].getUuid().equals(symbols.getUuid())) {
                    symbolsArray[i].setLibName(symbols.getLibName());
                    symbolsArray[i].setType(symbols.getType());
                    break;
                }
            }
        }
        return symbolsArray;
    }

    /**
     * Returns only the libraries whose upload response carried code 10000. Entries whose path is
     * not a regular file, or whose zip was not produced, are skipped.
     */
    public static Symbols[] uploadSymbols(Symbols[] symbolsArray) {
        List<Symbols> uploadSuccess = new ArrayList<>();
        for (Symbols symbols : symbolsArray) {
            File symbolLib = new File(symbols.getLibName());
            if (symbolLib.isFile()) {
                File zipFile = zipSymbol(symbols);
                if (!zipFile.isFile()) {
                    continue;
                }
                HttpResponse response = postKeyValueFile(UPLOAD_SYMBOLS_URL, "appId", GlobalConfig.appId, "file", zipFile);
                // The temporary zip is deleted right after the request, whatever the result.
                zipFile.delete();

                if (response.isSuccess() && !TextUtils.isEmpty(response.getBody())) {
                    try {
                        JSONObject respObj = new JSONObject(response.getBody());
                        int code = respObj.getInt("code");
                        String msg = respObj.getString("message");
                        if (code == 10000) {
                            uploadSuccess.add(symbols);
                        } else {
                            Logger.debug("uploadSystemSymbols error, code %d, msg: %s", code, msg);
                        }
                    } catch (JSONException e) {
                        Logger.printError(e);
                    }
                }
            }
        }
        return uploadSuccess.toArray(new Symbols[0]);
    }

    public static File zipSymbol(Symbols symbols) {
        File symbolLib = new File(symbols.getLibName());
        File dir = CrashUtils.getCacheDir();
        // The zip name is the MD5 of the library's absolute path, so repeated calls for the same
        // library reuse one cache file, and any old copy is removed first.
        String zipName = CrashUtils.md5(symbolLib.getAbsolutePath()) + ".zip";
        File outputFile = new File(dir, zipName);
        if (outputFile.exists()) {
            outputFile.delete(); // 删除旧的符号文件
        }

        ZipOutputStream output = null;
        try {
            output = new ZipOutputStream(new FileOutputStream(outputFile));
            // The zip entry path is simple name, uuid, simple name; for example "a", "u" give
            // "a/u/a" with '/' as the separator.
            FileZipper.addFileToZip(symbolLib, output, symbols.getSimpleLibName() + File.separator + symbols.getUuid() + File.separator + symbols.getSimpleLibName(), true);
        } catch (Throwable e) {
            Logger.printError(e);
            if (outputFile.exists()) {
                outputFile.delete(); // 删除不完整的文件
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }
        }
        return outputFile;
    }
}
