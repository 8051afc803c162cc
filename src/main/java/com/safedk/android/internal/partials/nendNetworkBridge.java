package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.ResponseInputStream;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Each method tags its call with "net.nend.android" and still performs the connection or WebView
 * call the caller asked for.
 */
public class nendNetworkBridge {

    public static InputStream urlConnectionGetInputStream(URLConnection targetInstance) throws IOException {
        Logger.d("nendNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/nendNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        String url = targetInstance.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream: " + url);
        Map<String, List<String>> headerFields = targetInstance.getHeaderFields();
        // Headers are read before the body stream. The caller receives ins, which may differ from
        // the raw stream.
        InputStream ins = CreativeInfoManager.trackResponse("net.nend.android", url, targetInstance.getInputStream(), headerFields);
        // Link the HttpURLConnection to its wrapped input stream so a later disconnect can release it
        if (targetInstance instanceof HttpURLConnection) {
            if (ins instanceof ResponseInputStream) {
                Logger.d("SafeDKNetwork", "following HttpURLConnection:" + targetInstance + " and stream: " + ins);
                ResponseInputStream dis = (ResponseInputStream)ins;
                HttpURLConnection con = (HttpURLConnection)targetInstance;
                NetworkBridge.linkedStreams.put(con, dis);
                dis.linkConnection(con);
            }
        }
        return ins;
    }

    public static OutputStream urlConnectionGetOutputStream(URLConnection targetInstance) throws IOException {
        Logger.d("nendNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/nendNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        OutputStream out = targetInstance.getOutputStream();
        String url = targetInstance.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url=" + url);
        // Return what trackRequest gives back rather than out, so later writes go through it.
        return CreativeInfoManager.trackRequest("net.nend.android", url, out);
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection targetInstance) throws IOException {
        Logger.d("nendNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/nendNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = targetInstance.getResponseCode();
        // Only 2xx codes read the body, so 200 and 204 pass and 304 is skipped. getInputStream
        // throws for 4xx and 5xx responses. The result of trackResponse is dropped, and the caller gets only
        // the code.
        if (responseCode >= 200 && responseCode < 300) {
            String url = targetInstance.getURL().toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + url);
            InputStream ins = targetInstance.getInputStream();
            CreativeInfoManager.trackResponse("net.nend.android", url, ins, targetInstance.getHeaderFields());
        }
        return responseCode;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection targetInstance) {
        Logger.d("nendNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/nendNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        // Release the SafeDK stream linked to this connection before disconnecting
        try {
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");
            // remove drops the entry as it reads it. A repeated disconnect, or a connection that
            // was never linked, gets null and skips release().
            ResponseInputStream dis = NetworkBridge.linkedStreams.remove(targetInstance);
            if (dis != null) {
                dis.release();
            }
        } catch (Throwable e) {
            // Ignored so the disconnect below always runs
        }
        targetInstance.disconnect();
    }

    public static void webviewLoadUrl(WebView targetInstance, String url) {
        Logger.d("nendNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/nendNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url);

        // Safedk: Log webview load request
        NetworkBridge.logWebviewLoadURLRequest(targetInstance, url);

        targetInstance.loadUrl(url);
    }

    public static void webviewLoadDataWithBaseURL(WebView targetInstance, String baseUrl, String data, String mimeType,
                                                  String encoding, String historyUrl) {
        Logger.d(
                "nendNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/nendNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadDataWithBaseURL: " + baseUrl);

        // Unlike the other calls, the tag goes last and the WebView is identified by its
        // toString(). baseUrl may be null here. mimeType, encoding and historyUrl reach only the
        // WebView.
        CreativeInfoManager.trackWebViewData(baseUrl, data, targetInstance.toString(), "net.nend.android");

        targetInstance.loadDataWithBaseURL(baseUrl, data, mimeType,encoding,historyUrl);
    }
}
