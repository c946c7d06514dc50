/*
 * Puts a page-side clock, seeded from the SDK's time, into WebView pages served over HTTPS from a
 * fixed list of host suffixes. A host can run the patch script directly with install or inject. It
 * can rewrite main-frame GET documents, either by fetching the page itself with HttpURLConnection
 * and the WebView's cookies (rewriteMainDocument) or by rewriting a response it already holds
 * (injectIntoResponse). The intercept overloads then serve the script that the inserted tag asks
 * for at CLOCK_JS_PATH. HTML rewriting buffers at most MAX_HTML_BYTES, resolves a charset and
 * inserts one script tag, and anything too large, encoded or undecodable is passed on byte for
 * byte. The script replaces window.Date with a wrapper whose now() prefers the JavaScript bridge
 * added by addJavascriptInterface, and the weak map of WebViews that already carry that bridge is
 * shared by install and load.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.GZIPInputStream

internal object TapWebClock {
    /**
     * Path the inserted script tag points at; intercept answers only requests whose URI path
     * equals this exactly and whose URL is on an allowed HTTPS host.
     */
    const val CLOCK_JS_PATH = "/__tapsdk_web_clock__.js"
    private const val JS_INTERFACE_NAME = "TapSDKTime"
    /**
     * Both timeouts bound a self-fetched document; a timeout throws inside fetchInjectedDocument,
     * which then returns null so the WebView loads the page itself.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000

    // Caps WebView-document buffering; larger responses stream through unbuffered.
    internal const val MAX_HTML_BYTES = 2 * 1024 * 1024

    /**
     * Weak keys let a destroyed WebView be collected; the value records whether the bridge was
     * actually added, and put returning true is what makes addJavascriptInterface a no-op on
     * repeat calls.
     */
    private val javascriptInterfaceInstalled =
        Collections.synchronizedMap(WeakHashMap<WebView, Boolean>())

    @JvmStatic
    fun install(view: WebView?) {
        if (view == null) {
            return
        }

        addJavascriptInterface(view)
        inject(view)
    }

    @JvmStatic
    fun inject(view: WebView?) {
        if (view == null) {
            return
        }

        try {
            // The script is generated per call from the current TapTime value, so each injection
            // refreshes the page's base time; the script resets window.__TAPSDK_WEB_CLOCK__ on
            // every run but patches Date only once per page.
            view.evaluateJavascript(webClockPatchScript(), null)
        } catch (_: RuntimeException) {
            // A WebView that can no longer run scripts is left alone.
        }
    }

    /**
     * Rewrites a response the host already holds: the body is read into memory up to
     * MAX_HTML_BYTES, decoded with a resolved charset, given the script tag and re-encoded with
     * that same charset, while status, reason and headers are copied over.
     */
    @JvmStatic
    fun injectIntoResponse(
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ): WebResourceResponse? {
        // A null response stays null; subframes, non-GET requests, hosts outside the allowed list,
        // non-HTML MIME types and a missing body all return the original response object
        // unchanged.
        if (response == null) return null
        val url = request?.url?.toString()
        if (!shouldRewriteDocument(
                url = url,
                isMainFrame = request?.isForMainFrame == true,
                method = request?.method,
            )
        ) return response

        val mime = response.mimeType.orEmpty()
        if (!isHtmlMime(mime)) return response
        val stream = response.data ?: return response

        // Passed to readAtMost as its prefix, so whatever was read before an exception is still
        // here for the catch branch to replay ahead of the rest of the stream.
        val captured = ByteArrayOutputStream()
        return try {
            val read = readAtMost(stream, MAX_HTML_BYTES, captured)
            // Over the cap: a 3 MB page yields 2 MB in bytes plus 1 byte in overflow, and both are
            // replayed ahead of the untouched remainder, so the WebView gets the full body without
            // the script.
            if (!read.complete) {
                copyResponse(response, replayUnread(read, stream))
            } else {
                // The whole body is buffered, so the drained stream is closed here.
                runCatching { stream.close() }
                val charset = resolveHtmlCharset(
                    encoding = response.encoding,
                    contentType = mime,
                    bytes = read.bytes,
                )
                // With no charset from the encoding field, Content-Type, a BOM, a meta tag or a
                // strict UTF-8 HTML check, the bytes are forwarded unchanged rather than risk
                // altering them by decoding and re-encoding.
                if (charset == null) {
                    copyResponse(response, ByteArrayInputStream(read.bytes))
                } else {
                    val html = String(read.bytes, charset)
                    val body = injectIntoHtml(html).toByteArray(charset)
                    copyResponse(response, ByteArrayInputStream(body))
                }
            }
        } catch (_: Exception) {
            // On any failure the bytes consumed so far are put back in front of the remaining
            // stream, so the page reaches the WebView untruncated, just without the script.
            copyResponse(
                response,
                SequenceInputStream(ByteArrayInputStream(captured.toByteArray()), stream),
            )
        }
    }

    @JvmStatic
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        if (!shouldRewriteDocument(
                url = url,
                isMainFrame = request?.isForMainFrame == true,
                method = request?.method,
            )
        ) return null

        // Headers from the WebView are forwarded, except Accept-Encoding and Cookie, which
        // openDocumentConnection sets itself.
        val headers = request?.requestHeaders.orEmpty()
        if (url == null) return null
        return fetchInjectedDocument(url, headers)?.toResponse()
    }

    /**
     * All four intercept overloads ignore the WebView and return a response only for the clock
     * script path on an allowed HTTPS URL; anything else gets null.
     */
    @JvmStatic
    fun intercept(request: WebResourceRequest?): WebResourceResponse? {
        return intercept(null, request)
    }

    @JvmStatic
    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return intercept(view, request?.url?.toString())
    }

    @JvmStatic
    fun intercept(url: String?): WebResourceResponse? {
        return clockScriptResponse(url)
    }

    @JvmStatic
    fun intercept(view: WebView?, url: String?): WebResourceResponse? {
        return clockScriptResponse(url)
    }

    /**
     * Wraps a navigation: adds the bridge and, if the caller gave no User-Agent header in any
     * letter case, copies the WebView's own user agent, then hands the URL and the header copy to
     * the caller's loadUrl. A null or blank URL skips the navigation entirely.
     */
    @JvmStatic
    @JvmOverloads
    fun load(
        view: WebView?,
        url: String?,
        headers: Map<String, String> = emptyMap(),
        loadUrl: (String, Map<String, String>) -> Unit,
    ) {
        if (url.isNullOrBlank()) {
            return
        }

        // Copied so the caller's map is never modified and there is a mutable map to add
        // User-Agent to.
        val safeHeaders = LinkedHashMap(headers)
        if (view != null) {
            addJavascriptInterface(view)
            try {
                val userAgent = view.settings.userAgentString
                if (!userAgent.isNullOrBlank() &&
                    safeHeaders.keys.none { it.equals("User-Agent", ignoreCase = true) }
                ) {
                    safeHeaders["User-Agent"] = userAgent
                }
            } catch (_: RuntimeException) {
                // A dead WebView should still allow the underlying navigation attempt.
            }
        }

        loadUrl(url, safeHeaders)
    }

    private fun clockScriptResponse(url: String?): WebResourceResponse? {
        // The body is rebuilt from the current TapTime value on every request, and no-store keeps
        // a cached copy carrying an older embedded time from being reused.
        if (!shouldServeClockScript(url)) return null

        val body = webClockPatchScript().toByteArray(StandardCharsets.UTF_8)
        return webResponse(
            mimeType = "application/javascript",
            encoding = "utf-8",
            statusCode = 200,
            reasonPhrase = "OK",
            headers = mapOf(
                "Content-Type" to "application/javascript; charset=utf-8",
                "Cache-Control" to "no-store",
            ),
            data = ByteArrayInputStream(body),
        )
    }

    /**
     * Keeps the original status, reason and headers and swaps only the body; a blank reason
     * becomes OK because the platform requires a non-empty reason phrase.
     */
    private fun copyResponse(
        response: WebResourceResponse,
        data: InputStream,
    ): WebResourceResponse {
        return webResponse(
            mimeType = response.mimeType,
            encoding = response.encoding,
            statusCode = response.statusCode,
            reasonPhrase = response.reasonPhrase?.takeIf { it.isNotBlank() } ?: "OK",
            headers = response.responseHeaders.orEmpty(),
            data = data,
        )
    }

    internal fun injectIntoHtml(html: String): String {
        // The tag goes just after the first opening head tag, else after the first opening html
        // tag, else at the very start; for "<html><head><title>x</title>" it lands at index 12,
        // right after "<head>".
        val scan = scanHtml(html)
        // Returning unchanged when a script already points at CLOCK_JS_PATH means rewriting the
        // same HTML twice inserts only one tag.
        if (scan.alreadyInjected) return html

        val insertAt = if (scan.headTagEnd >= 0) {
            scan.headTagEnd
        } else if (scan.htmlTagEnd >= 0) {
            scan.htmlTagEnd
        } else {
            0
        }
        return html.substring(0, insertAt) + CLOCK_SCRIPT_TAG + html.substring(insertAt)
    }

    internal fun shouldRewriteDocument(url: String?, isMainFrame: Boolean, method: String?): Boolean {
        // Only main-frame GET documents qualify; a null or empty method counts as GET (see isGet).
        return isMainFrame && isGet(method) && isInjectableDocumentUrl(url)
    }

    internal fun isInjectableDocumentUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            // Requires https and a host equal to a listed suffix or ending in a dot plus that
            // suffix, so sub.clock-host-one.example matches but xclock-host-one.example does not;
            // unparseable URLs and URIs without a host give false.
            if (uri.scheme?.lowercase(Locale.US) != "https") return false
            val host = uri.host?.lowercase(Locale.US) ?: return false
            INJECTABLE_HOST_SUFFIXES.any { host == it || host.endsWith(".$it") }
        } catch (_: Exception) {
            false
        }
    }

    internal fun shouldServeClockScript(url: String?): Boolean {
        // Both checks apply to the script URL itself, so the script is served only on allowed
        // HTTPS hosts.
        return isClockScriptUrl(url) && isInjectableDocumentUrl(url)
    }

    internal fun isClockScriptUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try {
            // Exact path match; query and fragment do not matter because URI.path excludes them.
            URI(url).path == CLOCK_JS_PATH
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Cookie store used by fetchInjectedDocument: getCookie supplies the Cookie request header and
     * saveFromResponse stores Set-Cookie values, so the WebView's store sees cookies set by a
     * self-fetched document.
     */
    internal interface CookieSink {
        fun getCookie(url: String): String?
        fun saveFromResponse(url: String, setCookies: List<String>)
    }

    internal object AndroidCookieSink : CookieSink {
        /**
         * Any failure from CookieManager, Throwables included, yields no cookie, and the fetch
         * proceeds without one.
         */
        override fun getCookie(url: String): String? = try {
            CookieManager.getInstance().getCookie(url)
        } catch (_: Throwable) {
            null
        }

        /**
         * flush persists the new cookies; all errors are swallowed so a cookie problem never fails
         * the fetch.
         */
        override fun saveFromResponse(url: String, setCookies: List<String>) {
            if (setCookies.isEmpty()) return
            try {
                val cookieManager = CookieManager.getInstance()
                setCookies.forEach { cookieManager.setCookie(url, it) }
                cookieManager.flush()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Result of a self-fetch. When data is set it is the live body stream (buffered prefix plus
     * unread connection) and body holds only the buffered part; otherwise body is the whole
     * payload. charset names the encoding used to decode body in html.
     */
    internal data class InjectedDocument(
        val url: String,
        val body: ByteArray,
        val charset: String,
        val mime: String = "text/html",
        val headers: Map<String, String> = emptyMap(),
        val statusCode: Int = 200,
        val reason: String = "OK",
        val data: InputStream? = null,
    ) {
        val html: String
            get() = String(body, charsetFromName(charset) ?: StandardCharsets.ISO_8859_1)

        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        /**
         * A stream in data can be consumed only once, while the byte-array case yields a fresh
         * stream on each call.
         */
        fun openBody(): InputStream = data ?: ByteArrayInputStream(body)

        fun toResponse(): WebResourceResponse {
            val responseHeaders = LinkedHashMap(headers)
            // Content-Type is added only if the copied headers lack one in any letter case; mime
            // text/html with charset UTF-8 gives "text/html; charset=UTF-8".
            if (responseHeaders.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                responseHeaders["Content-Type"] = "$mime; charset=$charset"
            }
            return webResponse(mime, charset, statusCode, reason, responseHeaders, openBody())
        }
    }

    private fun webResponse(
        mimeType: String?,
        encoding: String?,
        statusCode: Int,
        reasonPhrase: String?,
        headers: Map<String, String>,
        data: InputStream,
    ): WebResourceResponse {
        // A null or blank MIME type becomes text/html.
        val response = WebResourceResponse(mimeType?.takeIf(String::isNotBlank) ?: "text/html", encoding, data)
        // Status goes through statusCodeForWebResourceResponse because the platform rejects codes
        // outside 100..599 and codes in 300..399; applying that mapping twice gives the same
        // value.
        response.setStatusCodeAndReasonPhrase(
            statusCodeForWebResourceResponse(statusCode),
            reasonPhrase?.takeIf { it.isNotBlank() } ?: "OK",
        )
        response.responseHeaders = headers
        return response
    }

    /**
     * Fetches the document itself so the script tag is in place before the WebView parses it. It
     * checks that the URL is allowed, opens a GET without following redirects and stores
     * Set-Cookie. Redirects become a bounce page, and gzip is decoded. Up to MAX_HTML_BYTES is
     * buffered, then it builds an injected document or passes the bytes on with the live stream.
     * Any failure returns null.
     */
    internal fun fetchInjectedDocument(
        url: String,
        requestHeaders: Map<String, String>?,
        isAllowedUrl: (String) -> Boolean = { isInjectableDocumentUrl(it) },
        cookies: CookieSink = AndroidCookieSink,
    ): InjectedDocument? {
        if (!isAllowedUrl(url)) return null

        val connection = try {
            openDocumentConnection(url, requestHeaders, cookies)
        } catch (_: Exception) {
            return null
        }

        // Becomes true once the connection is handed to a DisconnectingInputStream; from then on
        // closing the body stream, not this function, disconnects it.
        var ownedByBody = false
        return try {
            val statusCode = connection.responseCode
            // Cookies are saved before the redirect check so cookies set by a 3xx response are
            // already stored when the bounce page navigates on.
            cookies.saveFromResponse(url, setCookieValues(connection))

            // Redirects are not followed here: the WebView gets a page that navigates to the
            // target, so the next hop is a fresh navigation. A missing or non-http(s) Location
            // returns null and leaves the load to the WebView.
            if (statusCode in REDIRECT_CODES) {
                return connection.getHeaderField("Location")
                    ?.let { resolveRedirect(url, it) }
                    ?.let { bounceDocument(url, it) }
            }

            val contentType = connection.contentType
            val action = contentEncodingAction(connection.getHeaderField("Content-Encoding"))
            val source = try {
                // Error responses expose their body through errorStream, which can be null, and
                // then inputStream is tried; a throw here leaves source null.
                if (statusCode >= 400) connection.errorStream ?: connection.inputStream else connection.inputStream
            } catch (_: Exception) {
                null
            }
            // A missing body reads as zero bytes.
            val decoded = decodeContent(source, action) ?: ByteArrayInputStream(ByteArray(0))
            val read = readAtMost(decoded, MAX_HTML_BYTES)
            // For IDENTITY and DECODE_GZIP the Content-Encoding header is dropped, since the bytes
            // sent on are plain; with PASSTHROUGH the still-encoded bytes keep it.
            val headers = copyResponseHeaders(connection, contentEncodingCleared = action != ContentEncodingAction.PASSTHROUGH)
            val reason = connection.responseMessage.takeUnless { it.isNullOrBlank() }
                ?: if (statusCode in 200..299) "OK" else "Error"

            // Injection is tried only when the whole body fit under the cap and is in plain form;
            // everything else is forwarded unchanged by the else branch.
            if (read.complete && action != ContentEncodingAction.PASSTHROUGH) {
                buildDocument(
                    url = url,
                    statusCode = statusCodeForWebResourceResponse(statusCode),
                    reason = reason,
                    contentType = contentType,
                    bytes = read.bytes,
                    injectableStatus = true,
                    headers = headers,
                )
            } else {
                // body keeps the buffered bytes so html still works, while data replays them ahead
                // of the rest of the stream and takes over closing the connection; the charset is
                // resolved from the buffered bytes as for an injected page, else ISO-8859-1, which
                // decodes any byte sequence.
                val body = read.bytes + read.overflow
                InjectedDocument(
                    url = url,
                    body = body,
                    charset = (resolveHtmlCharset(null, contentType, read.bytes) ?: StandardCharsets.ISO_8859_1).name(),
                    mime = mimeOf(contentType),
                    headers = headers,
                    statusCode = statusCodeForWebResourceResponse(statusCode),
                    reason = reason,
                    data = replayUnread(read, DisconnectingInputStream(decoded, connection)).also { ownedByBody = true },
                )
            }
        } catch (_: Exception) {
            // Any failure leaves the document to the WebView's own loading.
            null
        } finally {
            // Disconnects only when no body stream took ownership; in the pass-through case,
            // closing that stream ends the connection instead.
            if (!ownedByBody) connection.disconnect()
        }
    }

    /**
     * IDENTITY: plain body; DECODE_GZIP: one gzip layer decoded here; PASSTHROUGH: any other
     * coding, forwarded still encoded and never injected.
     */
    internal enum class ContentEncodingAction { IDENTITY, DECODE_GZIP, PASSTHROUGH }

    private fun decodeContent(
        source: InputStream?,
        action: ContentEncodingAction,
    ): InputStream? {
        if (source == null) return null
        return when (action) {
            // GZIPInputStream reads the gzip header in its constructor, so a malformed body throws
            // here, inside fetchInjectedDocument's try.
            ContentEncodingAction.DECODE_GZIP -> GZIPInputStream(source)
            ContentEncodingAction.IDENTITY -> source
            ContentEncodingAction.PASSTHROUGH -> source
        }
    }

    internal fun contentEncodingAction(contentEncoding: String?): ContentEncodingAction {
        // null or "" gives IDENTITY, and so does "identity, identity"; "GZip" or "x-gzip" gives
        // DECODE_GZIP; "gzip, br" or "deflate" gives PASSTHROUGH, because only a single gzip layer
        // is decoded.
        val encodings = contentEncoding
            ?.split(",")
            ?.map { it.trim().lowercase(Locale.US) }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
        if (encodings.isEmpty() || encodings.all { it == "identity" }) {
            return ContentEncodingAction.IDENTITY
        }
        return if (encodings.size == 1 && (encodings[0] == "gzip" || encodings[0] == "x-gzip")) {
            ContentEncodingAction.DECODE_GZIP
        } else {
            ContentEncodingAction.PASSTHROUGH
        }
    }

    internal fun resolveRedirect(current: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        val resolved = try {
            URL(URL(current), location.trim()).toString()
        } catch (_: Exception) {
            return null
        }
        val scheme = resolved.substringBefore("://", missingDelimiterValue = "").lowercase(Locale.US)
        return if (scheme == "http" || scheme == "https") resolved else null
    }

    internal fun redirectBounceHtml(target: String): String {
        // The target is escaped twice, as a JavaScript string for location.replace and as an
        // attribute for the meta refresh fallback, so quotes or angle brackets in the URL stay
        // inside each; location.replace also keeps the bounce page out of history.
        val js = jsStringLiteral(target)
        val html = htmlAttribute(target)
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta http-equiv=\"refresh\" content=\"0;url=$html\">" +
            "<script>location.replace($js);</script></head><body></body></html>"
    }

    private fun bounceDocument(url: String, location: String): InjectedDocument {
        // Status stays at the default 200, the redirect's own headers are not kept, and no-store
        // keeps the bounce page from being cached for the original URL.
        return InjectedDocument(
            url = url,
            body = redirectBounceHtml(location).toByteArray(StandardCharsets.UTF_8),
            charset = StandardCharsets.UTF_8.name(),
            mime = "text/html",
            headers = mapOf(
                "Content-Type" to "text/html; charset=utf-8",
                "Cache-Control" to "no-store",
            ),
        )
    }

    private fun buildDocument(
        url: String,
        statusCode: Int,
        reason: String,
        contentType: String?,
        bytes: ByteArray,
        injectableStatus: Boolean,
        headers: Map<String, String>,
    ): InjectedDocument {
        // Injects only for 2xx responses with a resolved charset whose MIME says HTML or whose
        // first bytes look like HTML; a 404 page or a JSON body comes back with its bytes as they
        // are.
        val mime = mimeOf(contentType)
        val charset = resolveHtmlCharset(null, contentType, bytes)
        if (injectableStatus && statusCode in 200..299 && charset != null &&
            (isHtmlMime(mime) || looksLikeHtml(bytes, charset))
        ) {
            val html = String(bytes, charset)
            return InjectedDocument(url, injectIntoHtml(html).toByteArray(charset), charset.name(), mime, headers, statusCode, reason)
        }
        // Raw bytes keep a charset that matches them.
        val honest = charset
            ?: charsetFromContentType(contentType)
            ?: charsetFromBom(bytes)
            ?: if (isValidUtf8(bytes)) StandardCharsets.UTF_8 else StandardCharsets.ISO_8859_1
        return InjectedDocument(url, bytes, honest.name(), mime, headers, statusCode, reason)
    }

    private fun mimeOf(contentType: String?): String {
        // "text/html; charset=utf-8" gives "text/html"; null, blank or ";x" gives text/html.
        if (contentType.isNullOrBlank()) return "text/html"
        val mime = contentType.split(";", limit = 2)[0].trim()
        return mime.ifBlank { "text/html" }
    }

    private fun replayUnread(read: BoundedRead, stream: InputStream): InputStream {
        // read.overflow is empty for a complete read, so this replays exactly the bytes readAtMost
        // consumed, in order.
        val buffered = read.bytes + read.overflow
        return SequenceInputStream(ByteArrayInputStream(buffered), stream)
    }

    private fun copyResponseHeaders(connection: HttpURLConnection, contentEncodingCleared: Boolean): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        // Values of a repeated header are joined with ", "; the null key HttpURLConnection uses
        // for the status line is skipped by the blank-name check.
        connection.headerFields.orEmpty().forEach { (name, values) ->
            if (name.isNullOrBlank() || values.isNullOrEmpty()) return@forEach
            if (isSkippedResponseHeader(name, contentEncodingCleared)) return@forEach
            headers[name] = values.joinToString(", ")
        }
        return headers
    }

    private fun isSkippedResponseHeader(name: String, contentEncodingCleared: Boolean): Boolean {
        // Set-Cookie is dropped because saveFromResponse already stored it; length and hop-by-hop
        // headers are dropped because a rewritten or decoded body no longer matches them.
        return when (name.lowercase(Locale.US)) {
            "set-cookie", "set-cookie2" -> true
            "transfer-encoding", "content-length", "connection", "keep-alive", "proxy-connection" -> true
            "content-encoding" -> contentEncodingCleared
            else -> false
        }
    }

    private fun setCookieValues(connection: HttpURLConnection): List<String> {
        val headers = connection.headerFields ?: return emptyList()
        // Collects every Set-Cookie line in any letter case, skipping blank ones; Set-Cookie2 is
        // not collected.
        return headers.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
            .filter { it.isNotBlank() }
    }

    /**
     * bytes holds at most maxBytes; complete means end of stream was reached within the cap;
     * overflow holds bytes read past the cap that still have to be replayed.
     */
    internal class BoundedRead(val bytes: ByteArray, val complete: Boolean, val overflow: ByteArray = ByteArray(0))

    /**
     * Reads until end of stream or one byte past maxBytes, which tells a body of exactly maxBytes
     * apart from a larger one. With maxBytes 10 and an empty prefix: 10 bytes then EOF is
     * complete, 11 bytes gives bytes of 10 and overflow of 1. A non-empty prefix counts toward the
     * cap and is part of the result.
     */
    internal fun readAtMost(source: InputStream, maxBytes: Int, prefix: ByteArrayOutputStream = ByteArrayOutputStream()): BoundedRead {
        val chunk = ByteArray(8 * 1024)
        while (prefix.size() <= maxBytes) {
            // allowed never exceeds the room left up to maxBytes + 1 and is at least 1 inside the
            // loop, so a read returns data or -1 and the loop ends holding exactly one byte past
            // the cap.
            val allowed = minOf(chunk.size, maxBytes + 1 - prefix.size())
            val read = source.read(chunk, 0, allowed)
            if (read < 0) return BoundedRead(prefix.toByteArray(), complete = true)
            prefix.write(chunk, 0, read)
        }
        val buffered = prefix.toByteArray()
        return BoundedRead(buffered.copyOf(maxBytes), complete = false, overflow = buffered.copyOfRange(maxBytes, buffered.size))
    }

    /**
     * Ties the connection's lifetime to the body stream: closing it closes the input and then
     * disconnects, even if closing the input throws.
     */
    internal class DisconnectingInputStream(
        input: InputStream,
        private val connection: HttpURLConnection,
    ) : FilterInputStream(input) {
        override fun close() {
            try {
                super.close()
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun openDocumentConnection(url: String, requestHeaders: Map<String, String>?, cookies: CookieSink): HttpURLConnection {
        // Redirects are off so fetchInjectedDocument sees each 3xx and its Location; caches are
        // off so every fetch goes to the server.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.requestMethod = "GET"
        connection.useCaches = false

        // Caller headers are copied except Accept-Encoding and Cookie, which are set below from
        // fixed identity encoding and from the cookie sink.
        requestHeaders?.forEach { (name, value) ->
            if (!name.equals("Accept-Encoding", ignoreCase = true) &&
                !name.equals("Cookie", ignoreCase = true)
            ) {
                connection.setRequestProperty(name, value)
            }
        }

        // Ask for an uncompressed body.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // A missing or blank stored cookie sends no Cookie header at all.
        cookies.getCookie(url)?.takeIf { it.isNotBlank() }?.let {
            connection.setRequestProperty("Cookie", it)
        }
        return connection
    }

    /**
     * 'text/html; charset="UTF-8"' gives UTF-8; the first charset parameter wins, and an
     * unsupported name there gives null rather than trying later parts.
     */
    private fun charsetFromContentType(contentType: String?): Charset? {
        val parts = contentType?.split(";").orEmpty()
        for (part in parts) {
            val trimmed = part.trim()
            if (trimmed.startsWith("charset=", ignoreCase = true)) {
                return charsetFromName(
                    trimmed
                        .substringAfter("=")
                        .trim()
                        .removeSurrounding("\"")
                        .removeSurrounding("'"),
                )
            }
        }
        return null
    }

    private fun charsetFromMeta(bytes: ByteArray): Charset? {
        // Only the first 4 KB are scanned, read as ISO-8859-1 so each byte maps to one char and
        // ASCII markup is found whatever the real encoding.
        val head = String(bytes, 0, minOf(bytes.size, 4 * 1024), StandardCharsets.ISO_8859_1)
        val match = META_CHARSET.find(head) ?: return null
        // Group 1 holds the value of a meta charset attribute, group 2 the charset inside an
        // http-equiv content-type tag; only one is non-empty.
        val name = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return charsetFromName(name)
    }

    private fun charsetFromName(name: String?): Charset? {
        // Blank names and names the runtime does not support give null instead of throwing.
        val value = name?.trim().orEmpty()
        if (value.isEmpty()) return null
        return try {
            Charset.forName(value)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Order of trust: explicit encoding, Content-Type parameter, byte-order mark, meta tag, then
     * UTF-8 only if the bytes are strictly valid UTF-8 and start like HTML. Null means no
     * confident choice, and callers then pass the bytes on untouched.
     */
    internal fun resolveHtmlCharset(encoding: String?, contentType: String?, bytes: ByteArray): Charset? {
        return charsetFromName(encoding)
            ?: charsetFromContentType(contentType)
            ?: charsetFromBom(bytes)
            ?: charsetFromMeta(bytes)
            ?: if (isValidUtf8(bytes) && looksLikeHtml(bytes, StandardCharsets.UTF_8)) {
                StandardCharsets.UTF_8
            } else {
                null
            }
    }

    private fun charsetFromBom(bytes: ByteArray): Charset? {
        // The UTF-8 mark needs three bytes and the UTF-16 marks two, and the byte order tells big
        // from little endian.
        return when {
            bytes.size >= 3 &&
                bytes[0] == 0xEF.toByte() &&
                bytes[1] == 0xBB.toByte() &&
                bytes[2] == 0xBF.toByte() -> StandardCharsets.UTF_8
            bytes.size >= 2 &&
                bytes[0] == 0xFE.toByte() &&
                bytes[1] == 0xFF.toByte() -> StandardCharsets.UTF_16BE
            bytes.size >= 2 &&
                bytes[0] == 0xFF.toByte() &&
                bytes[1] == 0xFE.toByte() -> StandardCharsets.UTF_16LE
            else -> null
        }
    }

    private fun isHtmlMime(mime: String?): Boolean {
        val lower = mime?.lowercase(Locale.US) ?: return false
        // Substring match, so "text/html; charset=utf-8" and "application/xhtml+xml" both count.
        return lower.contains("text/html") || lower.contains("application/xhtml")
    }

    private fun isGet(method: String?): Boolean {
        // An absent method counts as GET.
        return method.isNullOrEmpty() || method.equals("GET", ignoreCase = true)
    }

    private fun isValidUtf8(bytes: ByteArray): Boolean {
        return try {
            // With REPORT, any malformed or unmappable sequence throws and gives false; an empty
            // array is valid.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun looksLikeHtml(bytes: ByteArray, charset: Charset): Boolean {
        // Only the first 256 bytes are looked at, after leading whitespace, so a page that opens
        // with a comment or an XML declaration does not count.
        val head = String(bytes, 0, minOf(bytes.size, 256), charset).trimStart().lowercase(Locale.US)
        return head.startsWith("<!doctype html") ||
            head.startsWith("<html") ||
            head.startsWith("<head")
    }

    private fun jsStringLiteral(value: String): String {
        val escaped = StringBuilder()
        value.forEach { ch ->
            when (ch) {
                '\\' -> escaped.append("\\\\")
                '"' -> escaped.append("\\\"")
                '\'' -> escaped.append("\\'")
                '\n' -> escaped.append("\\n")
                '\r' -> escaped.append("\\r")
                '\u2028' -> escaped.append("\\u2028")
                '\u2029' -> escaped.append("\\u2029")
                '<' -> escaped.append("\\u003c")
                '>' -> escaped.append("\\u003e")
                '&' -> escaped.append("\\u0026")
                else -> {
                    if (ch.code < 0x20) {
                        escaped.append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                    } else {
                        escaped.append(ch)
                    }
                }
            }
        }
        return "\"$escaped\""
    }

    private fun htmlAttribute(value: String): String {
        // & is replaced first so the entities added by later replacements are not escaped again.
        return value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }

    /**
     * Walks the text once, skipping comments, CDATA, doctype and processing instructions, plus the
     * bodies of script, title, style, textarea and noscript, so a "<head>" inside those is not
     * taken for a tag. It records the index just past the first opening head and html tags and
     * whether any script src points at CLOCK_JS_PATH.
     */
    private fun scanHtml(html: String): HtmlScan {
        val length = html.length
        var headTagEnd = -1
        var htmlTagEnd = -1
        var alreadyInjected = false
        var i = 0

        while (i < length) {
            if (html[i] != '<') {
                i++
                continue
            }

            when {
                html.startsWith("<!--", i) -> {
                    val end = html.indexOf("-->", i + 4)
                    // An unterminated comment or CDATA section consumes the rest of the text.
                    i = if (end < 0) length else end + 3
                }
                html.startsWith("<![CDATA[", i, ignoreCase = true) -> {
                    val end = html.indexOf("]]>", i + 9)
                    i = if (end < 0) length else end + 3
                }
                html.startsWith("<!", i) || html.startsWith("<?", i) -> {
                    // Doctype and <? forms end at the next > outside quotes, or consume the rest
                    // of the text.
                    i = findTagClose(html, i + 2)
                    if (i < 0) i = length
                }
                else -> {
                    var nameStart = i + 1
                    val closing = nameStart < length && html[nameStart] == '/'
                    if (closing) nameStart++
                    val nameEnd = skipTagName(html, nameStart)
                    // A '<' without a name after it, as in "a < b" or "</>", is plain text, so
                    // scanning moves on one char.
                    if (nameEnd <= nameStart) {
                        i++
                        continue
                    }

                    val tagName = html.substring(nameStart, nameEnd).lowercase(Locale.US)
                    val close = findTagClose(html, nameEnd)
                    // With no closing > left no complete tag can follow, so the scan stops and
                    // keeps what it found.
                    if (close < 0) break

                    if (!closing) {
                        // A '/' right before '>' as in <script src=x/> marks a self-closing tag,
                        // whose body is not skipped as raw text.
                        val selfClosing = close > i && html[close - 1] == '/'
                        when (tagName) {
                            "head" -> if (headTagEnd < 0) headTagEnd = close + 1
                            "html" -> if (htmlTagEnd < 0) htmlTagEnd = close + 1
                            "script" -> {
                                // The src check runs before the body skip, so a tag inserted
                                // earlier is found and a second pass inserts nothing.
                                if (scriptSrcIsClock(html, nameEnd, close)) alreadyInjected = true
                                if (!selfClosing) {
                                    i = skipRawTextEnd(html, close + 1, tagName)
                                    continue
                                }
                            }
                            "title", "style", "textarea", "noscript" -> if (!selfClosing) {
                                i = skipRawTextEnd(html, close + 1, tagName)
                                continue
                            }
                        }
                    }
                    i = close + 1
                }
            }
        }

        return HtmlScan(headTagEnd = headTagEnd, htmlTagEnd = htmlTagEnd, alreadyInjected = alreadyInjected)
    }

    /**
     * Tag names are letters, digits, '-' and ':'; returns start when none match.
     */
    private fun skipTagName(html: String, start: Int): Int {
        var i = start
        while (i < html.length && (html[i].isLetterOrDigit() || html[i] == '-' || html[i] == ':')) {
            i++
        }
        return i
    }

    /**
     * Returns the index of the first > outside single or double quotes, or -1; in <a title="x>y">
     * the > inside the quotes is passed over.
     */
    private fun findTagClose(html: String, start: Int): Int {
        var quote: Char? = null
        var i = start
        while (i < html.length) {
            val ch = html[i]
            if (quote != null) {
                if (ch == quote) quote = null
            } else if (ch == '"' || ch == '\'') {
                quote = ch
            } else if (ch == '>') {
                return i
            }
            i++
        }
        return -1
    }

    /**
     * Finds the end tag in any letter case, accepting it only when followed by >, whitespace or
     * end of text, so "</scripts" does not end a script; returns the index after its >, or the
     * text length if none.
     */
    private fun skipRawTextEnd(html: String, start: Int, tagName: String): Int {
        val endTag = "</$tagName"
        var i = start
        while (i < html.length) {
            val index = html.indexOf(endTag, i, ignoreCase = true)
            if (index < 0) return html.length
            val after = index + endTag.length
            if (after >= html.length || html[after] == '>' || html[after].isWhitespace()) {
                val close = findTagClose(html, after)
                return if (close < 0) html.length else close + 1
            }
            i = after
        }
        return html.length
    }

    private fun scriptSrcIsClock(html: String, attrsStart: Int, attrsEnd: Int): Boolean {
        if (attrsStart >= attrsEnd) return false
        val attrs = html.substring(attrsStart, attrsEnd)
        val match = SRC_ATTR.find(attrs) ?: return false
        // Exactly one group is non-empty, depending on whether the value was double-quoted,
        // single-quoted or bare.
        val src = match.groupValues[1].ifEmpty { match.groupValues[2].ifEmpty { match.groupValues[3] } }
        return clockSrcPath(src) == CLOCK_JS_PATH
    }

    private fun clockSrcPath(src: String): String? {
        val trimmed = src.trim()
        if (trimmed.isEmpty()) return null
        return try {
            val uri = if (trimmed.startsWith("http://") ||
                trimmed.startsWith("https://") ||
                trimmed.startsWith("/")
            ) {
                URI(trimmed)
            } else {
                URI("https://local.invalid/$trimmed")
            }
            uri.path
        } catch (_: Exception) {
            trimmed.substringBefore('?').substringBefore('#')
        }
    }

    /**
     * -1 in either end field means that opening tag was not found.
     */
    internal data class HtmlScan(
        val headTagEnd: Int,
        val htmlTagEnd: Int,
        val alreadyInjected: Boolean,
    )

    private fun addJavascriptInterface(view: WebView) {
        /**
         * put marks the view before the add, so a repeat call sees true and returns; a view whose
         * earlier add failed is marked false and is tried again on the next call.
         */
        if (javascriptInterfaceInstalled.put(view, true) == true) {
            return
        }

        try {
            view.addJavascriptInterface(TapTimeJavascriptInterface(), JS_INTERFACE_NAME)
        } catch (_: RuntimeException) {
            // Without the bridge the page script keeps counting from its embedded time.
            javascriptInterfaceInstalled[view] = false
        }
    }

    /**
     * Each entry allows the exact host and its subdomains; see isInjectableDocumentUrl.
     */
    private val INJECTABLE_HOST_SUFFIXES = listOf(
        "clock-host-one.example",
        "clock-host-two.example",
        "clock-host-three.example",
        "clock-host-four.example",
        "clock-host-five.example",
        "clock-host-six.example",
        "clock-host-seven.example",
        "clock-host-eight.example",
    )

    /**
     * Root-relative, so the browser requests it from the page's own origin, where intercept
     * answers it.
     */
    private val CLOCK_SCRIPT_TAG = "<script src=\"$CLOCK_JS_PATH\"></script>"

    /**
     * Only these codes become bounce pages; other 3xx codes are mapped to 200 by
     * statusCodeForWebResourceResponse and go down the normal path.
     */
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

    private val META_CHARSET = Regex(
        "<meta\\b[^>]*?(?:charset\\s*=\\s*[\"']?([A-Za-z0-9._-]+)|http-equiv\\s*=\\s*[\"']?content-type[\"'][^>]*charset=([A-Za-z0-9._-]+))",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    /**
     * Three alternatives: double-quoted, single-quoted, or bare up to whitespace or >.
     */
    private val SRC_ATTR = Regex(
        "src\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
        RegexOption.IGNORE_CASE,
    )

    internal fun statusCodeForWebResourceResponse(statusCode: Int): Int {
        // WebResourceResponse rejects 3xx status codes, so they are reported as 200.
        val clamped = statusCode.coerceIn(100, 599)
        // 302 gives 200, 42 gives 100, 700 gives 599, and 404 stays 404.
        return if (clamped in 300..399) 200 else clamped
    }

    internal fun isSameDocumentUrl(left: String?, right: String?): Boolean {
        if (left.isNullOrBlank() || right.isNullOrBlank()) return false
        if (left == right) return true
        return try {
            val leftUri = URI(left)
            val rightUri = URI(right)
            isSameOrigin(left, right) &&
                (leftUri.path.orEmpty()) == (rightUri.path.orEmpty()) &&
                (leftUri.query.orEmpty()) == (rightUri.query.orEmpty())
        } catch (_: Exception) {
            false
        }
    }

    // Origin comparison must respect effective ports (default 443 for https), not URI.port's -1.
    internal fun isSameOrigin(left: String?, right: String?): Boolean {
        if (left.isNullOrBlank() || right.isNullOrBlank()) return false
        return try {
            val leftUri = URI(left)
            val rightUri = URI(right)
            effectiveScheme(leftUri) == effectiveScheme(rightUri) &&
                (leftUri.host ?: "").lowercase(Locale.US) == (rightUri.host ?: "").lowercase(Locale.US) &&
                effectivePort(leftUri) == effectivePort(rightUri)
        } catch (_: Exception) {
            false
        }
    }

    private fun effectiveScheme(uri: URI): String = uri.scheme.orEmpty().lowercase(Locale.US)

    private fun effectivePort(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        effectiveScheme(uri) == "https" -> 443
        effectiveScheme(uri) == "http" -> 80
        else -> -1
    }

    /**
     * Builds the page script with tapNowMillis embedded as a number. now() asks the TapSDKTime
     * bridge on first use and whenever more than 250 ms of performance.now() has passed since the
     * last base was set. Otherwise it returns base plus elapsed time: a base of 1000000 set at
     * perf 100 and read at perf 300 gives 1000200. A bridge value that is NaN is ignored.
     */
    internal fun webClockPatchScript(tapNowMillis: Long = TapTime.currentTimeInMillis): String {
        // new Date() with no arguments uses now(), calls with arguments go straight to the native
        // Date, and Date() called as a function returns the current time as a string; parse, UTC
        // and prototype are shared with the native Date, so instanceof Date still holds.
        return """
            (function(){
              try {
                var tapTime = $tapNowMillis;
                var originPerf = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                window.__TAPSDK_WEB_CLOCK__ = {
                  tapTime: tapTime,
                  originPerf: originPerf,
                  nativeSynced: false
                };
                if (window.__TAPSDK_WEB_CLOCK_PATCHED__) return;
                window.__TAPSDK_WEB_CLOCK_PATCHED__ = true;
                var NativeDate = Date;
                function now() {
                  var state = window.__TAPSDK_WEB_CLOCK__;
                  var p = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                  try {
                    if (window.TapSDKTime && window.TapSDKTime.now) {
                      if (!state.nativeSynced || (p - state.originPerf) > 250) {
                        var nativeNow = Number(window.TapSDKTime.now());
                        if (!isNaN(nativeNow)) {
                          state.tapTime = nativeNow;
                          state.originPerf = p;
                          state.nativeSynced = true;
                          return nativeNow;
                        }
                      }
                    }
                  } catch (e) {}
                  return state.tapTime + (p - state.originPerf);
                }
                function TapDate(a, b, c, d, e, f, g) {
                  var date;
                  if (this instanceof TapDate || this instanceof NativeDate) {
                    switch (arguments.length) {
                      case 0: date = new NativeDate(now()); break;
                      case 1: date = new NativeDate(a); break;
                      case 2: date = new NativeDate(a, b); break;
                      case 3: date = new NativeDate(a, b, c); break;
                      case 4: date = new NativeDate(a, b, c, d); break;
                      case 5: date = new NativeDate(a, b, c, d, e); break;
                      case 6: date = new NativeDate(a, b, c, d, e, f); break;
                      default: date = new NativeDate(a, b, c, d, e, f, g);
                    }
                    return date;
                  }
                  return (new NativeDate(now())).toString();
                }
                TapDate.now = now;
                TapDate.parse = NativeDate.parse;
                TapDate.UTC = NativeDate.UTC;
                TapDate.prototype = NativeDate.prototype;
                Date = TapDate;
              } catch (e) {}
            })();
        """.trimIndent()
    }
}
