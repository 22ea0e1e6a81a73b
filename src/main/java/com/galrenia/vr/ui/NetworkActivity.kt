package com.galrenia.vr.ui

import android.content.Context
import android.content.Intent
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
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityNetworkBinding
import com.galrenia.vr.smb.SmbAuthException
import com.galrenia.vr.smb.SmbCredentials
import com.galrenia.vr.smb.SmbIntents
import com.galrenia.vr.smb.SmbManager
import com.galrenia.vr.smb.SmbNetworkException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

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
        private const val SCAN_HOSTS = 254
        private const val SCAN_THREADS = 32
        private const val SCAN_TIMEOUT_MS = 400
        private const val PREFS_NAME = "network_smb_credentials"

        /**
         * 扫描单台主机：探测 [name] 的 445 端口，应答则记入 foundQueue 并上屏；
         * [index] 为扫描编号，[path] 为网段，[counter] 记已完成台数，[latch] 每台倒数一次。
         */
        fun handleResult(
            activity: NetworkActivity,
            index: Int,
            name: String,
            counter: AtomicInteger,
            latch: CountDownLatch,
            path: String,
        ) {
            try {
                // 已被新一轮扫描取代或页面已关闭：不再探测
                if (activity.canceled || activity.scanId.get() != index) return
                if (isSmbPortOpen(name, SCAN_TIMEOUT_MS)) {
                    activity.foundQueue.add(name)
                    activity.runOnUiThread(ScanSegmentFound(activity, index, name))
                }
                activity.runOnUiThread(ScanSegmentProgress(activity, index, path, counter.incrementAndGet()))
            } finally {
                latch.countDown()
            }
        }

        /** 登录对话框的“连接”：读表单，锁住按钮，后台尝试登录。 */
        fun onConfirmClicked(
            activity: NetworkActivity,
            dialog: AlertDialog,
            name: String,
            firstField: EditText,
            secondField: EditText,
            thirdField: EditText,
            checkBox: CheckBox,
            view: View?,
        ) {
            val user = firstField.text.toString().trim()
            if (user.isEmpty()) {
                activity.toast(activity.getString(R.string.network_user_required))
                return
            }
            val positive = view as? Button ?: dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.isEnabled = false
            positive.text = activity.getString(R.string.network_connecting)
            val credentials = SmbCredentials(user, secondField.text.toString(), thirdField.text.toString().trim())
            activity.attemptLogin(name, dialog, positive, credentials, checkBox.isChecked)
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
                scanExecutor.execute(NetworkActivityCountdownTask(this, myId, "$segment.$i", counter, latch, segment))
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
