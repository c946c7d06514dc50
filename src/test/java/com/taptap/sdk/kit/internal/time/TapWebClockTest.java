/*
 * Tests TapWebClock's HTML handling. injectIntoResponse adds a script tag to pages of an allowed
 * host served over https. fetchInjectedDocument fetches a page itself and rebuilds a
 * WebResourceResponse from it. The helpers get and html build a minimal GET request and an
 * in-memory UTF-8 HTML response. The second test serves a real page from a loopback HttpServer on
 * a port the system chooses.
 */
package com.taptap.sdk.kit.internal.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapWebClockTest {
    /**
     * An anonymous main-frame GET request with no headers, no redirect and no user gesture.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceResponse html(String body) {
        // Wraps the body as UTF-8 text/html bytes in a fresh stream, so each response can be read
        // once.
        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void clockScriptGoesIntoPagesOfAllowedHosts() throws Exception {
        WebResourceResponse out = TapWebClock.INSTANCE.injectIntoResponse(
                get("https://game.clock-host-one.example/index.html"), html("<html><head><title>x</title></head></html>"));
        String body = new String(out.getData().readAllBytes(), StandardCharsets.UTF_8);
        // The script tag goes right after the opening head tag, before the existing title.
        assertEquals("<html><head><script src=\"/__tapsdk_web_clock__.js\"></script><title>x</title></head></html>", body);

        WebResourceResponse plain = html("<html></html>");
        // For the same host over http, and for a host whose name merely ends with the allowed one,
        // the very same response object comes back, not a rebuilt one.
        assertSame(plain, TapWebClock.INSTANCE.injectIntoResponse(get("http://game.clock-host-one.example/"), plain));
        assertSame(plain, TapWebClock.INSTANCE.injectIntoResponse(get("https://xclock-host-one.example/"), plain));
    }

    @Test
    public void aFetchedPageOverTheCapKeepsItsCharset() throws Exception {
        // Each "时钟" is two characters of three UTF-8 bytes each. MAX_HTML_BYTES/3 repeats
        // therefore give about 2 × MAX_HTML_BYTES bytes, well over the cap and full of multibyte
        // text.
        byte[] page = ("<html><body>" + "时钟".repeat(TapWebClock.MAX_HTML_BYTES / 3) + "</body></html>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            WebResourceResponse out = TapWebClock.INSTANCE.fetchInjectedDocument$nativeadapter(
                    url, Collections.emptyMap(), u -> true, TapWebClock.AndroidCookieSink.INSTANCE).toResponse();
            // The charset from the Content-Type header must reach the response's encoding, and the
            // oversized body must come back byte for byte unchanged.
            assertEquals("UTF-8", out.getEncoding());
            assertArrayEquals(page, out.getData().readAllBytes());
        } finally {
            // stop(0) closes the server at once without waiting on open exchanges.
            server.stop(0);
        }
    }
}
