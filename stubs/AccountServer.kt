package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 替身（stand-in）：账号 / 更新服务。正式服务（app-server.example、app-update.example）不可用，
 * 这里用 JDK HttpServer 在 127.0.0.1 上回答 App 调用的全部接口，信封为 {"code","message","data"}。
 * 用户、token、播放秒数和反馈只存在内存里，每个回答都由请求内容算出。
 *
 * 会员在网页商店购买、以卡密兑换：本替身即计费方，**所有卡密一律拒绝**，
 * 只有测试自己调用 [makeCardValid] 才能让某个卡密生效；凭邀请码注册只校验邀请码，不发放会员。
 * /api/app/version 返回 [latestVersion]（本替身自己的设置），未设置时回答“暂无版本”。
 */
class AccountServer private constructor(private val http: HttpServer) : Closeable {

    /** 测试用：App 设置 galrenia.server 指向此地址 */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** 非会员每日可播秒数 */
    @Volatile var dailyLimitSeconds = 1800

    /** 最新发布版本；null 表示尚未发布 */
    @Volatile var latestVersion: AppVersion? = null

    data class AppVersion(
        val versionCode: Int,
        val versionName: String,
        val forceUpdate: Boolean = false,
        val changelog: String = "",
        val downloadUrl: String = "",
    )

    class User(val id: Long, val phone: String, var password: String, val inviteCode: String) {
        var vipType = "NONE"
        var vipExpireAt: Long? = null
        var banned = false
        var deleteEffectiveAt: Long? = null
        var usedDay = ""
        var usedSeconds = 0
    }

    private class Card(val vipType: String, val days: Int)
    private class ApiError(val code: Int, message: String) : Exception(message)

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val cards = HashMap<String, Card>()
    private val feedbackList = ArrayList<JSONObject>()
    private val resetList = ArrayList<String>()
    private var nextId = 10001L

    /** 已收到的反馈（副本） */
    val feedback: List<JSONObject> get() = synchronized(this) { feedbackList.toList() }

    /** 已收到的找回密码申请（手机号） */
    val resetRequests: List<String> get() = synchronized(this) { resetList.toList() }

    fun user(phone: String): User? = synchronized(this) { users[phone] }

    /** 测试用：直接建一个账号；vipDays > 0 时给出未过期会员 */
    fun addUser(phone: String, password: String, vipType: String = "NONE", vipDays: Int = 0): User =
        synchronized(this) {
            val u = newUser(phone, password)
            if (vipType != "NONE") grantVip(u, vipType, vipDays)
            u
        }

    /** 测试用：封禁账号，之后凭 token 的接口都回答 1005 */
    fun ban(phone: String) = synchronized(this) { users.getValue(phone).banned = true }

    /** 测试用：让一个卡密可兑换（只此一处能让卡密生效） */
    fun makeCardValid(code: String, vipType: String, days: Int = 0) =
        synchronized(this) { cards[code] = Card(vipType, days) }

    override fun close() = http.stop(0)

    private fun newUser(phone: String, password: String): User {
        val id = nextId++
        val u = User(id, phone, password, "GN" + id.toString(36).uppercase(Locale.ROOT))
        users[phone] = u
        return u
    }

    private fun now() = System.currentTimeMillis()

    private fun vipActive(u: User) =
        u.vipType == "FOREVER" || (u.vipType != "NONE" && (u.vipExpireAt ?: 0L) > now())

    private fun grantVip(u: User, type: String, days: Int) {
        if (u.vipType == "FOREVER") return
        if (type == "FOREVER") { u.vipType = "FOREVER"; u.vipExpireAt = null; return }
        val from = if (vipActive(u)) u.vipExpireAt!! else now()
        // 有效月卡续天卡时仍为月卡，其余按新卡类型
        if (!vipActive(u) || type == "MONTH") u.vipType = type
        u.vipExpireAt = from + days * DAY_MS
    }

    private fun today(): String = format("yyyy-MM-dd", now())

    private fun usedToday(u: User): Int = if (u.usedDay == today()) u.usedSeconds else 0

    private fun userJson(u: User) = JSONObject()
        .put("userId", u.id).put("phone", u.phone)
        .put("status", if (u.banned) "BANNED" else "ACTIVE")
        .put("vipType", u.vipType)
        .put("vipExpireAt", u.vipExpireAt?.let { format(TIME, it) } ?: JSONObject.NULL)
        .put("vipActive", vipActive(u))
        .put("todayUsedSeconds", usedToday(u))
        .put("dailyLimitSeconds", dailyLimitSeconds)
        .put("pendingDeletion", u.deleteEffectiveAt != null)
        .put("deleteEffectiveAt", u.deleteEffectiveAt?.let { format(TIME, it) } ?: JSONObject.NULL)
        .put("serverTime", format(TIME, now()))

    private fun issueToken(u: User): JSONObject {
        val token = java.util.UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u
        return JSONObject().put("userId", u.id).put("token", token).put("phone", u.phone)
    }

    private fun checkPassword(password: String) {
        if (password.length !in 6..20) throw ApiError(1000, "密码长度须为 6-20 位")
    }

    /** 凭 Bearer token 找用户：缺失或未知 → 1004，已封禁 → 1005 */
    private fun auth(ex: HttpExchange): User {
        val header = ex.requestHeaders.getFirst("Authorization") ?: ""
        val u = tokens[header.removePrefix("Bearer ").trim()]
            ?: throw ApiError(1004, "登录已失效，请重新登录")
        if (u.banned) throw ApiError(1005, "账号已被封禁")
        return u
    }

    private fun route(ex: HttpExchange, body: JSONObject): Pair<String, Any?> {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        if (method == "GET" && path == "/api/user/me") return "成功" to userJson(auth(ex))
        if (method == "GET" && path == "/api/app/version") {
            val v = latestVersion ?: throw ApiError(1008, "暂无发布版本")
            return "成功" to JSONObject().put("versionCode", v.versionCode).put("versionName", v.versionName)
                .put("changelog", v.changelog).put("downloadUrl", v.downloadUrl).put("forceUpdate", v.forceUpdate)
        }
        if (method != "POST") throw ApiError(404, "接口不存在")
        when (path) {
            "/api/auth/register" -> {
                val phone = body.optString("phone")
                val password = body.optString("password")
                if (!PHONE.matches(phone)) throw ApiError(1000, "手机号格式不正确")
                checkPassword(password)
                if (users.containsKey(phone)) throw ApiError(1001, "该手机号已注册")
                // 邀请码只校验、不发放会员
                val code = body.optString("inviteCode")
                if (code.isNotEmpty() && users.values.none { it.inviteCode == code }) throw ApiError(1006, "邀请码无效")
                return "注册成功" to issueToken(newUser(phone, password))
            }
            "/api/auth/login" -> {
                val u = users[body.optString("phone")] ?: throw ApiError(1003, "该手机号未注册")
                if (u.password != body.optString("password")) throw ApiError(1002, "手机号或密码错误")
                return "登录成功" to issueToken(u)
            }
            "/api/auth/forgot-password" -> {
                val phone = body.optString("phone")
                if (!users.containsKey(phone)) throw ApiError(1003, "该手机号未注册")
                resetList += phone
                return "申请已提交，客服将尽快联系你" to null
            }
            "/api/feedback" -> {
                // 反馈可匿名；带了 token 却无效时按 1004 拒绝
                val header = ex.requestHeaders.getFirst("Authorization")
                val u = if (header == null) null else auth(ex)
                if (body.optString("content").isBlank()) throw ApiError(1000, "反馈内容不能为空")
                body.put("userId", u?.id ?: JSONObject.NULL)
                feedbackList += body
                return "成功" to JSONObject().put("feedbackId", feedbackList.size.toLong())
            }
        }
        val u = auth(ex)
        return when (path) {
            "/api/invite/code" ->
                "成功" to JSONObject().put("code", u.inviteCode).put("rewardDays", INVITE_REWARD_DAYS)
            "/api/user/change-password" -> {
                if (u.password != body.optString("oldPassword")) throw ApiError(1002, "原密码错误")
                checkPassword(body.optString("newPassword"))
                u.password = body.optString("newPassword")
                // 改密后旧 token 全部作废
                tokens.values.removeAll { it === u }
                "密码已修改，请重新登录" to null
            }
            "/api/user/redeem-card" -> {
                val card = cards.remove(body.optString("code")) ?: throw ApiError(1007, "卡密无效或已使用")
                grantVip(u, card.vipType, card.days)
                "兑换成功" to userJson(u)
            }
            "/api/user/account/delete" -> {
                if (u.password != body.optString("password")) throw ApiError(1002, "密码错误")
                val at = u.deleteEffectiveAt ?: (now() + DELETE_GRACE_DAYS * DAY_MS)
                u.deleteEffectiveAt = at
                "已申请注销" to JSONObject().put("deleteEffectiveAt", format(TIME, at))
            }
            "/api/user/account/cancel-delete" -> {
                u.deleteEffectiveAt = null
                "已撤销注销" to null
            }
            "/api/play/heartbeat" -> {
                val seconds = body.optInt("seconds", 0)
                if (seconds < 0) throw ApiError(1000, "参数错误")
                val used = usedToday(u) + seconds
                u.usedDay = today()
                u.usedSeconds = used
                val vip = vipActive(u)
                "成功" to JSONObject().put("todayUsedSeconds", used).put("dailyLimitSeconds", dailyLimitSeconds)
                    .put("remainingSeconds", if (vip) -1 else maxOf(0, dailyLimitSeconds - used))
                    .put("limitReached", !vip && used >= dailyLimitSeconds)
                    .put("serverTime", format(TIME, now()))
            }
            else -> throw ApiError(404, "接口不存在")
        }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val (message, data) = synchronized(this) { route(ex, body) }
            JSONObject().put("code", 0).put("message", message).put("data", data ?: JSONObject())
        } catch (e: ApiError) {
            JSONObject().put("code", e.code).put("message", e.message).put("data", JSONObject.NULL)
        } catch (e: org.json.JSONException) {
            JSONObject().put("code", 1000).put("message", "请求格式错误").put("data", JSONObject.NULL)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val DAY_MS = 24L * 60 * 60 * 1000
        private const val INVITE_REWARD_DAYS = 3
        private const val DELETE_GRACE_DAYS = 7
        private const val TIME = "yyyy-MM-dd HH:mm:ss"
        private val PHONE = Regex("^1[3-9]\\d{9}$")

        private fun format(pattern: String, ms: Long): String =
            SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
                .format(Date(ms))

        /** 在 127.0.0.1 的空闲端口上启动 */
        fun start(): AccountServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = AccountServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
