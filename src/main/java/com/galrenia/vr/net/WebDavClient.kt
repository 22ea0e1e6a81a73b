/*
 * Implements a blocking WebDAV client over raw sockets. The high-level calls (list, delete, move,
 * copy, mkcol, getBytes) build a method, URL, headers and optional body and hand them to
 * executeRequest, which loops over executeOnce to follow redirects and drops credentials on a
 * cross-origin hop. executeOnce opens a plain or TLS socket, writes one HTTP/1.1 request with
 * Connection: close, and readDavResponse parses the status line, headers and body framing under
 * fixed size limits. PROPFIND replies are turned into WebDavEntry items by a namespace-aware pull
 * parser. The URL helpers share parseDavUri, encodeIllegalUrlChars and percentDecode, so server
 * hrefs containing spaces or non-ASCII text still resolve.
 */
package com.galrenia.vr.net

import android.util.Base64
import android.util.Xml

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import org.xmlpull.v1.XmlPullParser

/**
 * 轻量 WebDAV 客户端。
 *
 * 直接基于 [Socket] 手写 HTTP/1.1，不依赖第三方 HTTP 库。
 *
 * 支持：TLS（`https://` → `SSLSocketFactory`，`endpointIdentificationAlgorithm = HTTPS`，沿用系统
 * 默认信任链，**不关证书校验**）、HTTP Basic、`Connection: close` 单次请求、PROPFIND/DELETE/MOVE/COPY、
 * 3xx 重定向（上限 [MAX_REDIRECTS] 跳）、`Transfer-Encoding: chunked` / `Content-Length` /
 * read-until-close 三种响应体分帧、URL 中非法码位的 percent-encode。
 *
 * **不支持**：WebDAV LOCK、digest 认证、压缩、HTTP Keep-Alive 复用。
 *
 * 所有方法**阻塞调用**——须从非主线程调用。协议/网络/超时一律归为 [WebDavException]。
 */
object WebDavClient {

    // region 常量

    private const val CONNECT_TIMEOUT_MS = 10_000
    /**
     * Set as soTimeout on the TCP socket and again on the TLS socket, so each blocking read waits
     * at most this long; the resulting SocketTimeoutException becomes a TIMEOUT error in
     * executeOnce.
     */
    private const val READ_TIMEOUT_MS = 15_000
    /**
     * Counts followed hops: the first request plus three redirects gives at most four requests,
     * and a fourth consecutive 3xx throws a SERVER error.
     */
    private const val MAX_REDIRECTS = 3

    /** 响应头单行上限（防恶意/畸形响应行撑爆内存）。 */
    private const val MAX_HEADER_LINE_BYTES = 16 * 1024

    /** 响应体硬上限（防恶意/异常大响应把内存撑爆）。 */
    private const val MAX_RESPONSE_BODY_BYTES = 16 * 1024 * 1024

    /** 请求头 `User-Agent` 的值。 */
    private const val USER_AGENT = ""

    // endregion

    // region URL / 文件名工具

    /**
     * 规范化用户输入的 WebDAV 请求基址：仅接受 `http(s)://`，[URI] 解析可构造且有主机名；尾部补 `/`。
     * 非法返回 null。
     */
    fun normalizeBaseUrl(raw: String): String? {
        // Surrounding whitespace is ignored, so a pasted value with trailing spaces still
        // validates.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true)
        ) return null
        // parseDavUri throws WebDavException on bad syntax; the catch turns that, and any other
        // failure, into null.
        return try {
            val uri = parseDavUri(trimmed)
            if (uri.host.isNullOrBlank()) null else if (trimmed.endsWith("/")) trimmed else "$trimmed/"
        } catch (_: Exception) {
            null
        }
    }

    /** 补尾部 `/` 使其作为「目录」使用（WebDAV Collection URL 约定）。 */
    fun directoryUrl(url: String): String = if (url.endsWith("/")) url else "$url/"

    /** 计算父目录 URL；到根目录（等于 [baseUrl]）或父目录不在 [baseUrl] 之下时返回 null。 */
    fun parentUrl(currentUrl: String, baseUrl: String): String? {
        val base = directoryUrl(baseUrl)
        val cur = directoryUrl(currentUrl)
        // Compares decoded forms, so "My%20Dir/" and "My Dir/" both count as the root and yield
        // null.
        if (percentDecodeSafe(cur).trimEnd('/') == percentDecodeSafe(base).trimEnd('/')) return null
        val trimmed = cur.trimEnd('/')
        val parent = trimmed.substringBeforeLast('/')
        // A string with no slash left, or with only whitespace before it, has no usable parent.
        if (parent.isBlank()) return null
        val parentDir = "$parent/"
        // This prefix check is on the raw strings, not decoded ones, so a parent that climbs above
        // the base returns null.
        return if (parentDir.startsWith(base)) parentDir else null
    }

    /**
     * 由目录 URL + 子项名构造子 URL（子项名做 URL 编码，空格编码为 `%20`；编码失败时原样拼接）。
     */
    fun childUrl(baseDirUrl: String, childName: String, isDirectory: Boolean): String {
        // The directory part is escaped for illegal code points only; escapes already present are
        // kept.
        val base = directoryUrl(encodeIllegalUrlChars(baseDirUrl))
        // URLEncoder does form encoding, turning space into "+" and a literal "+" into "%2B"
        // first, so replacing "+" afterwards only affects spaces: "my file+1.mp4" becomes
        // "my%20file%2B1.mp4". A "/" in the name is encoded too, so it cannot add path segments.
        val encoded = try { java.net.URLEncoder.encode(childName, "UTF-8").replace("+", "%20") } catch (_: Exception) { childName }
        val full = base + encoded
        return if (isDirectory) "$full/" else full
    }

    /** 显示用的人类可读路径（percent-decode 后的 rawPath；解析失败返回原 URL）。 */
    fun displayPath(url: String): String {
        // The return inside the catch leaves the whole function with the unmodified URL. Example:
        // ".../dav/My%20Docs/" gives "/dav/My Docs/".
        val raw = try { percentDecode(parseDavUri(url).rawPath ?: "") } catch (_: Exception) { return url }
        return if (raw.isBlank()) "/" else raw
    }

    /** 文件大小格式化；≤0 返回空串。 */
    fun formatSize(bytes: Long): String {
        // Zero and negative sizes, such as an unknown PROPFIND length stored as 0, show as an
        // empty string.
        if (bytes <= 0) return ""
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024
        val v = bytes.toDouble()
        return when {
            // Below 1 KiB the plain byte count is shown with no unit.
            v < kb -> "$bytes"
            // Locale.US fixes "." as the decimal separator; 1536 bytes gives "1.5 KB" and
            // 5,242,880 gives "5.00 MB".
            v < mb -> String.format(Locale.US, "%.1f KB", v / kb)
            v < gb -> String.format(Locale.US, "%.2f MB", v / mb)
            else -> String.format(Locale.US, "%.2f GB", v / gb)
        }
    }

    // endregion

    // region 文件类型识别（扩展名 + Content-Type 双重识别）

    /** 视频扩展名白名单。 */
    private val VIDEO_EXTENSIONS = setOf(
        "mp4", "mkv", "mov", "avi", "ts", "webm", "m4v", "3gp", "flv", "wmv"
    )
    /** 图片扩展名白名单。 */
    private val IMAGE_EXTENSIONS = setOf(
        "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif", "jfif", "tif", "tiff"
    )
    /** HLS 播放列表 MIME（扩展名不在白名单时也按视频识别）。 */
    private val HLS_MIMES = setOf("application/vnd.apple.mpegurl", "application/x-mpegurl")

    /**
     * The extension is tried first, then the MIME type with parameters stripped: a name without an
     * extension plus "Application/X-MpegURL; charset=utf-8" reduces to "application/x-mpegurl" and
     * counts as video.
     */
    fun isVideoFile(name: String, mimeType: String = ""): Boolean {
        // With no dot the default "" is used, and it matches no whitelist entry.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext in VIDEO_EXTENSIONS) return true
        val mime = mimeType.lowercase(Locale.US).substringBefore(';').trim()
        return mime.startsWith("video/") || mime in HLS_MIMES
    }

    /**
     * Same two-step check as isVideoFile, but with no extra MIME list beyond the image/ prefix.
     */
    fun isImageFile(name: String, mimeType: String = ""): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext in IMAGE_EXTENSIONS) return true
        val mime = mimeType.lowercase(Locale.US).substringBefore(';').trim()
        return mime.startsWith("image/")
    }

    // endregion

    // region 高层操作

    /**
     * PROPFIND（`Depth: 1`）列当前目录直接子项。
     * 非 207/200 抛 [WebDavException]；XML 解析失败 → [WebDavErrorKind.PARSE]。
     */
    fun list(url: String, user: String, password: String): List<WebDavEntry> {
        // The trailing-slash form is both the request target and the reference later used to drop
        // the directory's own entry from the results.
        val target = directoryUrl(url)
        // linkedMapOf keeps insertion order, so the headers go out on the wire in this order.
        val extraHeaders = linkedMapOf(
            "Depth" to "1",
            "Content-Type" to "application/xml; charset=utf-8",
            "Accept" to "application/xml, text/xml, */*"
        )
        val body = PROPFIND_BODY.toByteArray(StandardCharsets.UTF_8)
        val response = executeRequest("PROPFIND", target, user, password, extraHeaders, body)
        // A plain 200 is accepted as well as 207 Multi-Status.
        if (response.code != 207 && response.code != 200) {
            throw WebDavException(mapErrorKind(response.code), response.code)
        }
        // The body is already fully buffered, so parsing reads from memory, not from the closed
        // socket.
        return parseMultiStatus(response.body.inputStream(), target)
    }

    /** DELETE。仅 2xx 算成功，其余抛异常。 */
    fun delete(url: String, user: String, password: String) {
        // The URL is used as given; for a collection the caller decides whether to include the
        // trailing slash.
        ensureSuccess(executeRequest("DELETE", url, user, password))
    }

    /** MOVE（重命名 / 移动，带 `Overwrite` 头）。仅 2xx 算成功。 */
    fun move(sourceUrl: String, destUrl: String, user: String, password: String, overwrite: Boolean = false) {
        // Destination is sent verbatim, with no resolving or encoding here, so callers pass a full
        // URL. With "F", a WebDAV server refuses to replace an existing target, and that refusal
        // surfaces through ensureSuccess as an exception.
        val headers = linkedMapOf(
            "Destination" to destUrl,
            "Overwrite" to if (overwrite) "T" else "F"
        )
        ensureSuccess(executeRequest("MOVE", sourceUrl, user, password, headers))
    }

    /** COPY（复制，带 `Overwrite` 头与 `Depth: infinity`）。仅 2xx 算成功。 */
    fun copy(sourceUrl: String, destUrl: String, user: String, password: String, overwrite: Boolean = false) {
        // Depth infinity asks the server to copy a collection together with its whole subtree.
        val headers = linkedMapOf(
            "Destination" to destUrl,
            "Overwrite" to if (overwrite) "T" else "F",
            "Depth" to "infinity"
        )
        ensureSuccess(executeRequest("COPY", sourceUrl, user, password, headers))
    }

    /** 新建目录。仅 2xx 算成功。 */
    fun mkcol(url: String, user: String, password: String) {
        // Any non-2xx reply, for example when the parent is missing or the collection already
        // exists, throws via ensureSuccess.
        ensureSuccess(executeRequest("MKCOL", url, user, password))
    }

    /**
     * GET 读取完整响应体字节。
     * 非 2xx 抛 [WebDavException]；响应体超 [maxBytes] 抛 PARSE（防恶意大响应撑爆内存）。
     */
    fun getBytes(url: String, user: String, password: String, maxBytes: Int = 8 * 1024 * 1024): ByteArray {
        // Zero or negative limits are raised to 1, so a bad argument cannot switch the cap off.
        val limit = maxBytes.coerceAtLeast(1)
        // The limit is passed down as maxBodyBytes, so reading stops as soon as the body grows
        // past it rather than after downloading everything.
        val response = executeRequest("GET", url, user, password, maxBodyBytes = limit)
        if (response.code !in 200..299) {
            throw WebDavException(mapErrorKind(response.code), response.code)
        }
        if (response.body.size > limit) {
            // The limit is shown in whole MiB; the default 8,388,608 bytes displays as 8.
            throw WebDavException(WebDavErrorKind.PARSE, 0, "文件超过大小上限（${limit / 1024 / 1024}")
        }
        return response.body
    }

    private fun ensureSuccess(response: DavHttpResponse) {
        // 3xx codes never reach this point because executeRequest either follows or throws on
        // them.
        if (response.code !in 200..299) {
            throw WebDavException(mapErrorKind(response.code), response.code)
        }
    }

    /**
     * Only these four codes get a specific kind; everything else, including 412 and every 5xx,
     * maps to SERVER.
     */
    private fun mapErrorKind(code: Int): WebDavErrorKind = when (code) {
        401 -> WebDavErrorKind.AUTH
        403 -> WebDavErrorKind.FORBIDDEN
        404 -> WebDavErrorKind.NOT_FOUND
        408 -> WebDavErrorKind.TIMEOUT
        else -> WebDavErrorKind.SERVER
    }

    // endregion

    // region HTTP 执行（含 3xx 自处理 + 硬上限）

    private class DavHttpResponse(
        val code: Int,
        /** 小写 header 名 → 值（重定向取 `location`）。 */
        val headers: Map<String, String>,
        val body: ByteArray
    )

    /**
     * 执行请求，[MAX_REDIRECTS] 跳内 3xx 自处理，超限或无法解析跳转地址抛 SERVER 异常。
     * 跳转到不同源（协议/主机/端口任一不同）后不再携带认证头。
     */
    private fun executeRequest(
        method: String,
        url: String,
        user: String,
        password: String,
        extraHeaders: Map<String, String> = emptyMap(),
        requestBody: ByteArray? = null,
        maxBodyBytes: Int = MAX_RESPONSE_BODY_BYTES
    ): DavHttpResponse {
        /**
         * The same method, extra headers and body are re-sent on every hop; the method is not
         * rewritten to GET.
         */
        var currentUrl = url
        var currentUser = user
        var currentPassword = password
        var redirects = 0
        while (true) {
            val response = executeOnce(method, currentUrl, currentUser, currentPassword, extraHeaders, requestBody, maxBodyBytes)
            // Non-redirect responses, including 4xx and 5xx, are returned as they are for the
            // caller to judge.
            if (response.code !in 300..399) return response
            val location = response.headers["location"]
            if (location.isNullOrBlank() || redirects >= MAX_REDIRECTS) {
                throw WebDavException(WebDavErrorKind.SERVER, response.code)
            }
            // A relative Location is resolved against the URL of the hop that produced it, not the
            // original URL.
            val nextUrl = resolveHref(currentUrl, location) ?: throw WebDavException(WebDavErrorKind.SERVER, response.code)
            // Once cleared, the credentials stay empty for all later hops, even if a later hop
            // returns to the first origin.
            if (!sameOrigin(currentUrl, nextUrl)) {
                // An empty user makes executeOnce omit the Authorization header entirely.
                currentUser = ""
                currentPassword = ""
            }
            currentUrl = nextUrl
            redirects++
        }
    }

    /** 两个 URL 的协议、主机与（含默认值的）端口是否都相同；解析失败视为不同源。 */
    private fun sameOrigin(a: String, b: String): Boolean = try {
        val ua = parseDavUri(a)
        val ub = parseDavUri(b)
        val sa = ua.scheme?.lowercase(Locale.US)
        val sb = ub.scheme?.lowercase(Locale.US)
        val pa = if (ua.port != -1) ua.port else if (sa == "https") 443 else 80
        val pb = if (ub.port != -1) ub.port else if (sb == "https") 443 else 80
        // A missing scheme or host makes the pair different; host names compare
        // case-insensitively.
        sa != null && sa == sb && ua.host != null && ua.host.equals(ub.host, ignoreCase = true) && pa == pb
    } catch (_: Exception) {
        false
    }

    /** 单次 HTTP/1.1 请求（`Connection: close`）。 */
    private fun executeOnce(
        method: String,
        url: String,
        user: String,
        password: String,
        extraHeaders: Map<String, String>,
        requestBody: ByteArray?,
        maxBodyBytes: Int
    ): DavHttpResponse {
        // These checks run before the try, so their WebDavException reaches the caller directly
        // and no socket is opened.
        val uri = parseDavUri(url)
        val scheme = uri.scheme?.lowercase(Locale.US) ?: throw WebDavException(WebDavErrorKind.NETWORK, 0, url)
        if (scheme != "http" && scheme != "https") {
            throw WebDavException(WebDavErrorKind.NETWORK, 0, "不支持的地址：$url")
        }
        var host = uri.host ?: throw WebDavException(WebDavErrorKind.NETWORK, 0, url)
        // URI.host returns IPv6 literals in brackets; they are stripped for InetSocketAddress, and
        // hostHeaderValue adds them back.
        if (host.length > 2 && host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length - 1)
        val port = if (uri.port != -1) uri.port else if (scheme == "https") 443 else 80
        // The raw, still-escaped path is sent, so percent escapes reach the server unchanged; an
        // empty path becomes "/". Any fragment is never sent.
        var requestPath = uri.rawPath?.takeIf { it.isNotBlank() } ?: "/"
        val query = uri.rawQuery
        if (!query.isNullOrBlank()) requestPath = "$requestPath?$query"
        val bodyBytes = requestBody ?: EMPTY_BYTES

        var socket: Socket? = null
        return try {
            socket = openDavSocket(scheme, host, port)
            val output = BufferedOutputStream(socket.getOutputStream())
            // The whole request head is built as one string and written in a single buffered
            // write.
            val sb = StringBuilder(384)
            sb.append(method).append(' ').append(requestPath).append(" HTTP/1.1\r\n")
            sb.append("Host: ").append(hostHeaderValue(scheme, host, port)).append("\r\n")
            sb.append("User-Agent: ").append(USER_AGENT).append("\r\n")
            sb.append("Accept: */*\r\n")
            sb.append("Connection: close\r\n")
            // Credentials are sent only when the user is non-blank; a password alone sends
            // nothing.
            if (user.isNotBlank()) {
                sb.append("Authorization: ").append(basicAuth(user, password)).append("\r\n")
            }
            for ((name, value) in extraHeaders) sb.append(name).append(": ").append(value).append("\r\n")
            // Content-Length is always present, for example "Content-Length: 0" on DELETE, so the
            // server knows no body follows.
            sb.append("Content-Length: ").append(bodyBytes.size).append("\r\n")
            sb.append("\r\n")
            output.write(sb.toString().toByteArray(StandardCharsets.UTF_8))
            if (bodyBytes.isNotEmpty()) output.write(bodyBytes)
            output.flush()

            // The response is read completely before finally closes the socket, which is why the
            // body is a ByteArray rather than a stream.
            readDavResponse(BufferedInputStream(socket.getInputStream()), maxBodyBytes)
        } catch (e: WebDavException) {
            // Already-classified errors, such as PARSE from the reader, pass through without being
            // rewrapped as NETWORK.
            throw e
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first to
            // keep the TIMEOUT kind.
            throw WebDavException(WebDavErrorKind.TIMEOUT, 0, e.message, e)
        } catch (e: IOException) {
            throw WebDavException(WebDavErrorKind.NETWORK, 0, e.message, e)
        } catch (e: Exception) {
            throw WebDavException(WebDavErrorKind.NETWORK, 0, e.message, e)
        } finally {
            // Runs on every path; closing the TLS socket also closes the underlying TCP socket
            // because of autoClose.
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * 建立（https 时含 TLS 握手 + 主机名校验的）连接。非 IP 主机设置 SNI；证书校验沿用系统默认，
     * **不引入全部信任的 TrustManager**。
     */
    private fun openDavSocket(scheme: String, host: String, port: Int): Socket {
        // Plain HTTP needs only a TCP connect with the connect timeout, then the read timeout.
        if (scheme == "http") {
            val plain = Socket()
            plain.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            plain.soTimeout = READ_TIMEOUT_MS
            return plain
        }
        // TCP is connected first with an explicit timeout, and TLS is layered on top afterwards,
        // so the connect timeout also covers HTTPS.
        val raw = Socket()
        raw.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        raw.soTimeout = READ_TIMEOUT_MS
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val ssl = try {
            // The TLS layer is created on the already-connected socket; its host argument feeds
            // hostname checks.
            factory.createSocket(raw, host, port, true /* = autoClose，随外层 socket 关闭 */) as SSLSocket
        } catch (e: Exception) {
            // No TLS wrapper owns the raw socket yet, so it is closed here to avoid leaking it.
            try { raw.close() } catch (_: Exception) {}
            throw IOException("${e.message}", e)
        }
        ssl.useClientMode = true
        // 明确开启主机名校验；IP 字面量主机不设 SNI。
        try {
            // sslParameters hands back a copy, so changes take effect only when it is assigned
            // back below.
            val params = ssl.sslParameters
            // With "HTTPS" endpoint identification, the handshake fails when the certificate does
            // not match the host.
            params.endpointIdentificationAlgorithm = "HTTPS"
            if (!isIpLiteralHost(host)) {
                // SNIHostName rejects names it considers invalid; that case is ignored and the
                // default SNI behaviour applies.
                try { params.serverNames = listOf(SNIHostName(host)) } catch (_: Exception) { /* 不支持则沿用默认 SNI */ }
            }
            ssl.sslParameters = params
        } catch (e: Exception) {
            // 设不了主机名校验参数 → 拒绝使用不校验主机名的连接。
            try { ssl.close() } catch (_: Exception) {}
            throw IOException("${e.message}", e)
        }
        ssl.soTimeout = READ_TIMEOUT_MS
        // An explicit handshake makes certificate and hostname failures appear here as an
        // IOException, which executeOnce maps to NETWORK, instead of during the first write.
        ssl.startHandshake() // 握手异常在此抛出
        return ssl
    }

    /** 解析响应：循环跳过 1xx 信息响应（如 100 Continue），读响应头 + 按分帧读响应体。 */
    private fun readDavResponse(input: BufferedInputStream, maxBodyBytes: Int): DavHttpResponse {
        // These hold the last status read; the headers of any 1xx response are overwritten by the
        // next one.
        var headers: Map<String, String> = emptyMap()
        var code = 0
        // 循环：连续多段 1xx 信息响应逐个读头，不读 body；
        // 任一状态行格式不合法直接抛 PARSE。
        while (true) {
            // End of stream before any status line, such as a server closing right away, is a
            // NETWORK error.
            val statusLine = readHeaderLine(input) ?: throw WebDavException(WebDavErrorKind.NETWORK, 0, "")
            code = parseStatusCode(statusLine)
            headers = readHeaders(input)
            // Only the final response has a body; 1xx responses carry headers only.
            if (code !in 100..199) break // 真正的最终响应（2xx/3xx/4xx/5xx）→ 跳出读 body
        }
        val body = readBodyBytes(input, headers, maxBodyBytes)
        return DavHttpResponse(code, headers, body)
    }

    /** 状态行 `HTTP/1.1 207 Multi-Status` → 207；格式不合法抛 PARSE。 */
    private fun parseStatusCode(statusLine: String): Int =
        statusLine.split(" ", limit = 3).getOrNull(1)?.toIntOrNull()
            ?: throw WebDavException(WebDavErrorKind.PARSE, 0, "响应状态行无效：$statusLine")

    /**
     * 读一行（以 `CRLF` 或 `LF` 结尾，剥去行终止符）。EOF 且未读到任何字节返回 `null`，
     * 否则按当前已读段返回。单行长度超 [MAX_HEADER_LINE_BYTES] 抛 PARSE（防恶意/畸形响应撑爆内存）。
     * ISO-8859-1 解码（HTTP 头字节透明）。
     */
    private fun readHeaderLine(input: InputStream): String? {
        // Collects the raw bytes of one line; the terminator is not stored.
        val line = ByteArrayOutputStream(128)
        // Tells end of stream on an empty line (null) apart from a last line without a terminator
        // (returned as is).
        var any = false
        while (true) {
            val b = input.read()
            if (b == -1) {
                // A partial final line is returned without CR stripping.
                return if (any) line.toByteArray().toString(StandardCharsets.ISO_8859_1) else null
            }
            any = true
            if (b == '\n'.code) break
            // The check runs before writing, so at most 16,384 bytes are kept and the next byte
            // throws.
            if (line.size() >= MAX_HEADER_LINE_BYTES) {
                throw WebDavException(WebDavErrorKind.PARSE, 0, "服务器响应行过长")
            }
            line.write(b)
        }
        val bytes = line.toByteArray()
        // 剥去行终止符：LF 前若紧跟 CR 则一并剥去
        val end = if (bytes.isNotEmpty() && bytes[bytes.size - 1] == '\r'.code.toByte()) bytes.size - 1 else bytes.size
        // ISO-8859-1 maps each byte to one char, so decoding header bytes cannot fail.
        return String(bytes, 0, end, StandardCharsets.ISO_8859_1)
    }

    /** 读响应头直到空行（CRLF/LF 均可；续行折叠到上一头部的值，以空格拼接）。 */
    private fun readHeaders(input: InputStream): Map<String, String> {
        // Names are keys in a HashMap, so a repeated header keeps only its last value.
        val headers = HashMap<String, String>()
        var lastName: String? = null
        while (true) {
            // End of stream also ends the header block, leaving whatever was collected.
            val line = readHeaderLine(input) ?: break
            if (line.isEmpty()) break
            // Folded continuation: "X: a" followed by " b" yields "a b".
            if ((line.startsWith(" ") || line.startsWith("\t")) && lastName != null) {
                headers[lastName] = ((headers[lastName] ?: "") + " " + line.trim()).trim()
                continue
            }
            val colon = line.indexOf(':')
            // Lines with no colon, or starting with one, are skipped.
            if (colon <= 0) continue
            // Names are lowercased, which is why lookups use keys such as "location" and
            // "content-length".
            val name = line.substring(0, colon).trim().lowercase(Locale.US)
            headers[name] = line.substring(colon + 1).trim()
            lastName = name
        }
        return headers
    }

    /** 按分帧读响应体，累计不超过 [maxBodyBytes]（超限抛 PARSE）。 */
    private fun readBodyBytes(input: InputStream, headers: Map<String, String>, maxBodyBytes: Int): ByteArray {
        // Chunked framing takes priority over any Content-Length that is also present.
        val te = headers["transfer-encoding"]?.lowercase(Locale.US).orEmpty()
        if (te.contains("chunked")) return readChunkedBody(input, maxBodyBytes)
        // A missing or unparsable length becomes -1, which selects read-until-close; that works
        // because every request sends Connection: close.
        val contentLength = headers["content-length"]?.trim()?.toLongOrNull() ?: -1L
        // A declared length over the cap is rejected before any body byte is read.
        if (contentLength > maxBodyBytes) throw WebDavException(WebDavErrorKind.PARSE, 0, "服务器响应过大")
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        if (contentLength >= 0) {
            var remaining = contentLength
            while (remaining > 0) {
                // Never asks for more than the remaining declared bytes, so nothing past the body
                // is consumed.
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read == -1) break
                out.write(buffer, 0, read)
                remaining -= read
                // Checked after each write, so the body can exceed the cap by less than one buffer
                // before the error.
                if (out.size() > maxBodyBytes) throw WebDavException(WebDavErrorKind.PARSE, 0, "服务器响应过大")
            }
        } else {
            // With no length, data is accepted until the server closes the connection, still
            // bounded by the cap.
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                out.write(buffer, 0, read)
                if (out.size() > maxBodyBytes) throw WebDavException(WebDavErrorKind.PARSE, 0, "服务器响应过大")
            }
        }
        return out.toByteArray()
    }

    /**
     * Decodes HTTP/1.1 chunked framing into one byte array with the same size cap.
     */
    private fun readChunkedBody(input: InputStream, maxBodyBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            // End of stream before the zero-size chunk ends the loop and returns the data read so
            // far.
            val sizeLine = readHeaderLine(input) ?: break
            // Blank lines between chunks are skipped.
            if (sizeLine.isEmpty()) continue
            // Chunk extensions after ";" are ignored: "1a;x=y" means 26 bytes.
            val hex = sizeLine.substringBefore(';').trim()
            // A size line that is not hex, or a value too large for Int, is a PARSE error.
            val chunkSize = hex.toIntOrNull(16) ?: throw WebDavException(WebDavErrorKind.PARSE, 0, "")
            if (chunkSize == 0) {
                // 0 帧后跳过 trailer 头直到空行。
                while (true) {
                    val trailer = readHeaderLine(input) ?: break
                    if (trailer.isEmpty()) break
                }
                break
            }
            var remaining = chunkSize
            while (remaining > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                // A stream ending inside a chunk counts as corrupt framing, unlike end of stream
                // between chunks.
                if (read == -1) throw WebDavException(WebDavErrorKind.PARSE, 0, "")
                out.write(buffer, 0, read)
                remaining -= read
                if (out.size() > maxBodyBytes) throw WebDavException(WebDavErrorKind.PARSE, 0, "服务器响应过大")
            }
            // Without this read, the CRLF after the chunk data would be taken as the next size
            // line.
            readHeaderLine(input) // 消耗分块数据后的 CRLF
        }
        return out.toByteArray()
    }

    /** `Host` 头值：IPv6 加方括号；http 80 / https 443 之外的非默认端口附加 `:port`。 */
    private fun hostHeaderValue(scheme: String, host: String, port: Int): String {
        // Example: host "::1", port 8443 over https gives "[::1]:8443"; "h" on port 443 gives just
        // "h".
        val isDefaultPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
        val hostPart = if (host.contains(':')) "[$host]" else host
        return if (isDefaultPort) hostPart else "$hostPart:$port"
    }

    /** [host] 是否为 IP 字面量（IPv4 / IPv6）；IP 主机不设置 SNI。 */
    private fun isIpLiteralHost(host: String): Boolean =
        host.contains(':') || host.matches(IPV4_LITERAL)

    /**
     * 解析 PROPFIND Multi-Status，提取除请求目录自身外的文件条目。
     * 解析失败 → [WebDavErrorKind.PARSE]（不把损坏响应吞成空列表）。
     */
    private fun parseMultiStatus(stream: InputStream, requestUrl: String): List<WebDavEntry> {
        // Entries are added in document order.
        val entries = ArrayList<WebDavEntry>()
        try {
            val parser = Xml.newPullParser()
            // With namespaces enabled, parser.name is the local name, so "d:response" and
            // "D:response" both match "response".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            // A null encoding lets the parser take the charset from the XML declaration or the
            // byte order mark.
            parser.setInput(BufferedInputStream(stream), null)

            var inResponse = false
            var href: String? = null
            var displayName: String? = null
            var isCollection = false
            var contentLength = 0L
            var contentType = ""

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "response" -> {
                            // Every field is reset per response element, so values never carry
                            // over from a previous entry.
                            inResponse = true
                            href = null; displayName = null; isCollection = false
                            contentLength = 0L; contentType = ""
                        }
                        "href" -> if (inResponse && href == null) href = nextTextSafe(parser)
                        "displayname" -> if (inResponse) displayName = nextTextSafe(parser)
                        "collection" -> if (inResponse) isCollection = true
                        "getcontentlength" -> if (inResponse) {
                            // nextText leaves the parser on the END_TAG, and the loop continues
                            // from there; a non-numeric length is stored as 0.
                            contentLength = nextTextSafe(parser).trim().toLongOrNull() ?: 0L
                        }
                        "getcontenttype" -> if (inResponse) {
                            contentType = nextTextSafe(parser).trim()
                        }
                    }
                    // The entry is built when its response element closes, once all properties
                    // inside it have been seen.
                    XmlPullParser.END_TAG -> if (parser.name == "response" && inResponse) {
                        // A blank or unresolvable href drops the entry.
                        val resolved = href?.takeIf { it.isNotBlank() }?.let { resolveHref(requestUrl, it) }
                        // The PROPFIND result lists the requested collection itself; it is
                        // filtered out so only children remain.
                        if (resolved != null && !sameDirectory(resolved, requestUrl)) {
                            entries.add(
                                WebDavEntry(
                                    name = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: nameFromHref(resolved),
                                    href = resolved,
                                    isDirectory = isCollection,
                                    size = contentLength,
                                    mimeType = contentType
                                )
                            )
                        }
                        // Tags outside a response element are ignored until the next one opens.
                        inResponse = false
                    }
                }
                // Advances through every event until END_DOCUMENT.
                event = parser.next()
            }
        } catch (e: WebDavException) {
            // Lets WebDavException through unchanged; any other failure is reported as PARSE.
            throw e
        } catch (e: Exception) {
            // 损坏 / 非 XML 的响应体须上报解析错误，而不是当成「空文件夹」掩盖问题。
            throw WebDavException(WebDavErrorKind.PARSE, 0, e.message, e)
        }

        return entries
    }

    /** HTTP Basic 认证头值（凭据按 UTF-8 编码后 Base64，无换行）。 */
    internal fun basicAuth(user: String, password: String): String {
        // Example: user "a", password "b" encodes "a:b" to "Basic YTpi".
        val raw = "$user:$password".toByteArray(StandardCharsets.UTF_8)
        // NO_WRAP keeps the Base64 on one line; a line break would split the header.
        return "Basic " + Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    /** 取当前标签文本但不抛异常（失败返回空串）。 */
    private fun nextTextSafe(parser: XmlPullParser): String = try {
        // nextText throws when the element has child elements; such a property then reads as "".
        parser.nextText()
    } catch (_: Exception) {
        ""
    }

    /**
     * 把 `href`（绝对路径 / 绝对 URL / 相对路径）解析为完整 URL。带 `http(s)` 前缀直接返回；
     * `//host/...` 补协议；以 `/` 起首的绝对路径拼为 `scheme://authority + path`；其余经 [URI.resolve]。
     * 失败返回 null。
     */
    private fun resolveHref(baseUrl: String, href: String): String? = try {
        // Encoding comes first, so hrefs with raw spaces or non-ASCII text still parse.
        val h = encodeIllegalUrlChars(href.trim()) // 先对非法码位做 %-编码
        when {
            h.startsWith("http://", ignoreCase = true) || h.startsWith("https://", ignoreCase = true) -> h
            // A scheme-relative href takes the scheme of the base URL.
            h.startsWith("//") -> "${parseDavUri(baseUrl).scheme}:$h"
            h.startsWith("/") -> {
                val base = parseDavUri(baseUrl)
                "${base.scheme}://${base.rawAuthority}$h"
            }
            else -> parseDavUri(baseUrl).resolve(h).toString()
        }
    } catch (_: Exception) {
        // Any parse failure yields null, and the caller drops the entry or the redirect.
        null
    }

    /** 从 href 的路径取末段并 percent-decode 作名字（`displayname` 缺失时的兜底）。 */
    private fun nameFromHref(url: String): String {
        // Example: ".../dav/My%20Clip.mp4" gives "My Clip.mp4", and ".../dav/Sub/" gives "Sub"
        // after the trailing slash is trimmed.
        val path = try { parseDavUri(url).rawPath } catch (_: Exception) { null }
        val raw = path ?: url
        return percentDecode(raw.trimEnd('/').substringAfterLast('/'))
    }

    /** 判断两个 URL 是否指向同一目录（percent-decode 后忽略大小写比较）。 */
    private fun sameDirectory(a: String, b: String): Boolean {
        val da = percentDecodeSafe(a).trimEnd('/')
        val db = percentDecodeSafe(b).trimEnd('/')
        return da.equals(db, ignoreCase = true)
    }

    /** UTF-8 percent-decode，解码失败返回原串。 */
    private fun percentDecodeSafe(text: String): String = percentDecode(text)

    /**
     * URLDecoder turns "+" into a space, so "+" is escaped first to keep it literal: "a+b%20c"
     * gives "a+b c".
     */
    private fun percentDecode(text: String): String = if (text.isEmpty()) text else try {
        java.net.URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) {
        // Malformed escapes such as "%zz" make URLDecoder throw, and the input is then returned
        // unchanged.
        text
    }

    /**
     * 以「容错」方式把 URL 解析为 [URI]：先走严格 [URI] 解析；解析失败再做 [encodeIllegalUrlChars] 后
     * 重试。两者都失败才抛 [WebDavException]（NETWORK）。
     */
    private fun parseDavUri(url: String): URI {
        try {
            // Well-formed URLs are used exactly as given.
            return URI(url)
        } catch (_: URISyntaxException) { /* 不抛：回退到对非法码位的 %-编码重试 */ }
        try {
            // A second attempt with illegal code points escaped, e.g. a raw space becomes "%20".
            return URI(encodeIllegalUrlChars(url))
        } catch (e: Exception) {
            throw WebDavException(WebDavErrorKind.NETWORK, 0, url)
        }
    }

    /**
     * 给 [URI] 构造拒绝的码位做 %-编码：合法字符保留不动，非法码位按其 UTF-8 字节表示逐字节 %-编码。
     * 全部合法时原样返回。
     */
    private fun encodeIllegalUrlChars(url: String): String {
        // A first pass returns the input untouched when nothing needs escaping.
        var i = 0
        var anyIllegal = false
        while (i < url.length) {
            // Iterating by code point keeps a surrogate pair together as one character.
            val cp = Character.codePointAt(url, i)
            if (!isLegalUrlChar(cp)) { anyIllegal = true; break }
            i += Character.charCount(cp)
        }
        if (!anyIllegal) return url
        val sb = StringBuilder(url.length + 32)
        i = 0
        while (i < url.length) {
            val cp = Character.codePointAt(url, i)
            if (isLegalUrlChar(cp)) {
                sb.appendCodePoint(cp)
            } else {
                // 非法码位：其 UTF-8 字节逐字节 %-编码（孤立代理项会被编码为替换字符字节）
                for (b in String(Character.toChars(cp)).toByteArray(StandardCharsets.UTF_8)) {
                    // Example: "é" is UTF-8 bytes C3 A9, giving "%C3%A9"; masking each nibble
                    // ignores the sign extension of negative bytes.
                    sb.append('%')
                    sb.append(HEX_DIGITS[(b.toInt() shr 4) and 0xF])
                    sb.append(HEX_DIGITS[b.toInt() and 0xF])
                }
            }
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    /** 可原样放进 URL 的码位：可见 ASCII 字符中除 `"<>\^`{|}` 以外的字符。 */
    private fun isLegalUrlChar(codePoint: Int): Boolean {
        // Space, control characters, DEL and every non-ASCII code point are illegal. "%" is legal,
        // so existing escapes are never encoded twice.
        if (codePoint <= 0x20 || codePoint >= 0x7F) return false
        val c = codePoint.toChar()
        return c != '"' && c != '<' && c != '>' && c != '\\' && c != '^' && c != '`' &&
            c != '{' && c != '|' && c != '}'
    }

    // endregion

    private val PROPFIND_BODY = """
        <?xml version="1.0" encoding="utf-8"?>
        <d:propfind xmlns:d="DAV:">
          <d:prop>
            <d:displayname/>
            <d:resourcetype/>
            <d:getcontentlength/>
            <d:getcontenttype/>
          </d:prop>
        </d:propfind>
    """.trimIndent()

    /**
     * Uppercase hex digits for the escapes written by encodeIllegalUrlChars.
     */
    private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()
    /**
     * Used with matches, so the whole host must be four dot-separated groups of one to three
     * digits.
     */
    private val IPV4_LITERAL = Regex("""\d{1,3}(\.\d{1,3}){3}""")
    /**
     * Shared empty body for requests without one, which produces "Content-Length: 0".
     */
    private val EMPTY_BYTES = ByteArray(0)
}
