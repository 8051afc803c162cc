/*
 * Counts the bytes a caller pulls through the wrapped body. On the first release it removes its
 * connection from NetworkBridge.linkedStreams and hands the count to
 * CreativeInfoManager.onResponseRead. Release can come from close or from code holding the linked
 * map entry, and the released flag turns later calls into no-ops, so the count is logged once. The
 * unlink happens only if linkConnection was called before release.
 */
package com.safedk.android.internal;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.NetworkBridge;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A response body as the caller reads it: every byte passes unchanged and is counted. The first
 * release records what was read and unlinks the connection.
 */
public class ResponseInputStream extends FilterInputStream {
    private final String sdk;
    private final String url;
    private final String contentType;
    private long bytesRead;
    private HttpURLConnection connection;
    private boolean released;

    public ResponseInputStream(InputStream in, String sdk, String url, String contentType) {
        super(in);
        this.sdk = sdk;
        this.url = url;
        this.contentType = contentType;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The end-of-stream result -1 is not counted.
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // n is -1 at end of stream and may be 0 when len is 0; neither adds to the count.
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    public void linkConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    // Release: only the first one records and unlinks
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        if (connection != null) {
            NetworkBridge.linkedStreams.remove(connection);
        }
        CreativeInfoManager.onResponseRead(sdk, url, contentType, bytesRead);
    }

    @Override
    public void close() throws IOException {
        // Release comes first, so the record and unlink happen even if closing the wrapped stream
        // throws.
        release();
        super.close();
    }
}
