/*
 * Sends one HTTP request on HttpURLConnection and returns its status and body as an HttpResponse;
 * an IOException yields code 0 with a null body. When the request carries a referee, execute
 * connects to an address from RefereeHostResolver in place of the URL's host, keeps the original
 * authority in the Host header and checks HTTPS certificates against the original host through
 * OriginalHostVerifier. Getting any response promotes that address in the resolver, and an
 * IOException reports it as failed. Multipart requests are written as a POST by writeMultipart
 * before the response code is read, and readAll reads the response fully as UTF-8.
 */
package com.mm.rifle.http;

import android.text.TextUtils;

import com.mm.rifle.CrashUtils;
import com.mm.rifle.Logger;
import com.mm.rifle.referee.RefereeHostResolver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Sends {@link HttpRequest}s on HttpURLConnection; with a RefereeParams the host is resolved through
 * {@link RefereeHostResolver}.
 */
public class HttpClient {

    /**
     * Separator between multipart parts: each part opens with "--" plus this text, and the body
     * ends with it followed by "--".
     */
    public static final String BOUNDARY = "----RifleFormBoundary";
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static HttpResponse execute(HttpRequest request) {
        // Declared before the try so the catch block can report the address. address stays null
        // unless a resolved address is really used, and that null check gates both promotion and
        // failure reports.
        String host = null;
        String address = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(request.url);
            host = url.getHost();
            // The URL actually connected to. It stays the same object as url unless an address is
            // resolved, and the reference comparison below relies on that.
            URL target = url;
            if (request.referee != null) {
                address = RefereeHostResolver.getInstance().resolveHost(host);
                if (!TextUtils.isEmpty(address)) {
                    // an address may carry a port
                    String[] parts = address.split(":");
                    int port = parts.length > 1 ? Integer.parseInt(parts[1]) : url.getPort();
                    target = new URL(url.getProtocol(), parts[0], port, url.getFile());
                } else {
                    // An empty result is set back to null, so the original URL is used and no
                    // promotion or failure is recorded.
                    address = null;
                }
            }
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Only when connecting to a resolved address: the server still sees the original host
            // and port in Host, and HTTPS checks the certificate against the original host rather
            // than the address.
            if (target != url) {
                connection.setRequestProperty("Host", url.getAuthority());
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(new OriginalHostVerifier(host));
                }
            }
            // Other requests send no body and keep the connection's default method.
            if (request.isMultipart()) {
                writeMultipart(connection, request);
            }
            // getResponseCode sends the request. A status of 400 or above is read from the error
            // stream, which may be null, and readAll then returns null.
            int code = connection.getResponseCode();
            String body = readAll(code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream());
            // Any response, even an error status, counts as the address working.
            if (address != null) {
                RefereeHostResolver.getInstance().promoteHost(host, address);
            }
            return new HttpResponse(code, body);
        } catch (IOException e) {
            Logger.printError(e);
            if (address != null) {
                RefereeHostResolver.getInstance().reportHostFailure(host, address);
            }
            // Code 0 means no response was received; isSuccess is false for it.
            return new HttpResponse(0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes each param as a text part, then the file as an octet-stream part when both file and
     * fileKey are set, then the closing boundary. The output stream is closed even if a write
     * fails.
     */
    public static void writeMultipart(HttpURLConnection connection, HttpRequest request) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = connection.getOutputStream();
        try {
            if (request.params != null) {
                for (Map.Entry<String, String> entry : request.params.entrySet()) {
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(UTF_8));
                }
            }
            if (request.file != null && request.fileKey != null) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + request.fileKey
                    + "\"; filename=\"" + request.file.getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
                // The file is streamed in 4 KB chunks rather than loaded whole, and it is closed
                // even when a write fails.
                FileInputStream in = new FileInputStream(request.file);
                try {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    CrashUtils.closeQuietly(in);
                }
                // CRLF ends the file's bytes before the closing boundary.
                out.write("\r\n".getBytes(UTF_8));
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
        } finally {
            CrashUtils.closeQuietly(out);
        }
    }

    /**
     * Returns null for a null stream. Otherwise it reads to the end, decodes the bytes as UTF-8
     * and closes the stream in every case.
     */
    public static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), UTF_8);
        } finally {
            CrashUtils.closeQuietly(in);
        }
    }

    /**
     * Verifies the certificate against the host of the URL, not the address connected to.
     */
    public static class OriginalHostVerifier implements HostnameVerifier {

        public final String host;

        public OriginalHostVerifier(String host) {
            this.host = host;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The hostname argument is the resolved address, so the default verifier is asked
            // about the original host instead. If it refuses, the leaf certificate's subject
            // alternative names are searched for an exact, case-insensitive DNS name match; an
            // exception while reading them is logged and the method returns false.
            if (HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
                return true;
            }
            try {
                Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0])
                    .getSubjectAlternativeNames();
                if (names != null) {
                    for (List<?> name : names) {
                        // 2: a DNS name
                        if (Integer.valueOf(2).equals(name.get(0)) && host.equalsIgnoreCase((String) name.get(1))) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.printError(e);
            }
            return false;
        }
    }
}
