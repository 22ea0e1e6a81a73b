package com.galrenia.vr.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityNetworkBinding
import com.galrenia.vr.net.WebDavClient
import com.galrenia.vr.net.WebDavEntry
import com.galrenia.vr.net.WebDavErrorKind
import com.galrenia.vr.net.WebDavException
import com.galrenia.vr.playback.PlayItem
import com.galrenia.vr.playback.PlaybackQueue
import com.galrenia.vr.smb.SmbAuthException
import com.galrenia.vr.smb.SmbCredentials
import com.galrenia.vr.smb.SmbIntents
import com.galrenia.vr.smb.SmbManager
import com.galrenia.vr.smb.SmbNetworkException
import com.galrenia.vr.util.DavThumbCache
import com.galrenia.vr.util.FileOpHelper
import com.galrenia.vr.util.NameValidation
import com.galrenia.vr.util.QuotaGate
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/** 网络页：局域网 SMB 主机扫描、连接与登录（WebDAV 页签另见）。 */
class NetworkActivity : BaseActivity() {

    lateinit var binding: ActivityNetworkBinding
    lateinit var adapter: DeviceAdapter

    /** 扫描到的主机 IP，按发现顺序。 */
    private val devices = ArrayList<String>()

    /** 访客/匿名被拒、需要账号密码的主机。 */
    val authNeededHosts = HashSet<String>()

    /** 页面销毁后为 true，之后到达的扫描结果一律丢弃。 */
    @Volatile var canceled = false

    /** 每次扫描取一个新编号；旧编号的结果、进度与结束都被丢弃。 */
    val scanId = AtomicInteger()

    /** 本轮扫描已应答的主机。 */
    val foundQueue = ConcurrentLinkedQueue<String>()

    private val scanExecutor: ExecutorService = Executors.newFixedThreadPool(SCAN_THREADS)
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val credentialPrefs by lazy { getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    companion object {
        private const val SMB_PORT = 445
        internal const val SCAN_HOSTS = 254
        private const val SCAN_THREADS = 32
        private const val SCAN_TIMEOUT_MS = 400
        private const val PREFS_NAME = "network_smb_credentials"

        /**
         * 扫描单台主机：探测 [ip] 的 445 端口，应答则记入 foundQueue 并上屏；
         * [myId] 为扫描编号，[segment] 为网段，[counter] 记已完成台数，[latch] 每台倒数一次。
         */
        fun probeHost(
            activity: NetworkActivity,
            myId: Int,
            ip: String,
            counter: AtomicInteger,
            latch: CountDownLatch,
            segment: String,
        ) {
            try {
                // 已被新一轮扫描取代或页面已关闭：不再探测
                if (activity.canceled || activity.scanId.get() != myId) return
                if (isSmbPortOpen(ip, SCAN_TIMEOUT_MS)) {
                    activity.foundQueue.add(ip)
                    activity.runOnUiThread(ScanSegmentFound(activity, myId, ip))
                }
                activity.runOnUiThread(ScanSegmentProgress(activity, myId, segment, counter.incrementAndGet()))
            } finally {
                latch.countDown()
            }
        }

        /** 登录对话框的“连接”：读表单，锁住按钮，后台尝试登录。 */
        fun onConfirmClicked(
            activity: NetworkActivity,
            dialog: AlertDialog,
            ip: String,
            userField: EditText,
            passwordField: EditText,
            domainField: EditText,
            rememberBox: CheckBox,
            view: View?,
        ) {
            val user = userField.text.toString().trim()
            if (user.isEmpty()) {
                activity.toast(activity.getString(R.string.network_user_required))
                return
            }
            val positive = view as? Button ?: dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.isEnabled = false
            positive.text = activity.getString(R.string.network_connecting)
            val credentials = SmbCredentials(user, passwordField.text.toString(), domainField.text.toString().trim())
            activity.attemptLogin(ip, dialog, positive, credentials, rememberBox.isChecked)
        }

        /** 主机的 445 端口能在 [timeoutMs] 内连上时为 true。 */
        private fun isSmbPortOpen(ip: String, timeoutMs: Int): Boolean =
            try {
                Socket().use { it.connect(InetSocketAddress(ip, SMB_PORT), timeoutMs) }
                true
            } catch (_: IOException) {
                false
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNetworkBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = DeviceAdapter(devices)
        binding.recyclerViewDevices.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewDevices.adapter = adapter

        binding.btnBack.setOnClickListener { finish() }
        binding.btnTabSmb.setOnClickListener { showTab(smb = true) }
        binding.btnTabDav.setOnClickListener { showTab(smb = false) }
        binding.btnDavBrowse.setOnClickListener { startDavBrowse() }
        binding.btnRescan.setOnClickListener { startScan() }
        binding.btnConnectManual.setOnClickListener {
            val ip = binding.etManualIp.text.toString().trim()
            if (ip.isEmpty()) {
                toast(getString(R.string.network_ip_required))
            } else {
                connectToHost(ip)
            }
        }
        startScan()
    }

    override fun onDestroy() {
        canceled = true
        // 已排队的探测仍会执行，但见 canceled 即返回并倒数，等待中的扫描线程得以结束
        scanExecutor.shutdown()
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun showTab(smb: Boolean) {
        currentTab = if (smb) 0 else 1
        binding.smbContainer.visibility = if (smb) View.VISIBLE else View.GONE
        binding.davContainer.visibility = if (smb) View.GONE else View.VISIBLE
        binding.btnTabSmb.setBackgroundResource(if (smb) R.drawable.bg_chip_selected else R.drawable.bg_card)
        binding.btnTabDav.setBackgroundResource(if (smb) R.drawable.bg_card else R.drawable.bg_chip_selected)
    }

    /**
     * 本机 Wi-Fi 地址所在的 /24 网段（如 "192.168.1"），取自系统报告的 Wi-Fi 状态；
     * 没有地址时返回 null，不扫描。
     */
    private fun wifiSegment(): String? {
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return null
        // ipAddress 为小端序
        return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}"
    }

    /** 开始一轮扫描；正在进行的旧扫描由新编号取代。 */
    private fun startScan() {
        val myId = scanId.incrementAndGet()
        foundQueue.clear()
        devices.clear()
        adapter.notifyDataSetChanged()
        binding.tvEmpty.visibility = View.GONE
        val segment = wifiSegment()
        if (segment == null) {
            binding.tvNetworkSubtitle.text = ""
            binding.tvCurrentPath.text = getString(R.string.network_no_wifi)
            binding.progressBar.visibility = View.GONE
            binding.tvEmpty.visibility = View.VISIBLE
            return
        }
        binding.tvNetworkSubtitle.text = getString(R.string.network_segment_fmt, segment)
        binding.tvCurrentPath.text = getString(R.string.l18n_network_scanning_fmt, segment, 0, 0, SCAN_HOSTS)
        binding.progressBar.visibility = View.VISIBLE
        Thread {
            scanSegment(myId, segment)
            runOnUiThread(StartScanFinish(this, myId))
        }.start()
    }

    /** 并发探测网段内 .1–.254，全部完成后返回。 */
    private fun scanSegment(myId: Int, segment: String) {
        val counter = AtomicInteger()
        val latch = CountDownLatch(SCAN_HOSTS)
        try {
            for (i in 1..SCAN_HOSTS) {
                scanExecutor.execute(NetworkActivityProbeHostTask(this, myId, "$segment.$i", counter, latch, segment))
            }
            latch.await()
        } catch (_: Exception) {
            // 页面关闭后线程池不再接收新的探测
        }
    }

    fun addDevice(ip: String) {
        if (ip in devices) return
        devices.add(ip)
        adapter.notifyItemInserted(devices.size - 1)
        binding.tvEmpty.visibility = View.GONE
    }

    fun finishScan() {
        binding.progressBar.visibility = View.GONE
        binding.tvCurrentPath.text = getString(R.string.network_scan_done_fmt, devices.size)
        binding.tvEmpty.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
    }

    /** 连接主机：先访客/匿名，再试记住的账号；结果回到主线程。 */
    private fun connectToHost(ip: String) {
        binding.tvCurrentPath.text = getString(R.string.network_connecting_fmt, ip)
        val saved = savedCredentials(ip)
        val candidates = if (saved == null) listOf(null) else listOf(null, saved)
        executor.execute {
            val result: () -> Unit = try {
                val index = candidates.indexOfFirst { canListShares(ip, it) }
                if (index >= 0) {
                    NetworkActivityConnectToHostConnected(this, ip, candidates[index])
                } else {
                    NetworkActivityConnectToHostNeedsAuth(this, ip)
                }
            } catch (e: SmbNetworkException) {
                NetworkActivityConnectToHostNetworkFailed(this, ip, e)
            } catch (e: Exception) {
                NetworkActivityConnectToHostFailed(this, ip, e)
            }
            runOnUiThread(result)
        }
    }

    /** 该账号（null 为访客/匿名）能列出共享时为 true；认证被拒为 false，其它错误照抛。 */
    private fun canListShares(ip: String, credentials: SmbCredentials?): Boolean =
        try {
            SmbManager.listShares(ip, credentials)
            true
        } catch (_: SmbAuthException) {
            false
        }

    fun onConnected(ip: String, credentials: SmbCredentials) {
        binding.tvCurrentPath.text = getString(R.string.l18n_network_connected_fmt, ip)
        openBrowser(ip, credentials.user, credentials.password, credentials.domain)
    }

    fun onConnectNeedsAuth(ip: String) {
        authNeededHosts.add(ip)
        adapter.notifyDataSetChanged()
        binding.tvCurrentPath.text = getString(R.string.network_needs_auth_fmt, ip)
        showLoginDialog(ip)
    }

    fun onConnectFailed(ip: String, message: String?) {
        val text = getString(R.string.l18n_network_connect_failed_fmt, message ?: getString(R.string.l18n_unknown_error))
        binding.tvCurrentPath.text = text
        toast(text)
    }

    fun onConnectNetworkFailed(ip: String, message: String?) {
        val text = getString(R.string.l18n_network_error_fmt, message ?: getString(R.string.l18n_network_cannot_connect_pc))
        binding.tvCurrentPath.text = text
        toast(text)
    }

    /** 打开该主机的 SMB 浏览页。 */
    fun openBrowser(ip: String, user: String, password: String, domain: String) {
        startActivity(
            Intent(this, SmbBrowserActivity::class.java)
                .putExtra(SmbIntents.EXTRA_HOST, ip)
                .putExtra(SmbIntents.EXTRA_USER, user)
                .putExtra(SmbIntents.EXTRA_PASSWORD, password)
                .putExtra(SmbIntents.EXTRA_DOMAIN, domain),
        )
    }

    private fun showLoginDialog(ip: String) {
        val saved = savedCredentials(ip)
        val etUser = formField(R.string.network_user_hint, InputType.TYPE_CLASS_TEXT).apply { setText(saved?.user) }
        val etPassword = formField(R.string.network_password_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val etDomain = formField(R.string.network_domain_hint, InputType.TYPE_CLASS_TEXT).apply { setText(saved?.domain) }
        val cbRemember = CheckBox(this).apply {
            text = getString(R.string.network_remember)
            isChecked = saved != null
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(etUser)
            addView(etPassword)
            addView(etDomain)
            addView(cbRemember)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.network_login_title_fmt, ip))
            .setView(form)
            .setPositiveButton(R.string.l18n_connect, null)
            .setNegativeButton(R.string.common_cancel, null)
            .create()
        // 换掉“连接”的默认处理，密码错误时对话框保持打开
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                NetworkActivityDialogFormClickListener(this, dialog, ip, etUser, etPassword, etDomain, cbRemember),
            )
        }
        dialog.show()
    }

    private fun formField(hintRes: Int, type: Int) = EditText(this).apply {
        hint = getString(hintRes)
        inputType = type
        isSingleLine = true
    }

    /** 后台用账号登录；成功时按勾选记住或忘掉该主机的账号。 */
    private fun attemptLogin(ip: String, dialog: AlertDialog, positive: Button, credentials: SmbCredentials, remember: Boolean) {
        executor.execute {
            val result: () -> Unit = try {
                SmbManager.listShares(ip, credentials)
                if (remember) saveCredentials(ip, credentials) else forgetCredentials(ip)
                NetworkActivityAttemptLoginSuccess(this, ip, dialog, credentials.user, credentials.password, credentials.domain)
            } catch (_: SmbAuthException) {
                NetworkActivityAttemptLoginAuthFailed(positive, this)
            } catch (e: SmbNetworkException) {
                NetworkActivityAttemptLoginNetworkError(positive, this, e)
            } catch (e: Exception) {
                NetworkActivityAttemptLoginConnectError(positive, this, e)
            }
            runOnUiThread(result)
        }
    }

    private fun savedCredentials(ip: String): SmbCredentials? {
        val user = credentialPrefs.getString("$ip.user", null) ?: return null
        return SmbCredentials(user, credentialPrefs.getString("$ip.password", "").orEmpty(), credentialPrefs.getString("$ip.domain", "").orEmpty())
    }

    private fun saveCredentials(ip: String, credentials: SmbCredentials) {
        credentialPrefs.edit()
            .putString("$ip.user", credentials.user)
            .putString("$ip.password", credentials.password)
            .putString("$ip.domain", credentials.domain)
            .apply()
    }

    private fun forgetCredentials(ip: String) {
        credentialPrefs.edit().remove("$ip.user").remove("$ip.password").remove("$ip.domain").apply()
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    // ── WebDAV 页签 ──

    /** 当前页签：0 为 SMB，1 为 WebDAV；WebDAV 的后台结果只在 1 时上屏。 */
    var currentTab = 0

    /** 有 WebDAV 请求在进行时为 true，期间不再发起新请求。 */
    var davRequesting = false
    var davUser = ""
    var davPassword = ""

    /** 用户输入的根地址；“上一级”不越过它。 */
    var davBaseUrl = ""

    /** 列表对话框正显示的目录。 */
    var davCurrentDirUrl = ""

    /** 单项剪贴板；与 [davMultiClipboard] 只存其一，粘贴时单项优先。 */
    var davClipboard: DavClipboard? = null
    var davMultiClipboard: List<DavClipboard>? = null

    /** 剪贴板中的一项：源地址 [url]、名字、是否目录；[isCut] 为剪切，粘贴即移动。 */
    class DavClipboard(val url: String, val name: String, val isDirectory: Boolean, val isCut: Boolean)

    private var davProgressDialog: AlertDialog? = null
    private var davListDialog: AlertDialog? = null
    private var davAdapter: DavBrowseAdapter? = null
    private var davSelectionBar: View? = null
    private var davSelectionLabel: TextView? = null
    private var davPasteBar: View? = null
    private var davPasteButton: TextView? = null
    private var davSelectionMode = false
    private val davSelected = LinkedHashSet<WebDavEntry>()

    /** “浏览”：校验地址，记下账号，列出根目录。 */
    private fun startDavBrowse() {
        val url = WebDavClient.normalizeBaseUrl(binding.etDavUrl.text.toString())
        if (url == null) {
            toast(getString(R.string.dav_invalid_url))
            return
        }
        davUser = binding.etDavUser.text.toString().trim()
        davPassword = binding.etDavPassword.text.toString()
        davBaseUrl = url
        browseDavDirectory(url)
    }

    /** 开始一个请求：已有请求在进行或页面已关闭时返回 false；否则显示加载框。 */
    private fun beginDavRequest(): Boolean {
        if (davRequesting || isFinishing || isDestroyed) return false
        davRequesting = true
        davProgressDialog?.dismiss()
        val content = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24), dp(20), dp(24), dp(20))
            addView(ProgressBar(this@NetworkActivity))
            addView(TextView(this@NetworkActivity).apply {
                text = getString(R.string.dav_loading)
                setPadding(dp(16), 0, 0, 0)
            })
        }
        davProgressDialog = AlertDialog.Builder(this).setView(content).setCancelable(false).show()
        return true
    }

    /** 后台列出 [url]；成功显示列表，失败提示原因。 */
    fun browseDavDirectory(url: String) {
        if (!beginDavRequest()) return
        executor.execute {
            val result: () -> Unit = try {
                NetworkActivityBrowseDavSuccess(this, url, WebDavClient.list(url, davUser, davPassword))
            } catch (e: WebDavException) {
                NetworkActivityBrowseDavFailed(this, e)
            } catch (_: Exception) {
                NetworkActivityBrowseDavNetworkError(this)
            }
            runOnUiThread(result)
        }
    }

    /** 后台执行一项操作；成功后执行 [onSuccess]，失败提示原因。 */
    fun runDavOperation(action: () -> Unit, onSuccess: () -> Unit) {
        if (!beginDavRequest()) return
        executor.execute {
            val result: () -> Unit = try {
                action()
                RunDavOperationDone(this, onSuccess)
            } catch (e: WebDavException) {
                RunDavOperationFailed(this, e)
            } catch (_: Exception) {
                RunDavOperationNetworkError(this)
            }
            runOnUiThread(result)
        }
    }

    /** 后台逐项执行 [work]（返回成功、失败数），结束后以两个计数调用 [onDone]。 */
    fun runBatchDavOperation(work: () -> Pair<Int, Int>, onDone: (Int, Int) -> Unit) {
        if (!beginDavRequest()) return
        val success = Ref.IntRef()
        val failed = Ref.IntRef()
        executor.execute {
            val (s, f) = work()
            success.element = s
            failed.element = f
            runOnUiThread(RunBatchDavOperationDone(this, onDone, success, failed))
        }
    }

    /** 在当前目录新建文件夹 [name]；[pasteInto] 时随后把剪贴板粘贴进去。 */
    fun createDavFolder(name: String, pasteInto: Boolean) {
        if (!beginDavRequest()) return
        val directoryUrl = davCurrentDirUrl
        val folderUrl = WebDavClient.childUrl(directoryUrl, name, true)
        val single = if (pasteInto) davClipboard else null
        val multi = if (pasteInto && single == null) davMultiClipboard else null
        executor.execute {
            val result: () -> Unit = try {
                WebDavClient.mkcol(folderUrl, davUser, davPassword)
                var pasted = 0
                var failed = 0
                var failure: WebDavException? = null
                for (item in single?.let { listOf(it) } ?: multi.orEmpty()) {
                    try {
                        performDavPaste(item, folderUrl)
                        pasted++
                    } catch (e: WebDavException) {
                        failed++
                        failure = e
                    } catch (_: Exception) {
                        failed++
                    }
                }
                CreateDavFolderDone(this, single, pasted, name, failure, multi, failed, directoryUrl)
            } catch (e: WebDavException) {
                CreateDavFolderMkcolFailed(this, e)
            } catch (_: Exception) {
                CreateDavFolderNetworkError(this)
            }
            runOnUiThread(result)
        }
    }

    /** 把剪贴板项粘贴到目录 [targetDir]：复制为 COPY，剪切为 MOVE；不覆盖同名项。 */
    fun performDavPaste(item: DavClipboard, targetDir: String) {
        val dest = WebDavClient.childUrl(targetDir, item.name, item.isDirectory)
        if (item.isCut) {
            WebDavClient.move(item.url, dest, davUser, davPassword)
        } else {
            WebDavClient.copy(item.url, dest, davUser, davPassword)
        }
    }

    /** 条目的操作地址：服务器给出的 href，目录以 / 结尾。 */
    fun davOperationUrl(entry: WebDavEntry): String =
        if (entry.isDirectory) WebDavClient.directoryUrl(entry.href) else entry.href

    /** 列目录失败的提示。 */
    fun davErrorMessage(e: WebDavException): String = when (e.kind) {
        WebDavErrorKind.AUTH -> getString(R.string.dav_error_auth)
        WebDavErrorKind.FORBIDDEN -> getString(R.string.dav_error_forbidden)
        WebDavErrorKind.NOT_FOUND -> getString(R.string.dav_error_not_found)
        WebDavErrorKind.TIMEOUT -> getString(R.string.dav_error_timeout)
        WebDavErrorKind.NETWORK -> getString(
            R.string.dav_error_connect_fmt,
            e.message?.takeIf { it.isNotBlank() } ?: getString(R.string.l18n_unknown_error),
        )
        WebDavErrorKind.SERVER -> getString(R.string.dav_error_server_fmt, e.httpCode)
        WebDavErrorKind.PARSE -> getString(R.string.dav_error_parse)
    }

    /** 删除、改名、粘贴失败的提示；目标已有同名项（412）单独说明。 */
    fun davOperationErrorMessage(e: WebDavException): String =
        if (e.httpCode == 412) getString(R.string.dav_error_exists) else getString(R.string.dav_op_failed_fmt, davErrorMessage(e))

    /** 新建文件夹失败的提示：405 为已存在，409 为上级不存在。 */
    fun davMkcolErrorMessage(e: WebDavException): String = when (e.httpCode) {
        405 -> getString(R.string.dav_mkcol_exists)
        409 -> getString(R.string.dav_mkcol_conflict)
        else -> davOperationErrorMessage(e)
    }

    fun dismissDavDialogs() {
        davProgressDialog?.dismiss()
        davProgressDialog = null
        davListDialog?.dismiss()
        davListDialog = null
    }

    /** 显示目录 [url] 的列表：文件夹在前，视频次之，其余文件在后，各按名字排序。 */
    fun showDavListDialog(url: String, entries: List<WebDavEntry>) {
        if (isFinishing || isDestroyed) return
        DavThumbCache.init(this)
        davCurrentDirUrl = url
        davSelectionMode = false
        davSelected.clear()
        val (folders, files) = entries.partition { it.isDirectory }
        val (videos, others) = files.partition { WebDavClient.isVideoFile(it.name, it.mimeType) }
        val adapter = DavBrowseAdapter(
            folders.sortedWith(ShowDavListDialogNameComparator1()) +
                videos.sortedWith(ShowDavListDialogNameComparator2()) +
                others.sortedWith(ShowDavListDialogNameComparator3()),
        )
        davAdapter = adapter
        val parent = WebDavClient.parentUrl(url, davBaseUrl)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), 0)
        }
        content.addView(TextView(this).apply {
            text = WebDavClient.displayPath(url)
            setTextColor(getColor(R.color.text_secondary))
        })
        content.addView(davBar(
            davBarButton(R.string.dav_up) { parent?.let { browseDavDirectory(it) } }.apply { isEnabled = parent != null },
            davBarButton(R.string.dav_new_folder) { showDavNewFolderDialog() },
        ))
        if (entries.isEmpty()) {
            content.addView(TextView(this).apply {
                text = getString(R.string.l18n_folder_empty)
                setTextColor(getColor(R.color.text_muted))
                setPadding(0, dp(16), 0, dp(16))
            })
        }
        content.addView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@NetworkActivity)
            this.adapter = adapter
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                if (entries.isEmpty()) 0 else resources.displayMetrics.heightPixels / 2,
            )
        })
        val selectionLabel = TextView(this)
        davSelectionLabel = selectionLabel
        davSelectionBar = davBar(
            selectionLabel,
            davBarButton(R.string.dav_delete) { confirmDavBatchDelete() },
            davBarButton(R.string.dav_copy) { setDavClipboard(davSelected.toList(), cut = false) },
            davBarButton(R.string.dav_cut) { setDavClipboard(davSelected.toList(), cut = true) },
            davBarButton(R.string.common_cancel) { exitDavSelectionMode() },
        ).also { content.addView(it) }
        val pasteButton = davBarButton(R.string.dav_paste_here_fmt) { pasteDavClipboard() }
        davPasteButton = pasteButton
        davPasteBar = davBar(
            pasteButton,
            davBarButton(R.string.dav_clear_clipboard) {
                davClipboard = null
                davMultiClipboard = null
                updateDavActionBars()
            },
        ).also { content.addView(it) }
        davListDialog = AlertDialog.Builder(this)
            .setTitle(davBaseUrl)
            .setView(content)
            .setNegativeButton(R.string.dav_close, null)
            .show()
        updateDavActionBars()
    }

    private fun davBar(vararg views: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        views.forEach { addView(it) }
    }

    private fun davBarButton(textRes: Int, onClick: () -> Unit) = TextView(this).apply {
        text = getString(textRes)
        setTextColor(getColor(R.color.accent_blue))
        setPadding(dp(8), dp(8), dp(8), dp(8))
        setOnClickListener { onClick() }
    }

    /** 选择栏（选择模式时）与粘贴栏（剪贴板有内容时）的显隐和计数。 */
    fun updateDavActionBars() {
        davSelectionBar?.visibility = if (davSelectionMode) View.VISIBLE else View.GONE
        davSelectionLabel?.text = getString(R.string.dav_selected_fmt, davSelected.size)
        val clipCount = if (davClipboard != null) 1 else davMultiClipboard?.size ?: 0
        davPasteBar?.visibility = if (clipCount > 0 && !davSelectionMode) View.VISIBLE else View.GONE
        davPasteButton?.text = getString(R.string.dav_paste_here_fmt, clipCount)
    }

    fun exitDavSelectionMode() {
        davSelectionMode = false
        davSelected.clear()
        davAdapter?.notifyDataSetChanged()
        updateDavActionBars()
    }

    private fun toggleDavSelected(entry: WebDavEntry) {
        if (!davSelected.remove(entry)) davSelected.add(entry)
        davAdapter?.notifyDataSetChanged()
        updateDavActionBars()
    }

    /** 已删除的条目（及已删除目录下的项目）移出剪贴板。 */
    fun pruneDavClipboard(items: List<WebDavEntry>) {
        val gone = items.map { davOperationUrl(it) }
        val removed = { c: DavClipboard -> gone.any { c.url == it || (it.endsWith("/") && c.url.startsWith(it)) } }
        davClipboard = davClipboard?.takeUnless(removed)
        davMultiClipboard = davMultiClipboard?.filterNot(removed)?.ifEmpty { null }
        updateDavActionBars()
    }

    /** 一项放入单项剪贴板，多项放入多选剪贴板，并结束选择模式。 */
    private fun setDavClipboard(items: List<WebDavEntry>, cut: Boolean) {
        if (items.isEmpty()) return
        val clips = items.map { DavClipboard(davOperationUrl(it), it.name, it.isDirectory, cut) }
        davClipboard = clips.singleOrNull()
        davMultiClipboard = if (clips.size > 1) clips else null
        toast(getString(R.string.dav_clipboard_set_fmt, clips.size))
        exitDavSelectionMode()
    }

    /** 把剪贴板粘贴到当前目录。 */
    private fun pasteDavClipboard() {
        val target = davCurrentDirUrl
        val single = davClipboard
        val multi = davMultiClipboard
        if (single != null) {
            runDavOperation({ performDavPaste(single, target) }, PasteDavItemDone(single.isCut, this, single, target))
        } else if (multi != null) {
            runBatchDavOperation(PasteDavItemBatch(multi, this, target)) { success, failed ->
                // 有失败时保留剪贴板，可再次粘贴
                if (failed == 0) davMultiClipboard = null
                toast(getString(R.string.dav_paste_batch_result_fmt, success, failed))
                browseDavDirectory(target)
            }
        }
    }

    private fun onDavEntryClick(entry: WebDavEntry) {
        when {
            davSelectionMode -> toggleDavSelected(entry)
            entry.isDirectory -> browseDavDirectory(davOperationUrl(entry))
            WebDavClient.isVideoFile(entry.name, entry.mimeType) -> playDav(entry)
            else -> toast(getString(R.string.dav_not_a_video))
        }
    }

    /** 长按：单项操作菜单。 */
    private fun onDavEntryLongClick(entry: WebDavEntry) {
        if (davSelectionMode) return
        val actions = listOf(
            R.string.dav_rename to { showDavNameDialog(R.string.dav_rename, entry.name, false) { name, _ -> renameDav(entry, name) } },
            R.string.dav_delete to { confirmDavDelete(entry) },
            R.string.dav_copy to { setDavClipboard(listOf(entry), cut = false) },
            R.string.dav_cut to { setDavClipboard(listOf(entry), cut = true) },
            R.string.dav_multi_select to {
                davSelectionMode = true
                toggleDavSelected(entry)
            },
        )
        AlertDialog.Builder(this)
            .setTitle(entry.name)
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun renameDav(entry: WebDavEntry, newName: String) {
        val destUrl = WebDavClient.childUrl(davCurrentDirUrl, newName, entry.isDirectory)
        runDavOperation(RenameDavMoveAction(this, entry, destUrl), RenameDavDone(this, newName, davCurrentDirUrl))
    }

    private fun confirmDavDelete(entry: WebDavEntry) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.dav_delete_confirm_fmt, entry.name))
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                runDavOperation(
                    NetworkActivityConfirmDavDeleteAction(this, entry),
                    NetworkActivityConfirmDavDeleteDone(this, entry, davCurrentDirUrl),
                )
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun confirmDavBatchDelete() {
        val items = davSelected.toList()
        if (items.isEmpty()) return
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.dav_batch_delete_confirm_fmt, items.size))
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                runBatchDavOperation(
                    NetworkActivityBatchDeleteDavCounts(items, this),
                    NetworkActivityBatchDeleteDavDone(this, items, davCurrentDirUrl),
                )
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** 新建文件夹；剪贴板有内容时可勾选“粘贴进去”。 */
    private fun showDavNewFolderDialog() {
        val hasClipboard = davClipboard != null || davMultiClipboard != null
        showDavNameDialog(R.string.dav_new_folder, "", hasClipboard) { name, paste -> createDavFolder(name, paste) }
    }

    /** 输入名字的对话框：为空或含非法字符时提示并保持打开，未改动时直接关闭。 */
    private fun showDavNameDialog(titleRes: Int, oldName: String, withPasteOption: Boolean, onName: (String, Boolean) -> Unit) {
        val input = formField(R.string.common_name, InputType.TYPE_CLASS_TEXT).apply { setText(oldName) }
        val paste = CheckBox(this).apply {
            text = getString(R.string.dav_new_folder_paste)
            visibility = if (withPasteOption) View.VISIBLE else View.GONE
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input)
            addView(paste)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setView(form)
            .setPositiveButton(R.string.common_confirm, null)
            .setNegativeButton(R.string.common_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = input.text.toString().trim()
                when (FileOpHelper.validateNewName(name, oldName)) {
                    NameValidation.EMPTY -> toast(getString(R.string.dav_name_empty))
                    NameValidation.ILLEGAL -> toast(getString(R.string.dav_name_illegal))
                    NameValidation.UNCHANGED -> dialog.dismiss()
                    NameValidation.OK -> {
                        dialog.dismiss()
                        onName(name, paste.isChecked)
                    }
                }
            }
        }
        dialog.show()
    }

    /** 当前列表中的视频成为播放列表（带账号密码），经额度检查后打开播放页。 */
    private fun playDav(entry: WebDavEntry) {
        val videos = davAdapter?.items.orEmpty().filter { !it.isDirectory && WebDavClient.isVideoFile(it.name, it.mimeType) }
        val list = videos.map { PlayItem(davOperationUrl(it), it.name) }
        val index = videos.indexOf(entry).coerceAtLeast(0)
        PlaybackQueue.setPlaylist(list, index, PlaybackQueue.Credentials(davUser, davPassword))
        val intent = Intent(this, PlayerActivity::class.java)
            .putExtra(SmbIntents.EXTRA_VIDEO_URI, list[index].uri)
            .putExtra(SmbIntents.EXTRA_VIDEO_TITLE, entry.name)
        QuotaGate.startPlayerOrPrompt(this, intent)
    }

    /** WebDAV 列表：图标或图片缩略图、名字、大小；选中的行换底色。 */
    inner class DavBrowseAdapter(val items: List<WebDavEntry>) : RecyclerView.Adapter<DavBrowseAdapter.DavRowHolder>() {

        inner class DavRowHolder(view: View, val thumb: ImageView, val tvName: TextView, val tvInfo: TextView) : RecyclerView.ViewHolder(view)

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DavRowHolder {
            val ctx = parent.context
            val root = LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(8), dp(12), dp(8))
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(0, dp(2), 0, dp(2)) }
                setOnClickListener { (it.tag as? WebDavEntry)?.let { e -> onDavEntryClick(e) } }
                setOnLongClickListener { (it.tag as? WebDavEntry)?.let { e -> onDavEntryLongClick(e) }; true }
            }
            val thumb = ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
                setBackgroundResource(R.drawable.bg_icon_circle)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(12)
                }
            }
            val tvName = TextView(ctx).apply {
                textSize = 15f
                setTextColor(ctx.getColor(R.color.text_primary))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.MIDDLE
            }
            val tvInfo = TextView(ctx).apply {
                textSize = 12f
                setTextColor(ctx.getColor(R.color.text_muted))
            }
            col.addView(tvName)
            col.addView(tvInfo)
            root.addView(thumb)
            root.addView(col)
            return DavRowHolder(root, thumb, tvName, tvInfo)
        }

        override fun onBindViewHolder(holder: DavRowHolder, position: Int) {
            val entry = items[position]
            holder.itemView.tag = entry
            holder.itemView.setBackgroundResource(if (entry in davSelected) R.drawable.bg_chip_selected else R.drawable.bg_card)
            holder.tvName.text = entry.name
            holder.tvInfo.text = if (entry.isDirectory) getString(R.string.l18n_folder) else WebDavClient.formatSize(entry.size)
            val isImage = !entry.isDirectory && WebDavClient.isImageFile(entry.name, entry.mimeType)
            val url = if (isImage) davOperationUrl(entry) else ""
            holder.thumb.tag = url
            holder.thumb.setImageResource(
                when {
                    entry.isDirectory -> R.drawable.ic_folder
                    WebDavClient.isVideoFile(entry.name, entry.mimeType) -> R.drawable.ic_play
                    else -> 0
                },
            )
            if (!isImage) return
            val size = dp(44)
            val cached = DavThumbCache.cached(url, size)
            if (cached != null) {
                applyThumb(holder, url, cached)
            } else {
                DavThumbCache.load(url, davUser, davPassword, size, NetworkActivityDavBrowseAdapterLoadThumb(holder, url, this))
            }
        }

        /** 缩略图到达：行仍显示该图片时换上缩略图；加载失败（null）保留占位。 */
        fun applyThumb(holder: DavRowHolder, url: String, bitmap: Bitmap?) {
            if (bitmap != null && holder.thumb.tag == url) holder.thumb.setImageBitmap(bitmap)
        }
    }

    // ── 设备列表 ──
    inner class DeviceAdapter(private val list: List<String>) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

        inner class DeviceViewHolder(view: View, val tvName: TextView, val tvInfo: TextView) : RecyclerView.ViewHolder(view)

        override fun getItemCount(): Int = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val ctx = parent.context
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(0, dp(4), 0, dp(4)) }
            }
            val icon = ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
                setBackgroundResource(R.drawable.bg_icon_circle)
                setImageResource(R.drawable.ic_folder)
                setPadding(dp(8), dp(8), dp(8), dp(8))
            }
            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(14)
                }
            }
            val tvName = TextView(ctx).apply {
                textSize = 16f
                setTextColor(ctx.getColor(R.color.text_primary))
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            val tvInfo = TextView(ctx).apply {
                textSize = 12f
                setTextColor(ctx.getColor(R.color.text_muted))
                maxLines = 1
            }
            col.addView(tvName)
            col.addView(tvInfo)
            root.addView(icon)
            root.addView(col)
            root.setOnClickListener {
                val pos = it.tag as? Int ?: return@setOnClickListener
                if (pos in list.indices) connectToHost(list[pos])
            }
            return DeviceViewHolder(root, tvName, tvInfo)
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val ip = list[position]
            holder.itemView.tag = position
            holder.tvName.text = ip
            holder.tvInfo.text = getString(
                if (ip in authNeededHosts) R.string.network_device_needs_auth else R.string.network_device_smb,
            )
        }
    }
}
