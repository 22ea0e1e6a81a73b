/*
 * Wraps jcifs SMB access to one host at a time: listing shares and folders, reading small files,
 * opening random-access handles for large media, and doing delete, move, rename, copy and
 * create-folder inside a share. Each public entry point checks its path arguments before any
 * network call. It then passes a block to withContext, which reuses a cached CIFSContext for the
 * host-and-credential key or tries new candidate contexts, and caches the first one that works.
 * Paths are built segment by segment from the share root, and a trailing slash marks a directory.
 * Errors are turned by mapException into SmbAuthException or SmbNetworkException with messages the
 * user can read.
 */
package com.galrenia.vr.smb

import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Collections
import java.util.Locale
import java.util.Properties
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import jcifs.CIFSContext
import jcifs.CIFSException
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtStatus
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import jcifs.smb.SmbRandomAccessFile

object SmbManager {

    private const val TAG = "SmbManager"

    /** 匿名探测超时 */
    private const val ANONYMOUS_PROBE_TIMEOUT_MS = 8_000L
    /**
     * Default read cap for readFileBytes: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private const val DEFAULT_MAX_READ_BYTES = 2 * 1024 * 1024

    /** 复制用缓冲区大小 */
    private const val COPY_BUFFER_SIZE = 256 * 1024

    /** 目录递归复制深度上限 */
    private const val MAX_COPY_DEPTH = 32

    /**
     * Keyed by cacheKey. An entry is added only after a block has succeeded on that context. It is
     * removed when a reused context throws, and the whole map is emptied by clearSessions.
     */
    private val contextCache = ConcurrentHashMap<String, CIFSContext>()
    /**
     * Hosts where a call with credentials has succeeded. Once a host is here, an anonymous call
     * that misses the cache fails at once instead of probing. clearSessions does not empty this
     * set.
     */
    private val authenticatedHosts = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // 访客/匿名会话不强制 IPC 签名
    private val baseContext: CIFSContext by lazy(BaseContextProvider)
    private val guestBaseContext: CIFSContext by lazy(GuestBaseContextProvider)

    /**
     * Timeouts are in milliseconds: 5 s to connect, 30 s for a response, and 60 s for the socket
     * and the session. The receive buffer is 524288 bytes (512 KiB) and the send buffer is 262144
     * bytes (256 KiB). DFS is disabled and signing is preferred, while IPC signing is set by the
     * argument.
     */
    internal fun createBaseContext(ipcSigningEnforced: Boolean): CIFSContext {
        val props = Properties()
        props.setProperty("jcifs.smb.client.connTimeout", "5000")
        props.setProperty("jcifs.smb.client.responseTimeout", "30000")
        props.setProperty("jcifs.smb.client.soTimeout", "60000")
        props.setProperty("jcifs.smb.client.sessionTimeout", "60000")
        props.setProperty("jcifs.smb.client.rcv_buf_size", "524288")
        props.setProperty("jcifs.smb.client.sendbufsize", "262144")
        props.setProperty("jcifs.smb.client.useLargeReadWrite", "true")
        props.setProperty("jcifs.smb.client.maxMpxCount", "20")
        props.setProperty("jcifs.smb.client.dfs.disabled", "true")
        props.setProperty("jcifs.smb.client.signingPreferred", "true")
        props.setProperty("jcifs.smb.client.ipcSigningEnforced", ipcSigningEnforced.toString())
        props.setProperty("jcifs.netbios.cachePolicy", "0")
        // If jcifs rejects these properties, the context is built from an empty Properties, so
        // library defaults apply; the cause is logged.
        val cfg = try {
            PropertyConfiguration(props)
        } catch (e: CIFSException) {
            Log.w(TAG, "", e)
            PropertyConfiguration(Properties())
        }
        return BaseContext(cfg)
    }

    /**
     * The public operations only build an action object for their arguments and hand it to
     * withContext as the block to run.
     */
    fun listShares(host: String, credentials: SmbCredentials?): List<String> =
        withContext(host, credentials, ListSharesAction(host))

    fun listDirectory(host: String, share: String, path: String, credentials: SmbCredentials?): List<SmbEntry> =
        withContext(host, credentials, ListDirectoryAction(host, share, path))

    /** 视频大文件：随机访问，避免整段读入内存 */
    fun openRandomAccess(host: String, share: String, path: String, credentials: SmbCredentials?): SmbRandomAccessFile =
        withContext(host, credentials, OpenRandomAccessAction(host, share, path))

    /**
     * The check runs before connecting. "/Movies/a.mkv/" becomes "Movies/a.mkv", while "/" trims
     * to empty and throws.
     */
    fun fileSize(host: String, share: String, path: String, credentials: SmbCredentials?): Long {
        val trimmed = path.trim('/')
        if (share.isBlank() || trimmed.isEmpty()) {
            throw SmbNetworkException("文件路径无效")
        }
        return withContext(host, credentials, FileSizeAction(host, share, trimmed))
    }

    /** 只读小文件（字幕、元数据等），不用于整段视频 */
    fun readFileBytes(
        host: String,
        share: String,
        path: String,
        credentials: SmbCredentials?,
        maxBytes: Int = DEFAULT_MAX_READ_BYTES,
    ): ByteArray {
        // A cap of 0 or below becomes 1, so the read buffer always has room for at least one byte.
        val cap = maxBytes.coerceAtLeast(1)
        return withContext(host, credentials, ReadFileBytesBlock(host, share, path, cap))
    }

    /** 扫描视频同目录下的外挂字幕文件（仅本次请求期间读目录，不做缓存） */
    fun listSubtitleSidecars(
        host: String,
        share: String,
        videoPath: String,
        credentials: SmbCredentials?,
    ): List<SmbSubtitleFile> {
        // Example: "/Movies/Film.2020.mkv" trims to "Movies/Film.2020.mkv", which gives videoName
        // "Film.2020.mkv", baseName "Film.2020" and parentPath "Movies".
        val trimmedVideo = videoPath.trim('/')
        val videoName = trimmedVideo.substringAfterLast('/')
        if (videoName.isEmpty()) return emptyList()
        // A name with no dot is its own base name. A name like ".mkv" gives an empty base name,
        // and the method returns no subtitles.
        val baseName = videoName.substringBeforeLast('.', missingDelimiterValue = videoName)
        if (baseName.isEmpty()) return emptyList()
        // With no slash, as in "a.mkv", the parent is "", and listDirectory treats that as the
        // share root.
        val parentPath = trimmedVideo.substringBeforeLast('/', missingDelimiterValue = "")
        // This is a separate withContext call, so it reuses or opens a session on its own.
        val entries = listDirectory(host, share, parentPath, credentials)
        return entries
            .filter { !it.isDirectory }
            .mapNotNull { entry ->
                val ext = entry.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                if (!SmbSubtitleHelper.isSupportedExtension(ext)) return@mapNotNull null
                if (!SmbSubtitleHelper.isSidecarNameFor(entry.name, baseName)) return@mapNotNull null
                SmbSubtitleFile(
                    entry.name,
                    entry.path,
                    ext,
                    entry.size,
                    entry.lastModified,
                )
            }
            .sortedWith(SubtitleNameOrder)
    }

    /**
     * The host is used as it is. The share goes through encodeSegment, for example "My Share"
     * becomes "My%20Share". The path is split on '/', empty pieces are dropped, and each piece
     * goes through PathSegmentEncoder.
     */
    fun buildSmbUri(host: String, share: String, path: String): String {
        val encodedShare = encodeSegment(share)
        val segments = path.split('/').filter { it.isNotEmpty() }.joinToString("/", transform = PathSegmentEncoder)
        return if (segments.isEmpty()) "smb://$host/$encodedShare/" else "smb://$host/$encodedShare/$segments"
    }

    /**
     * 删除文件，或删除空文件夹。
     * - relativePath：相对该共享根目录的路径；不能为空（不能删共享根目录）。
     */
    fun delete(host: String, share: String, relativePath: String, credentials: SmbCredentials?): Boolean {
        // Leading and trailing slashes are removed so that "/" and "" are both caught as the share
        // root.
        val normalizedRelative = relativePath.trim('/')
        if (share.isBlank()) {
            throw SmbNetworkException("不能操作共享根目录")
        }
        if (normalizedRelative.isEmpty()) {
            throw SmbNetworkException("不能删除共享根目录")
        }
        // The target is resolved inside the session before DeleteAction runs with the normalized
        // relative path.
        return withContext(host, credentials) { ctx ->
            val target = resolvePath(host, share, normalizedRelative, ctx)
            DeleteAction(host, share, normalizedRelative)(ctx)
        }
    }

    /**
     * 移动文件或文件夹到同共享内目标目录。
     * - sourceRelPath：源相对路径（不能为空）。
     * - destDirRelPath：目标父目录相对路径；空字符串表示共享根目录。
     */
    fun move(
        host: String,
        share: String,
        sourceRelPath: String,
        destDirRelPath: String,
        credentials: SmbCredentials?,
    ): Boolean {
        val src = sourceRelPath.trim('/')
        val destDir = destDirRelPath.trim('/')
        if (share.isBlank()) {
            throw SmbNetworkException("不能操作共享根目录")
        }
        if (src.isEmpty()) {
            throw SmbNetworkException("不能移动共享根目录")
        }
        // Stops a folder from moving into itself or into its own subtree. With src "a/b", destDir
        // "a/b" and "a/b/c" are rejected, but "a/bc" is allowed because the prefix check includes
        // the slash.
        if (destDir == src || (destDir.isNotEmpty() && destDir.startsWith("$src/"))) {
            throw SmbNetworkException("不能把文件夹移动到它自己或它的子目录里")
        }
        return withContext(host, credentials) { ctx ->
            val source = resolvePath(host, share, src, ctx)
            // An empty destDir means the share root, which resolveDirectory would also return, but
            // here it is built directly.
            val destParent = if (destDir.isEmpty()) {
                shareRoot(host, share, ctx)
            } else {
                resolveDirectory(host, share, destDir, ctx)
            }
            // exists() and isDirectory() are server round trips made in the same session that the
            // move will use.
            if (!destParent.exists() || !destParent.isDirectory()) {
                throw SmbNetworkException("目标位置不存在或不是文件夹")
            }
            val fileName = src.substringAfterLast('/')
            val destName = fileName.trimEnd('/')
            // Rejects a last segment that is "." or "..", for example src "a/..".
            if (destName.isEmpty() || destName == "." || destName == "..") {
                throw SmbNetworkException("源文件名无效")
            }
            // 服务器端改名实现移动
            MoveAction(host, share, src, destDir)(ctx)
        }
    }

    /**
     * 重命名文件或文件夹（仅改名称，不移动目录）。
     * - path：相对共享根目录的路径。
     */
    fun rename(
        host: String,
        share: String,
        path: String,
        newName: String,
        credentials: SmbCredentials?,
    ): Boolean {
        val normalizedPath = path.trim('/')
        val normalizedName = newName.trim()
        if (share.isBlank()) {
            throw SmbNetworkException("不能操作共享根目录")
        }
        if (normalizedPath.isEmpty()) {
            throw SmbNetworkException("不能重命名共享根目录")
        }
        // The name is validated before any connection, so a bad name never reaches the server.
        validateNewName(normalizedName)
        val parentPath = normalizedPath.substringBeforeLast('/', missingDelimiterValue = "")
        val oldName = normalizedPath.substringAfterLast('/')
        // Renaming to the identical name succeeds without contacting the server.
        if (oldName == normalizedName) return true
        // For example, "Movie.MKV" to "movie.mkv" differs only in case, and a server that ignores
        // case sees it as the same name.
        val caseOnlyChange = oldName.equals(normalizedName, ignoreCase = true)
        return withContext(host, credentials) { ctx ->
            val source = resolvePath(host, share, normalizedPath, ctx)
            val parentDir = if (parentPath.isEmpty()) {
                shareRoot(host, share, ctx)
            } else {
                resolveDirectory(host, share, parentPath, ctx)
            }
            if (!parentDir.exists() || !parentDir.isDirectory()) {
                throw SmbNetworkException("父目录不存在或不是文件夹")
            }
            try {
                // When the rename throws, the outcome is worked out again. If the new name now
                // exists, or that check fails, the error stands. For a case-only change this
                // becomes a clearer message, because a server that ignores case reports the old
                // file as the target.
                RenameBlock(host, share, normalizedPath, parentPath, normalizedName, caseOnlyChange)(ctx)
            } catch (e: Exception) {
                val targetExists = try {
                    SmbFile(parentDir, normalizedName).exists()
                } catch (_: Exception) {
                    true
                }
                if (targetExists) {
                    if (caseOnlyChange) {
                        throw SmbNetworkException(
                            "无法在局域网共享上仅修改大小写重命名「$oldName」，请换一个实质不同的名字（例如追加一个字符）",
                        )
                    }
                    throw e
                }
                // 改名报错但目标不存在时，用列表复核旧名是否已消失
                val oldStillListed = try {
                    doListDirectory(host, share, parentPath, ctx)
                        .any { it.name.equals(oldName, ignoreCase = true) }
                } catch (_: Exception) {
                    true
                }
                if (!oldStillListed) {
                    return@withContext true
                }
                throw e
            }
            return@withContext true
        }
    }

    /**
     * 复制文件或文件夹到同共享内目标目录。
     * - sourcePath：源相对共享根目录的路径。
     * - destDir：目标父目录相对路径；空字符串表示共享根目录。
     */
    fun copy(
        host: String,
        share: String,
        sourcePath: String,
        destDir: String,
        credentials: SmbCredentials?,
    ): Boolean {
        val src = sourcePath.trim('/')
        val dest = destDir.trim('/')
        if (share.isBlank()) {
            throw SmbNetworkException("不能操作共享根目录")
        }
        if (src.isEmpty()) {
            throw SmbNetworkException("不能复制共享根目录")
        }
        // Same subtree guard as move. An empty dest never matches, because "" does not start with
        // "src/".
        if (dest == src || dest.startsWith("$src/")) {
            throw SmbNetworkException("不能把文件夹复制到它自己或它的子目录里")
        }
        val srcParent = src.substringBeforeLast('/', missingDelimiterValue = "")
        // Copying into the source's own folder is refused. For example, "a/b.mkv" into "a" is
        // refused, and so is "b.mkv" into the share root "".
        if (dest == srcParent) {
            throw SmbNetworkException("源文件已在该目录，请选择其它目录")
        }
        return withContext(host, credentials) { ctx ->
            val source = resolvePath(host, share, src, ctx)
            val destParent = if (dest.isEmpty()) {
                shareRoot(host, share, ctx)
            } else {
                resolveDirectory(host, share, dest, ctx)
            }
            if (!destParent.exists() || !destParent.isDirectory()) {
                throw SmbNetworkException("目标位置不存在或不是文件夹")
            }
            val fileName = src.substringAfterLast('/')
            val name = fileName.trimEnd('/')
            if (name.isEmpty() || name == "." || name == "..") {
                throw SmbNetworkException("源文件名无效")
            }
            // If the type check fails, the source is treated as a plain file.
            val isDir = try {
                source.isDirectory()
            } catch (_: Exception) {
                false
            }
            // A directory target gets a trailing slash so jcifs addresses it as a folder URL.
            val target = if (isDir) {
                SmbFile(destParent, "$name/")
            } else {
                SmbFile(destParent, name)
            }
            // This is only a pre-check for a name clash. Streaming the data is left to CopyAction.
            if (target.exists()) {
                throw SmbNetworkException("目标文件夹里已存在同名文件或文件夹")
            }
            // 逐个文件流式复制
            CopyAction(host, share, src, dest)(ctx)
        }
    }

    /**
     * 在已有目录下新建子文件夹。
     * - parentPath：相对该共享根目录的父目录；不能为空（不能在共享根目录新建）。
     * - name：新文件夹名称（仅一级名称，不能含 / \ 与非法字符）。
     */
    fun createDirectory(
        host: String,
        share: String,
        parentPath: String,
        name: String,
        credentials: SmbCredentials?,
    ): Boolean {
        val parent = parentPath.trim('/')
        val newDirName = name.trim()
        if (share.isBlank()) {
            throw SmbNetworkException("不能操作共享根目录")
        }
        // Creating a folder is allowed only below the share root, not at the root itself.
        if (parent.isEmpty()) {
            throw SmbNetworkException("不能在共享根目录新建文件夹，请进入子文件夹后再试")
        }
        // Same name rules as rename: not empty, not "." or "..", no separators, no reserved
        // characters, and at most 255 characters.
        validateNewName(newDirName)
        return withContext(host, credentials) { ctx ->
            val parentDir = resolveDirectory(host, share, parent, ctx)
            // The parent must already exist as a folder, so only one level is created.
            if (!parentDir.exists() || !parentDir.isDirectory()) {
                throw SmbNetworkException("目标位置不存在或不是文件夹")
            }
            val child = SmbFile(parentDir, "$newDirName/")
            CreateDirectoryAction(host, share, parent, newDirName)(ctx)
        }
    }

    /**
     * Closes every cached context and logs any failure to close, so one bad context does not stop
     * the rest. The next call on any key builds a new context.
     */
    fun clearSessions() {
        for (ctx in contextCache.values) {
            try {
                ctx.close()
            } catch (e: Exception) {
                Log.w(TAG, "关闭 SMB 会话失败", e)
            }
        }
        contextCache.clear()
    }

    /**
     * Authenticated keys combine host, domain, user and the password's hashCode, so a changed
     * password gives a new key and a new session. Null and anonymous credentials share one key per
     * host, "anonymous|host".
     */
    private fun cacheKey(host: String, credentials: SmbCredentials?): String =
        if (credentials != null && !credentials.isAnonymous) {
            "auth|${host}|${credentials.domain}|${credentials.user}|${credentials.password.hashCode()}"
        } else {
            "anonymous|$host"
        }

    /**
     * Credentials give a single candidate, and a blank domain is passed as null. Without
     * credentials there are two candidates, guest first and then anonymous, both built on the
     * guest base context.
     */
    private fun createCandidates(credentials: SmbCredentials?): List<CIFSContext> =
        if (credentials != null && !credentials.isAnonymous) {
            val domain = credentials.domain.takeIf { it.isNotBlank() }
            val token = NtlmPasswordAuthenticator(domain, credentials.user, credentials.password)
            listOf(baseContext.withCredentials(token))
        } else {
            // 先试访客，再试匿名
            listOf(
                guestBaseContext.withGuestCrendentials(),
                guestBaseContext.withAnonymousCredentials(),
            )
        }

    /**
     * Order of work: reuse the cached context, then refuse anonymous calls to hosts known to need
     * a login, then try each candidate in turn. An auth failure moves on to the next candidate;
     * any other mapped failure is thrown at once.
     */
    private fun <T> withContext(host: String, credentials: SmbCredentials?, block: (CIFSContext) -> T): T {
        val isAnonymous = credentials == null || credentials.isAnonymous
        val key = cacheKey(host, credentials)

        // Any Throwable from the cached context, including a failure in the operation itself,
        // drops the entry and falls through to a fresh attempt. The same block can therefore run
        // twice in one call.
        contextCache[key]?.let { cached ->
            try {
                return block(cached)
            } catch (e: Throwable) {
                Log.w(TAG, "复用 SMB 会话失败，尝试重新连接", e)
                contextCache.remove(key)
            }
        }

        if (isAnonymous && authenticatedHosts.contains(host)) {
            throw SmbAuthException("这台电脑需要账号密码")
        }

        var lastException: Exception? = null
        // The last SmbAuthException is kept so that, if every candidate is refused, the caller
        // gets an auth error rather than a network one.
        for (ctx in createCandidates(credentials)) {
            try {
                // 匿名探测加超时
                val result = if (isAnonymous) {
                    // Anonymous attempts run on probeExecutor with an 8,000 ms limit, so an
                    // unresponsive guest login cannot block the caller for the full socket
                    // timeout.
                    runWithTimeout(ANONYMOUS_PROBE_TIMEOUT_MS, WithContextResultBlock(block, ctx))
                } else {
                    block(ctx)
                }
                // Only a context whose first block succeeded is cached.
                contextCache[key] = ctx
                if (!isAnonymous) {
                    authenticatedHosts.add(host)
                }
                return result
            } catch (e: Throwable) {
                val mapped = mapException(e)
                when (mapped) {
                    is SmbAuthException -> lastException = mapped
                    else -> throw mapped
                }
            }
        }
        // The host-only network error applies only if no auth failure was recorded.
        throw lastException ?: SmbNetworkException(host)
    }

    /**
     * On timeout the future is cancelled with interruption and an SmbAuthException is thrown.
     * withContext then treats the silence as an auth refusal and tries the next candidate. An
     * ExecutionException is unwrapped, so mapException sees the block's own error.
     */
    private fun <T> runWithTimeout(timeoutMs: Long, action: () -> T): T {
        val future = probeExecutor.submit(Callable { action() })
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            future.cancel(true)
            Log.w(TAG, "匿名 SMB 探测超时（$timeoutMs")
            throw SmbAuthException("匿名访问无响应，请输入账号密码", e)
        } catch (e: ExecutionException) {
            throw (e.cause ?: e)
        }
    }

    /**
     * A cached pool grows with concurrent probes and reuses idle threads. The threads are daemons,
     * so a probe left hanging after cancellation does not keep the process alive.
     */
    private val probeExecutor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "smb-anonymous-probe").apply { isDaemon = true }
    }

    /**
     * Order matters here. The module's own exceptions pass through unchanged, and a jcifs auth
     * error becomes the credential prompt. Socket causes are checked next, and only then NT status
     * codes, so an SmbException wrapping a ConnectException reports the connection message.
     */
    internal fun mapException(e: Throwable): Exception {
        if (e is SmbAuthException) return e
        if (e is jcifs.smb.SmbAuthException) {
            return SmbAuthException("需要电脑的账号密码（或在电脑上关闭密码保护共享）", e)
        }
        if (e is SmbNetworkException) return e

        var t: Throwable? = e
        // Walks to the deepest cause and stops if a cause points to itself. With no cause, t stays
        // as e.
        while (t?.cause != null && t.cause != t) t = t.cause
        when (t) {
            is ConnectException ->
                return SmbNetworkException("无法连接该设备（请确认电脑已开启文件共享）", e)
            is SocketTimeoutException ->
                return SmbNetworkException("连接超时，请检查网络", e)
            is UnknownHostException ->
                return SmbNetworkException("找不到该设备", e)
            is NoRouteToHostException ->
                return SmbNetworkException("无法访问该设备（网络不通）", e)
        }

        if (e is SmbException) {
            return when (e.ntStatus) {
                // These five statuses all become the prompt for a login; any other status becomes
                // a network error carrying the server's message.
                NtStatus.NT_STATUS_UNSUCCESSFUL,
                NtStatus.NT_STATUS_ACCESS_DENIED,
                NtStatus.NT_STATUS_WRONG_PASSWORD,
                NtStatus.NT_STATUS_LOGON_FAILURE,
                NtStatus.NT_STATUS_ACCOUNT_RESTRICTION,
                -> SmbAuthException("需要电脑的账号密码（或在电脑上关闭密码保护共享）", e)
                else -> SmbNetworkException("${e.message}", e)
            }
        }
        if (e is IOException) {
            return SmbNetworkException("${e.message}", e)
        }
        return SmbNetworkException("${e.message}", e)
    }

    /**
     * Listing the host URL returns share names with a trailing slash. Names ending in '$', such as
     * the hidden IPC$ share, are skipped.
     */
    internal fun doListShares(host: String, ctx: CIFSContext): List<String> {
        val root = SmbFile("smb://$host/", ctx)
        val files = root.listFiles() ?: return emptyList()
        val out = ArrayList<String>(files.size)
        for (f in files) {
            val n = f.name.trimEnd('/')
            if (n.isEmpty() || n.endsWith("$")) continue
            out.add(n)
        }
        // The list is sorted with ShareNameOrder only when it has two or more names.
        if (out.size > 1) out.sortWith(ShareNameOrder)
        return out
    }

    /**
     * An SmbException from listing goes through mapException; other exceptions propagate as they
     * are. Failures reading one entry's type, size or time fall back to false or 0 so that a
     * single bad entry does not abort the listing.
     */
    internal fun doListDirectory(host: String, share: String, dirPath: String, ctx: CIFSContext): List<SmbEntry> {
        val target = resolveDirectory(host, share, dirPath, ctx)
        val rawList = try {
            target.listFiles() ?: return emptyList()
        } catch (e: SmbException) {
            throw mapException(e)
        }
        val out = ArrayList<SmbEntry>(rawList.size)
        for (f in rawList) {
            val rawName = f.name
            val name = rawName.trimEnd('/')
            if (name.isEmpty() || name == "." || name == "..") continue
            val isDirectory = try {
                f.isDirectory
            } catch (_: Exception) {
                false
            }
            // An empty dirPath gives root-level paths, as in "x.mkv"; dirPath "Movies" gives
            // "Movies/x.mkv".
            val entryPath = if (dirPath.isEmpty()) name else "$dirPath/$name"
            // Folders always report size 0 and their length is not queried.
            val size = if (isDirectory) {
                0L
            } else {
                try {
                    f.length()
                } catch (_: Exception) {
                    0L
                }
            }
            val lastModified = try {
                f.lastModified()
            } catch (_: Exception) {
                0L
            }
            out.add(
                SmbEntry(
                    name = name,
                    path = entryPath,
                    isDirectory = isDirectory,
                    size = size,
                    lastModified = lastModified,
                ),
            )
        }
        return out
    }

    /**
     * 读文件一次性进内存，小文件用；大文件用 [openRandomAccess]。
     * 优先随机访问读，打开失败时改用流式读取。
     */
    internal fun doReadFileBytes(host: String, share: String, path: String, maxBytes: Int, ctx: CIFSContext): ByteArray {
        val file = resolveFile(host, share, path, ctx)
        // A failed size lookup gives -1, which means unknown, and the read then allows up to
        // maxBytes.
        val fileSize = try {
            file.length()
        } catch (_: Exception) {
            -1L
        }
        if (fileSize == 0L) return ByteArray(0)
        // With maxBytes 2,097,152: a 1,000-byte file gives want 1,000, while a 5 MB file, an
        // unknown size, or a size equal to the cap gives 2,097,152. A larger file is silently cut
        // at the cap.
        val want = if (fileSize > 0 && fileSize < maxBytes) fileSize.toInt() else maxBytes

        // If the file cannot be opened for random access, it is read as a stream in the same
        // session, with the same limit.
        val raf: SmbRandomAccessFile = try {
            file.openRandomAccess("r")
        } catch (e: Exception) {
            Log.w(TAG, "随机访问打开失败，改用流式读取：${e.message}")
            return readStreamBounded(file, want)
        }
        try {
            val out = ByteArray(want)
            var totalRead = 0
            // Reads until the buffer is full or a read returns 0 or less. A short read returns a
            // trimmed copy, so the array length equals the bytes actually read.
            while (totalRead < want) {
                val n = raf.read(out, totalRead, want - totalRead)
                if (n <= 0) break
                totalRead += n
            }
            return if (totalRead == want) out else out.copyOf(totalRead)
        } finally {
            // Errors on close are logged and not thrown, so bytes already read are still returned.
            try {
                raf.close()
            } catch (e: Exception) {
                Log.w(TAG, "关闭小文件句柄失败：${e.message}")
            }
        }
    }

    /** 流式读取上限 [maxBytes]，在 do* 内部同一会话里调用 */
    private fun readStreamBounded(file: SmbFile, maxBytes: Int): ByteArray {
        // The full maxBytes buffer is allocated before reading and trimmed at the end; use closes
        // the stream even if a read throws.
        file.openInputStream().buffered().use { input ->
            val out = ByteArray(maxBytes)
            var totalRead = 0
            while (totalRead < maxBytes) {
                val n = input.read(out, totalRead, maxBytes - totalRead)
                if (n <= 0) break
                totalRead += n
            }
            return if (totalRead == maxBytes) out else out.copyOf(totalRead)
        }
    }

    /** 在已连接的会话里按 host/share 定位共享根目录 */
    internal fun shareRoot(host: String, share: String, ctx: CIFSContext): SmbFile =
        SmbFile("smb://$host/$share/", ctx)

    /** 在已连接的会话里解析出目录的 [SmbFile]。 */
    internal fun resolveDirectory(host: String, share: String, dirPath: String, ctx: CIFSContext): SmbFile {
        // Every segment gets a trailing slash, so the result is always a folder URL. "a//b/"
        // resolves to root/a/b/, and an empty dirPath returns the share root itself.
        var current: SmbFile = shareRoot(host, share, ctx)
        dirPath.split('/').filter { it.isNotEmpty() }.forEach { segment ->
            current = SmbFile(current, "$segment/")
        }
        return current
    }

    /**
     * All segments except the last are folders. The last has no slash, so it addresses a file. A
     * path with no segments throws before any server access.
     */
    internal fun resolveFile(host: String, share: String, path: String, ctx: CIFSContext): SmbFile {
        var current: SmbFile = shareRoot(host, share, ctx)
        val segments = path.split('/').filter { it.isNotEmpty() }
        if (segments.isEmpty()) {
            throw SmbNetworkException("视频路径无效")
        }
        segments.forEachIndexed { idx, segment ->
            current = if (idx == segments.lastIndex) SmbFile(current, segment) else SmbFile(current, "$segment/")
        }
        return current
    }

    /** 解析共享内任意相对路径（可为文件或文件夹），用于删除等元数据操作 */
    internal fun resolvePath(host: String, share: String, path: String, ctx: CIFSContext): SmbFile {
        // Same walk as resolveFile with a general message. Without a trailing slash, the last
        // segment addresses the item by name whether it is a file or a folder.
        var current: SmbFile = shareRoot(host, share, ctx)
        val segments = path.split('/').filter { it.isNotEmpty() }
        if (segments.isEmpty()) {
            throw SmbNetworkException("路径无效")
        }
        segments.forEachIndexed { idx, segment ->
            current = if (idx == segments.lastIndex) SmbFile(current, segment) else SmbFile(current, "$segment/")
        }
        return current
    }

    /** 把服务器返回的 NT 状态码翻译成易懂的中文提示。 */
    internal fun mapFileOperationException(e: SmbException, action: String): Exception {
        // If the status cannot be read it becomes 0 and falls to the else branch. The action text
        // is put in front of every message, and only access-denied is reported as an auth error.
        val status = try {
            e.ntStatus
        } catch (_: Exception) {
            0
        }
        return when (status) {
            // 拒绝访问
            NtStatus.NT_STATUS_ACCESS_DENIED,
            -> SmbAuthException("${action}权限：共享目录可能是只读的，或当前账号没有写入权限", e)
            // 文件或路径不存在
            NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND,
            NtStatus.NT_STATUS_OBJECT_PATH_NOT_FOUND,
            -> SmbNetworkException("${action}失败：文件或文件夹不存在", e)
            // 目标已存在同名项
            NtStatus.NT_STATUS_OBJECT_NAME_COLLISION,
            -> SmbNetworkException("${action}失败：目标位置已存在同名文件或文件夹", e)
            // 文件被占用
            NtStatus.NT_STATUS_SHARING_VIOLATION,
            -> SmbNetworkException("${action}失败：文件正在被其他程序使用，请稍后重试", e)
            // 磁盘已满
            NtStatus.NT_STATUS_DISK_FULL,
            -> SmbNetworkException("${action}失败：磁盘空间不足", e)
            // 无法删除
            NtStatus.NT_STATUS_CANNOT_DELETE,
            -> SmbNetworkException("${action}失败：文件夹可能不是空的（只支持删除空文件夹），或服务器拒绝该操作", e)
            else
            -> SmbNetworkException("${action}${e.message}", e)
        }
    }

    /** 校验新名称：非空、不能含路径分隔符与非法字符、长度不超过 255 */
    private fun validateNewName(name: String) {
        // Checks run from cheapest to costliest, and the first failure wins; "a:b" fails on ':'.
        // The length limit counts UTF-16 chars, not bytes.
        if (name.isEmpty()) {
            throw SmbNetworkException("名称不能为空")
        }
        if (name == "." || name == "..") {
            throw SmbNetworkException("名称不能是 . 或 ..")
        }
        if (name.contains('/') || name.contains('\\')) {
            throw SmbNetworkException("名称不能包含路径分隔符 / 或 \\")
        }
        if (name.any { it in INVALID_NAME_CHARS }) {
            throw SmbNetworkException("名称不能包含 : * ? \" < > | 等特殊字符")
        }
        if (name.length > 255) {
            throw SmbNetworkException("名称过长（最多 255 个字符）")
        }
    }

    /** 用流式读写递归复制文件或文件夹，层级不超过 [MAX_COPY_DEPTH]。 */
    internal fun copyRecursive(source: SmbFile, target: SmbFile, isDirectory: Boolean, depth: Int) {
        // A file is streamed and then given the source's modified time. A folder is created if
        // missing and checked, and then its children are copied one level deeper each. A name
        // clash at any child stops the whole copy with an error.
        if (depth > MAX_COPY_DEPTH) {
            throw SmbNetworkException("目录层级过深，复制已取消")
        }
        if (!isDirectory) {
            copyFileStream(source, target)
            applyCopyModifiedTime(source, target)
            return
        }
        if (!target.exists()) {
            target.mkdir()
        }
        if (!target.exists() || !target.isDirectory()) {
            throw SmbNetworkException("无法创建目标文件夹：${target.name}")
        }
        // If the source folder's listing returns null, the method returns early and the folder's
        // time is not applied.
        val children = source.listFiles() ?: return
        for (child in children) {
            val rawName = child.name
            val name = rawName.trimEnd('/')
            if (name.isEmpty() || name == "." || name == "..") continue
            val childIsDir = try {
                child.isDirectory
            } catch (_: Exception) {
                false
            }
            // Child folders get a trailing slash so they resolve as folder URLs, just like the
            // top-level target.
            val childTarget = if (childIsDir) SmbFile(target, "$name/") else SmbFile(target, name)
            if (childTarget.exists()) {
                throw SmbNetworkException("目标文件夹里已存在同名文件或文件夹：$name")
            }
            copyRecursive(child, childTarget, childIsDir, depth + 1)
        }
        // The folder's time is set after its children, so writing the children does not change it
        // again.
        applyCopyModifiedTime(source, target)
    }

    /**
     * The source size is read first, and -1 means unknown. After copying, a known positive source
     * size with a target of exactly 0 bytes counts as a failed write: the target is deleted and an
     * error is thrown. Unknown or empty sources skip this check.
     */
    private fun copyFileStream(source: SmbFile, target: SmbFile) {
        val sourceSize = try {
            source.length()
        } catch (_: Exception) {
            -1L
        }
        source.openInputStream().buffered(COPY_BUFFER_SIZE).use { inputStream ->
            target.openOutputStream().buffered(COPY_BUFFER_SIZE).use { output ->
                val buffer = ByteArray(COPY_BUFFER_SIZE)
                // Only -1 ends the copy. A read of 0 bytes writes nothing and loops again.
                while (true) {
                    val n = inputStream.read(buffer)
                    if (n < 0) break
                    if (n > 0) output.write(buffer, 0, n)
                }
                output.flush()
            }
        }
        val targetSize = try {
            target.length()
        } catch (_: Exception) {
            -1L
        }
        if (sourceSize > 0 && targetSize == 0L) {
            try {
                target.delete()
            } catch (_: Exception) {
            }
            throw SmbNetworkException("复制后目标文件为空：${target.name}")
        }
    }

    /** 复制后尽量与源文件对齐修改时间，失败则忽略 */
    private fun applyCopyModifiedTime(source: SmbFile, target: SmbFile) {
        // Only positive times are applied, so a missing time (0) is not written to the copy.
        try {
            val lastModified = source.lastModified()
            if (lastModified > 0L) {
                target.lastModified = lastModified
            }
        } catch (e: Exception) {
            Log.w(TAG, "复制后设置修改时间失败（忽略）：${e.message}")
        }
    }

    /** 递归删除，失败也不抛出；删除后短暂退避重试。 */
    internal fun deleteRecursivelyQuietly(file: SmbFile) {
        // Children are removed depth first, and then the item itself. If it still exists, delete
        // is retried up to 3 times, 120 ms apart (about 360 ms at most), stopping as soon as it is
        // gone. An interrupt during the wait is restored and the retries go on.
        try {
            if (!file.exists()) return
            try {
                if (file.isDirectory) {
                    file.listFiles()?.forEach { deleteRecursivelyQuietly(it) }
                }
            } catch (_: Exception) {
            }
            file.delete()
            repeat(3) {
                if (!file.exists()) return
                try {
                    Thread.sleep(120)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                try {
                    file.delete()
                } catch (_: Exception) {
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
        }
    }

    /**
     * URLEncoder does form encoding, which turns a space into '+', and that '+' is replaced with
     * %20. A literal '+' is already %2B, so it is not affected. If encoding fails, the raw segment
     * is returned.
     */
    internal fun encodeSegment(segment: String): String = try {
        URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
    } catch (_: Exception) {
        segment
    }

    /** 新名称中禁止出现的字符；由 [validateNewName] 检查 */
    private val INVALID_NAME_CHARS: CharArray = charArrayOf(':', '*', '?', '"', '<', '>', '|')
}
