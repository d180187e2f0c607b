// Stands in for Connect SDK's HttpConnection (com.connectsdk core library, not served by any
// registry): one blocking HTTP exchange, done with java.net.HttpURLConnection. A gzip-encoded
// response is unpacked. Written from its callers (SamsungService, AirPlayDMAPService).
package com.connectsdk.etc.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpConnection {
    public enum Method {
        GET, POST, PUT, DELETE
    }

    static final int CONNECT_TIMEOUT_MS = 5000;
    static final int READ_TIMEOUT_MS = 15000;

    private final URI uri;
    private final boolean keepAlive;
    private Method method = Method.GET;
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private byte[] payload;
    private int responseCode;
    private byte[] responseBytes;
    private Map<String, List<String>> responseHeaders;

    private HttpConnection(URI uri, boolean keepAlive) {
        this.uri = uri;
        this.keepAlive = keepAlive;
    }

    public static HttpConnection newInstance(URI uri) throws IOException {
        return new HttpConnection(uri, false);
    }

    /** keepAlive keeps the connection open for reuse after the exchange. */
    public static HttpConnection newInstance(URI uri, boolean keepAlive) throws IOException {
        return new HttpConnection(uri, keepAlive);
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    public void setPayload(String payload) {
        this.payload = payload == null ? null : payload.getBytes(StandardCharsets.UTF_8);
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /** Runs the exchange; afterwards the response code, headers and body can be read. */
    public void execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(method.name());
            if (!keepAlive) {
                connection.setRequestProperty("Connection", "close");
            }
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                // Content-Length is set from the payload by HttpURLConnection itself.
                if (!"Content-Length".equalsIgnoreCase(header.getKey())) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (payload != null && method != Method.GET) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            responseCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding()) && body.length > 0) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            responseBytes = body;
        } finally {
            if (!keepAlive) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The body as UTF-8 text, or null before execute. */
    public String getResponseString() {
        return responseBytes == null ? null : new String(responseBytes, StandardCharsets.UTF_8);
    }

    public byte[] getRawBytes() {
        return responseBytes;
    }

    public String getResponseHeader(String name) {
        if (responseHeaders == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
