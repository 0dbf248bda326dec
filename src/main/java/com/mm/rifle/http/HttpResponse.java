package com.mm.rifle.http;

import java.net.HttpURLConnection;

/**
 * Status code and body of a response; code 0 when no response came.
 */
public class HttpResponse {

    public final int code;
    public final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    /**
     * Only 200 counts; other 2xx codes and code 0 are failures.
     */
    public boolean isSuccess() {
        return code == HttpURLConnection.HTTP_OK;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "HttpResponse{code=" + code + ", body='" + body + "'}";
    }
}
