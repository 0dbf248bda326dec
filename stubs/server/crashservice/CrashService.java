/*
 * Stand-in for the crash service (https://crash-service.example/...) and the config service
 * (https://config-service.example/config), which can't be had. JDK only, HTTPS on com.sun.net.httpserver.
 * It keeps what it receives under DIR: crash/<crcCode>.zip, symbols/<libName>/<uuid>.zip, and a JSON line a
 * record in <path>.jsonl (uploadCodeStart.jsonl, uploadEnterBusinessInfo.jsonl, log.jsonl, log_batch.jsonl,
 * symbol_check.jsonl).
 * Its key, crash-service.p12 in stubs/server/, is made with the JDK's keytool unless it is there.
 *
 * Run from the project's root: java stubs/server/crashservice/CrashService.java PORT DIR
 */
package crashservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CrashService implements HttpHandler {

    public static final File KEY_STORE = new File("stubs/server/crash-service.p12");
    public static final String PASSWORD = "rifle-stand-in";
    public static final String CONFIG = "{\"idc\":{},\"referee_update_interval\":86400,\"version\":7,"
        + "\"ec\":0,\"em\":\"success\"}";

    public final File dir;
    public final HttpsServer server;

    public CrashService(int port, File dir) throws Exception {
        this.dir = dir;
        dir.mkdirs();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        CrashService service = new CrashService(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("crash service on 127.0.0.1:" + service.getPort() + ", keeping in " + args[1]);
    }

    /** The key, made by keytool unless it is there, for both services' DNS names. */
    public static synchronized KeyStore keyStore() throws Exception {
        if (!KEY_STORE.isFile()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "crash-service", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=crash-service.example",
                "-ext", "SAN=dns:crash-service.example,dns:config-service.example", "-storetype", "PKCS12",
                "-keystore", KEY_STORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    public static SSLContext sslContext() throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            if (path.equals("/config")) {
                answer = CONFIG;
            } else {
                answer = answer(path, parseMultipart(exchange));
            }
        } catch (Exception e) {
            answer = result(10001, String.valueOf(e));
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public synchronized String answer(String path, Map<String, byte[]> fields) throws Exception {
        String data = fields.containsKey("requestDataSecret")
            ? new String(fields.get("requestDataSecret"), StandardCharsets.UTF_8) : null;
        switch (path) {
            case "/uploadCrash": {
                byte[] zip = fields.get("file");
                if (data == null || zip == null || !zipHasBasicJson(zip)) {
                    return result(10002, "params error");
                }
                Matcher crc = Pattern.compile("\"crcCode\":(-?\\d+)").matcher(data);
                if (!crc.find()) {
                    return result(10002, "params error");
                }
                File target = new File(dir, "crash/" + crc.group(1) + ".zip");
                if (target.exists()) {
                    return result(10005, "upload repetitive");
                }
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), zip);
                return result(10000, "success");
            }
            case "/uploadCodeStart":
            case "/uploadEnterBusinessInfo":
            case "/log":
            case "/log/batch": {
                if (data == null) {
                    return result(10002, "params error");
                }
                keep(path, data);
                return result(10000, "success");
            }
            case "/symbol/check": {
                if (data == null) {
                    return result(10002, "params error");
                }
                String asked = URLDecoder.decode(data, "UTF-8").replace("\\\"", "\"");
                keep(path, asked);
                Matcher symbol = Pattern.compile("\"libName\":\"([^\"]+)\",\"uuid\":\"([^\"]+)\"").matcher(asked);
                StringBuilder missing = new StringBuilder();
                while (symbol.find()) {
                    if (!new File(dir, "symbols/" + symbol.group(1) + "/" + symbol.group(2) + ".zip").exists()) {
                        missing.append(missing.length() == 0 ? "" : ",").append("{\"libName\":\"")
                            .append(symbol.group(1)).append("\",\"uuid\":\"").append(symbol.group(2)).append("\"}");
                    }
                }
                return "{\"code\":10000,\"message\":\"success\",\"data\":[" + missing + "]}";
            }
            case "/symbol/upload": {
                byte[] zip = fields.get("file");
                String[] entry = zip == null ? null : firstEntry(zip).split("/");
                if (!fields.containsKey("appId") || entry == null || entry.length < 2) {
                    return result(10002, "params error");
                }
                File target = new File(dir, "symbols/" + entry[0] + "/" + entry[1] + ".zip");
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), zip);
                return result(10000, "success");
            }
            default:
                return null;
        }
    }

    /** Appends a record to the path's file: a JSON line a record. */
    public void keep(String path, String record) throws IOException {
        File records = new File(dir, path.substring(1).replace('/', '_') + ".jsonl");
        Files.write(records.toPath(), (record.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public static String result(int code, String message) {
        return "{\"code\":" + code + ",\"message\":\"" + message.replace("\"", "'") + "\"}";
    }

    public static boolean zipHasBasicJson(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.getName().endsWith("basic.json")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String firstEntry(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            return entry == null ? "" : entry.getName();
        }
    }

    /** The fields of a multipart/form-data body, by name. */
    public static Map<String, byte[]> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buffer);
        }
        if (type == null || !type.contains("boundary=")) {
            return fields;
        }
        byte[] body = buffer.toByteArray();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] value = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                fields.put(name.group(1), value);
            }
            start = next;
        }
        return fields;
    }

    public static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
