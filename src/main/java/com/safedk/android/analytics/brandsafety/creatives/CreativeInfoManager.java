/*
 * Records, as debug log lines under one tag, what the bridges observe: response headers, response
 * bodies once released, request body sizes, opened files and WebView data. Each line carries the
 * sdk string it was given. Response and request bodies are wrapped, not buffered, so the counts
 * cover only what callers actually read or write. A response is logged twice: its header line when
 * it is wrapped, and its byte count later, when the ResponseInputStream calls back into
 * onResponseRead on its first release.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.internal.ResponseInputStream;
import com.safedk.android.utils.Logger;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * The creative-info side: records what the bridges pass, each record naming the SDK.
 */
public class CreativeInfoManager {
    private static final String TAG = "CreativeInfoManager";

    // A response: records its Content-Type and returns the body wrapped in a ResponseInputStream
    public static InputStream trackResponse(String sdk, String url, InputStream in, Map<String, List<String>> headers) {
        // The loop does not stop at a match, so if several entries match, the last one visited
        // wins, and only the first value of that entry is used.
        String contentType = null;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names ignore case; the status line's key is null
            if ("Content-Type".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                contentType = header.getValue().get(0);
            }
        }
        // An absent header is recorded as none; the tests' /plain response shows this as
        // contentType=none.
        if (contentType == null) {
            contentType = "none";
        }
        Logger.d(TAG, "response sdk=" + sdk + " url=" + url + " contentType=" + contentType);
        return new ResponseInputStream(in, sdk, url, contentType);
    }

    // A response body released by its ResponseInputStream
    public static void onResponseRead(String sdk, String url, String contentType, long read) {
        Logger.d(TAG, "response read sdk=" + sdk + " url=" + url + " contentType=" + contentType + " bytes=" + read);
    }

    // A request body: counts what passes to out and records it on close
    public static OutputStream trackRequest(String sdk, String url, OutputStream out) {
        return new FilterOutputStream(out) {
            private long written;

            // Only the byte that reached out is counted, because written is bumped after out.write
            // returns and so a throwing write adds nothing.
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                written++;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                written += len;
            }

            @Override
            public void close() throws IOException {
                Logger.d(TAG, "request sdk=" + sdk + " url=" + url + " bytes=" + written);
                super.close();
            }
        };
    }

    // A file opened for writing; the path is recorded as given
    public static FileOutputStream trackFile(String sdk, String path, FileOutputStream out) {
        Logger.d(TAG, "file sdk=" + sdk + " path=" + path);
        return out;
    }

    // Data loaded into a WebView; baseUrl may be null
    public static void trackWebViewData(String baseUrl, String data, String webView, String sdk) {
        // length is the char count of data, so "<p>ad</p>" logs length=9; a null data would throw
        // NullPointerException here.
        Logger.d(TAG, "webview data sdk=" + sdk + " webView=" + webView + " baseUrl=" + baseUrl + " length=" + data.length());
    }
}
