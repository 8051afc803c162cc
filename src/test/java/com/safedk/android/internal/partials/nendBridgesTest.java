/*
 * Checks two bridges that only one of the bridge sets has: loading data into a WebView and opening
 * a FileOutputStream. Each test confirms that the platform call still happens unchanged, seen
 * through Robolectric's WebView shadow or the file's contents. It also checks that exactly the
 * expected creative-info lines were logged. TemporaryFolder gives each test a fresh directory.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** J6 and J7, which only the nend bridges have. */
@RunWith(RobolectricTestRunner.class)
public class nendBridgesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> records() {
        return ShadowLog.getLogsForTag("CreativeInfoManager").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void webViewGetsDataAsGiven() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // All five arguments must reach the WebView in order, while the record keeps only the data
        // length, 9 for "<p>ad</p>".
        nendNetworkBridge.webviewLoadDataWithBaseURL(webView, "https://ads.example/", "<p>ad</p>", "text/html", "UTF-8", "about:blank");
        LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals(Arrays.asList("https://ads.example/", "<p>ad</p>", "text/html", "UTF-8", "about:blank"),
                Arrays.asList(load.baseUrl, load.data, load.mimeType, load.encoding, load.historyUrl));

        // A null baseUrl passes through as null and is logged as the text null, and "<p/>" gives
        // length=4.
        nendNetworkBridge.webviewLoadDataWithBaseURL(webView, null, "<p/>", "text/html", null, null);
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        String record = "webview data sdk=net.nend.android webView=" + webView;
        assertEquals(Arrays.asList(record + " baseUrl=https://ads.example/ length=9", record + " baseUrl=null length=4"), records());
    }

    @Test
    public void fileStreamWritesIntoFileAndRecordsPath() throws IOException {
        File file = new File(folder.getRoot(), "creative.html");
        // The stream is closed by try-with-resources before the file is read back, so all written
        // bytes are on disk.
        try (FileOutputStream out = nendFilesBridge.fileOutputStreamCtor(file)) {
            out.write("<p>ad</p>".getBytes());
        }
        assertEquals("<p>ad</p>", Files.readString(file.toPath()));
        assertEquals(Arrays.asList("file sdk=net.nend.android path=" + file.getPath()), records());
    }

    @Test
    public void fileInMissingFolderThrowsAndRecordsNothing() {
        File file = new File(folder.getRoot(), "missing/creative.html");
        // The parent folder doesn't exist, so opening throws FileNotFoundException, and because no
        // line is logged, recording happens only after the stream has opened.
        assertThrows(FileNotFoundException.class, () -> nendFilesBridge.fileOutputStreamCtor(file));
        assertTrue(records().isEmpty());
    }
}
