/*
 * Synchronous client for a JSON backend that handles registration and login, invites, password
 * reset, account status, card redemption, account deletion, play-time heartbeats, the latest app
 * download link and feedback. Each public call builds a JSONObject body and passes it to request,
 * which calls requestEnvelope to send it over HttpURLConnection to BASE_URL plus the path.
 * requestEnvelope rejects any reply whose "code" is not 0, and request returns only the "data"
 * object. The parse helpers and inline opt calls fill in defaults for missing fields.
 * ApiException, timeouts and connection failures reach callers, who can turn them into display
 * text with friendlyMessage.
 */
package com.galrenia.vr.account

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * 轻量后端 API 客户端（无额外依赖，使用 HttpURLConnection + JSONObject）。
 * 所有接口均为同步调用，调用方需在后台线程执行。
 */
object ServerApi {

    private const val TAG = "ServerApi"

    /** 设置此系统属性（如 http://127.0.0.1:8080）时，账号与更新接口都改连本机的替身服务；未设置时沿用正式地址。 */
    const val SERVER_PROPERTY = "galrenia.server"
    val BASE_URL: String get() = System.getProperty(SERVER_PROPERTY) ?: "https://app-server.example"
    /**
     * Both timeouts are in milliseconds. When one expires, HttpURLConnection throws
     * SocketTimeoutException.
     */
    private const val CONNECT_TIMEOUT_MS = 8000
    private const val READ_TIMEOUT_MS = 10000

    /**
     * code holds the envelope's business code, or -1 when the reply is not JSON or has no "code"
     * field.
     */
    class ApiException(val code: Int, message: String) : Exception(message)

    data class AuthData(val userId: Long, val token: String, val phone: String)

    /**
     * 邀请信息：邀请码、分享链接、奖励天数。
     */
    data class InviteInfo(
        val code: String,
        val url: String,
        val rewardDays: Int
    )

    /**
     * Built only by parseUser. Missing fields fall back to defaults, so a sparse reply still
     * yields an instance.
     */
    data class UserInfo(
        val userId: Long,
        val phone: String,
        val status: String,
        val vipType: String,
        val vipExpireAt: String?,
        val vipActive: Boolean,
        val todayUsedSeconds: Int,
        val dailyLimitSeconds: Int,
        val pendingDeletion: Boolean,
        val deleteEffectiveAt: String?,
        val serverTime: String?
    )

    /**
     * remainingSeconds is -1 when the server omits it, which keeps it apart from a real zero.
     */
    data class HeartbeatResult(
        val todayUsedSeconds: Int,
        val dailyLimitSeconds: Int,
        val remainingSeconds: Int,
        val limitReached: Boolean,
        val serverTime: String?
    )

    data class FeedbackResult(val feedbackId: Long)

    /**
     * @param deviceId 设备标识，为空传 ""（为空时不提交）
     * @param inviteCode 邀请码，为空传 ""；非空时去掉首尾空格并转为大写后提交
     */
    fun register(
        phone: String,
        password: String,
        deviceId: String = "",
        inviteCode: String = ""
    ): AuthData {
        val body = JSONObject().put("phone", phone).put("password", password)
        if (deviceId.isNotBlank()) body.put("deviceId", deviceId)
        if (inviteCode.isNotBlank()) {
            // Locale.ROOT keeps the case mapping independent of the device locale. For example, "
            // ab12 " is sent as "AB12".
            body.put("inviteCode", inviteCode.trim().uppercase(Locale.ROOT))
        }
        /**
         * The token is null, so no Authorization header is sent.
         */
        return parseAuth(request("POST", "/api/auth/register", body, null))
    }

    fun login(phone: String, password: String): AuthData {
        val body = JSONObject().put("phone", phone).put("password", password)
        return parseAuth(request("POST", "/api/auth/login", body, null))
    }

    fun getInviteInfo(token: String): InviteInfo {
        val data = request("POST", "/api/invite/code", JSONObject(), token)
        val code = data.optString("code", "")
        // If the server sends no url but sends code X, the link becomes BASE_URL/invite?code=X. If
        // both are blank, the link is empty.
        val url = data.optString("url", "").let {
            if (it.isNotBlank()) it
            else if (code.isNotBlank()) "$BASE_URL/invite?code=$code"
            else ""
        }
        return InviteInfo(
            code = code,
            url = url,
            rewardDays = data.optInt("rewardDays", 1)
        )
    }

    /** 返回服务端给出的提示信息 */
    fun requestPasswordReset(phone: String): String {
        // Calls requestEnvelope directly because the message sits at the top level of the
        // envelope, not inside data.
        val resp = requestEnvelope(
            "POST",
            "/api/auth/forgot-password",
            JSONObject().put("phone", phone.trim()),
            null
        )
        return resp.optString("message", "")
    }

    /**
     * 取服务端发布的最新安装链接。
     * @return 下载链接；拉取失败或未配置返回 null，永不抛错。
     */
    fun latestAppDownloadUrl(): String? = try {
        // Any exception is caught below and returns null. That includes a non-zero code and a
        // malformed URL built from the system property.
        val resp = requestEnvelope("GET", "/api/app/version", null, null)
        val d = resp.optJSONObject("data")
        // A missing, empty or whitespace-only downloadUrl returns null.
        d?.optString("downloadUrl", "")?.trim()?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        // 任何异常都只返回 null
        null
    }

    fun me(token: String): UserInfo = parseUser(request("GET", "/api/user/me", null, token))

    fun changePassword(token: String, oldPassword: String, newPassword: String) {
        // The returned data is ignored. Success simply means no exception was thrown.
        request(
            "POST", "/api/user/change-password",
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword), token
        )
    }

    fun redeemCard(token: String, code: String): UserInfo {
        // The code is only trimmed. Unlike the invite code, it is not uppercased.
        val body = JSONObject().put("code", code.trim())
        return parseUser(request("POST", "/api/user/redeem-card", body, token))
    }

    fun deleteAccount(token: String, password: String): String? {
        val body = JSONObject().put("password", password)
        val data = request("POST", "/api/user/account/delete", body, token)
        // isNull is true both for a missing key and for JSON null, so both cases return null.
        return if (data.isNull("deleteEffectiveAt")) null else data.optString("deleteEffectiveAt", null)
    }

    fun cancelAccountDelete(token: String) {
        request("POST", "/api/user/account/cancel-delete", JSONObject(), token)
    }

    fun heartbeat(token: String, seconds: Int): HeartbeatResult {
        val body = JSONObject().put("seconds", seconds).put("playing", true)
        val data = request("POST", "/api/play/heartbeat", body, token)
        // The defaults match parseUser: 0 used seconds and a 1800-second limit. serverTime becomes
        // "" rather than null when absent.
        return HeartbeatResult(
            todayUsedSeconds = data.optInt("todayUsedSeconds", 0),
            dailyLimitSeconds = data.optInt("dailyLimitSeconds", 1800),
            remainingSeconds = data.optInt("remainingSeconds", -1),
            limitReached = data.optBoolean("limitReached", false),
            serverTime = data.optString("serverTime", "")
        )
    }

    /**
     * @param contactType 联系方式类型；为空时联系方式提交为空
     * @param priority true 时附带 priority 标记
     */
    fun submitFeedback(
        token: String?,
        content: String,
        contactType: String?,
        contactValue: String,
        deviceInfo: String,
        priority: Boolean = false
    ): FeedbackResult {
        val body = JSONObject()
            .put("content", content)
        // With a null or empty contactType, the body carries an explicit JSON null and an empty
        // contactValue, and the contactValue argument is dropped.
        if (!contactType.isNullOrEmpty()) {
            body.put("contactType", contactType).put("contactValue", contactValue)
        } else {
            body.put("contactType", JSONObject.NULL).put("contactValue", "")
        }
        body.put("deviceInfo", deviceInfo)
        // When priority is false, the key is left out entirely.
        if (priority) body.put("priority", true)
        // The token may be null, in which case feedback is sent without an Authorization header.
        val data = request("POST", "/api/feedback", body, token)
        return FeedbackResult(feedbackId = data.optLong("feedbackId", 0))
    }

    /**
     * Missing fields become 0 or "", so a reply without a token yields AuthData with an empty
     * token rather than an error.
     */
    private fun parseAuth(data: JSONObject) = AuthData(
        userId = data.optLong("userId", 0),
        token = data.optString("token", ""),
        phone = data.optString("phone", "")
    )

    /**
     * vipExpireAt and deleteEffectiveAt become null when absent or null. serverTime becomes ""
     * instead.
     */
    private fun parseUser(data: JSONObject) = UserInfo(
        userId = data.optLong("userId", 0),
        phone = data.optString("phone", ""),
        status = data.optString("status", "ACTIVE"),
        vipType = data.optString("vipType", "NONE"),
        vipExpireAt = if (data.isNull("vipExpireAt")) null else data.optString("vipExpireAt", null),
        vipActive = data.optBoolean("vipActive", false),
        todayUsedSeconds = data.optInt("todayUsedSeconds", 0),
        dailyLimitSeconds = data.optInt("dailyLimitSeconds", 1800),
        pendingDeletion = data.optBoolean("pendingDeletion", false),
        deleteEffectiveAt = if (data.isNull("deleteEffectiveAt")) null else data.optString("deleteEffectiveAt", null),
        serverTime = data.optString("serverTime", "")
    )

    private fun request(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        // A missing or non-object data becomes an empty object, so every opt read in the callers
        // falls back to its default.
        val data = requestEnvelope(method, path, body, token).optJSONObject("data")
        return data ?: JSONObject()
    }

    private fun requestEnvelope(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?
    ): JSONObject {
        val url = URL(BASE_URL + path)
        var conn: HttpURLConnection? = null
        try {
            // Every request setting is applied here, before the output stream or responseCode
            // opens the connection.
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doInput = true
                // Only a request with a body enables output and declares JSON. GET calls pass a
                // null body.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // A null or empty token leaves out the Authorization header.
                if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            if (body != null) {
                conn.outputStream.use { out ->
                    out.write(body.toString().toByteArray(Charsets.UTF_8))
                    out.flush()
                }
            }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null. In that case the text
            // becomes "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Error statuses with a JSON body are still parsed, so the server's code and message
            // reach ApiException.
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                // An empty body, for example from a 502, gives a hint that includes the HTTP
                // status. Any other non-JSON text gets a generic hint.
                val hint =
                    if (text.isBlank()) "服务器无响应（HTTP $code）" else "服务器返回异常"
                throw ApiException(-1, hint)
            }
            // A missing code counts as -1 and is treated as a failure.
            val bizCode = json.optInt("code", -1)
            if (bizCode != 0) {
                throw ApiException(bizCode, json.optString("message", "请求失败"))
            }
            // The whole envelope is returned so callers can read either message or data.
            return json
        } finally {
            // The finally block runs after both success and failure.
            conn?.disconnect()
        }
    }

    /**
     * Checked in order. An ApiException shows the server's message, and any other exception type
     * gets the generic network text.
     */
    fun friendlyMessage(e: Throwable): String = when (e) {
        is ApiException -> e.message ?: "请求失败"
        is SocketTimeoutException -> "网络超时，请检查网络后重试"
        is ConnectException -> "无法连接服务器，请检查网络"
        else -> "网络异常，请稍后重试"
    }
}
