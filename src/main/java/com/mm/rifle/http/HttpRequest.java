/*
 * Describes one HTTP call, with its target url, an optional file upload under a form key, referee
 * parameters and form fields. These are gathered on HttpRequestBuilder and copied into an
 * HttpRequest by build(), and isMultipart() then picks the request form from what was set.
 */
package com.mm.rifle.http;

import com.mm.rifle.referee.RefereeParams;

import java.io.File;
import java.util.Map;

/**
 * A request for {@link HttpClient}: a POST in multipart/form-data when it has params or a file, else a GET.
 */
public class HttpRequest {

    public String url;
    public File file;
    public String fileKey;
    public RefereeParams referee;
    public Map<String, String> params;

    /**
     * Copies references only, so a params map changed after build() is seen by the request as
     * well.
     */
    public HttpRequest(HttpRequestBuilder builder) {
        this.url = builder.url;
        this.file = builder.file;
        this.fileKey = builder.fileKey;
        this.referee = builder.referee;
        this.params = builder.params;
    }

    /**
     * Returns true with at least one param, or with both a file and a fileKey; a file without a
     * key, or an empty map alone, gives false.
     */
    public boolean isMultipart() {
        return (params != null && !params.isEmpty()) || (file != null && fileKey != null);
    }

    /**
     * Builder for {@link HttpRequest}.
     */
    public static final class HttpRequestBuilder {

        public String url;
        public File file;
        public String fileKey;
        public RefereeParams referee;
        public Map<String, String> params;

        public HttpRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public HttpRequestBuilder file(File file) {
            this.file = file;
            return this;
        }

        public HttpRequestBuilder fileKey(String fileKey) {
            this.fileKey = fileKey;
            return this;
        }

        public HttpRequestBuilder referee(RefereeParams referee) {
            this.referee = referee;
            return this;
        }

        public HttpRequestBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
