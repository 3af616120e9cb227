/*
 * Wraps a JSON-over-HTTP account and subscription API in blocking OkHttp calls, one function per
 * endpoint, all sharing one client and a base URL re-read from the wgate.api system property on
 * every request. Each call builds a request, runs it synchronously with execute, closes the
 * response through use, turns a non-2xx status into IOException, and parses the body with org.json
 * into a small data class. authRegister, authLogin, or authStart followed by repeated authPoll
 * produce a bearer token. Every other call except plans sends that token in the Authorization
 * header. Calls block for up to the connect plus read timeouts, so callers must run them off any
 * thread that has to stay responsive.
 */
package ru.dalmera.wgate.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент API: auth / profile / plans / subscriptions / balance / feedback / buy / session.
 */
object Wproxy {

    // readTimeout с запасом: ответ сервера может идти дольше дефолтных 10с.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(80, TimeUnit.SECONDS)
        .build()
    /**
     * Media type for every POST body, including the empty body sent by authStart.
     */
    private val JSON = "application/json".toMediaType()
    // The JVM system property wgate.api points the client at another server.
    private val API_BASE: String get() = System.getProperty("wgate.api", "https://api.service.example")

    /** Состояние сессии. */
    data class Session(
        val active: Boolean,
        val joinLink: String?,
        val turnPeer: String?,
        val expiresAt: String?,
        val planKey: String?,
    )

    /** Регистрация нового аккаунта по login/password -> bearer-токен. */
    fun authRegister(username: String, password: String, referralCode: String? = null): String {
        // referral_code is added only when it is non-null and not blank, so a value like "  " is
        // left out rather than sent.
        val body = JSONObject().put("username", username).put("password", password).apply {
            if (!referralCode.isNullOrBlank()) put("referral_code", referralCode)
        }.toString()
        val req = Request.Builder().url("$API_BASE/wl/auth/register")
            .post(body.toRequestBody(JSON)).build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                // Reads a "detail" string from the error body. If the body is missing, is not JSON
                // or has no detail, runCatching yields null and the message falls back to the
                // endpoint and status, e.g. "register 409".
                val d = r.body?.string()?.let { runCatching { JSONObject(it).getString("detail") }.getOrNull() }
                throw IOException(d ?: "register ${r.code}")
            }
            // A successful response must carry a body with a "token" string. Otherwise the !! or
            // getString throws instead of returning.
            return JSONObject(r.body!!.string()).getString("token")
        }
    }

    /** Вход по login/password -> bearer-токен. */
    fun authLogin(username: String, password: String): String {
        // No referral or other extra fields are sent here, only the two credentials.
        val body = JSONObject().put("username", username).put("password", password).toString()
        val req = Request.Builder().url("$API_BASE/wl/auth/login")
            .post(body.toRequestBody(JSON)).build()
        client.newCall(req).execute().use { r ->
            if (r.code == 401) throw IOException("Неверный логин или пароль")
            if (r.code == 403) throw IOException("Аккаунт заблокирован")
            if (!r.isSuccessful) throw IOException("auth/login ${r.code}")
            return JSONObject(r.body!!.string()).getString("token")
        }
    }

    /** Начать авторизацию: nonce + deep-link. */
    fun authStart(): AuthStart {
        // Takes no input. The nonce it returns is the only key authPoll needs, and deepLink is
        // handed to the user to finish authorization elsewhere.
        val req = Request.Builder().url("$API_BASE/wl/auth/start").post("".toRequestBody(JSON)).build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("auth/start ${r.code}")
            val o = JSONObject(r.body!!.string())
            return AuthStart(o.getString("nonce"), o.getString("deep_link"))
        }
    }

    /** Опрос статуса. Возвращает bearer-токен, если он уже выдан, иначе null. */
    fun authPoll(nonce: String): String? {
        // Meant to be called repeatedly with the nonce from authStart until it returns a non-null
        // token.
        val req = Request.Builder().url("$API_BASE/wl/auth/poll")
            .post(JSONObject().put("nonce", nonce).toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("auth/poll ${r.code}")
            val o = JSONObject(r.body!!.string())
            // org.json's isNull is true both for an explicit null and for a missing key, so either
            // one means the token has not been issued yet.
            return if (o.isNull("token")) null else o.getString("token")
        }
    }

    /** Профиль: uuid + tg username + web username (login) + баланс. */
    data class Profile(val userUuid: String, val tgId: Long?, val username: String?,
                       val webUsername: String?, val balance: String)

    /**
     * tg_id may be null or absent. username and web_username become null when missing or empty.
     * user_uuid and balance are required.
     */
    fun profile(token: String): Profile {
        val o = doGet("/wl/profile", token)
        return Profile(
            userUuid = o.getString("user_uuid"),
            tgId = if (o.isNull("tg_id")) null else o.getLong("tg_id"),
            username = nullIfEmpty(o.optString("username")),
            webUsername = nullIfEmpty(o.optString("web_username")),
            balance = o.getString("balance"),
        )
    }

    /**
     * optString gives "" for a missing key, and this turns that into null so callers only check
     * one absent state.
     */
    private fun nullIfEmpty(s: String) = if (s.isEmpty()) null else s

    /**
     * days is null when the server sends no duration. price stays a string exactly as the server
     * formats it.
     */
    data class Plan(val key: String, val label: String, val days: Int?, val price: String)
    data class Plans(val mtproto: List<Plan>, val hysteria: List<Plan>,
                     val vless: List<Plan>, val amneziawg: List<Plan>, val whitelist: List<Plan>)

    /** Каталог тарифов (без токена). vless и amneziawg могут отсутствовать — тогда пусто. */
    fun plans(): Plans {
        /**
         * Passing null to doGet sends no Authorization header, so the catalog works before login.
         */
        val o = doGet("/wl/plans", null)
        fun list(name: String): List<Plan> {
            // getJSONArray throws if the key is absent. That makes mtproto, hysteria and whitelist
            // required, while vless and amneziawg are guarded by has below.
            val a = o.getJSONArray(name)
            return (0 until a.length()).map { i ->
                val p = a.getJSONObject(i)
                Plan(p.getString("key"), p.getString("label"),
                     if (p.isNull("days")) null else p.getInt("days"), p.getString("price"))
            }
        }
        return Plans(list("mtproto"), list("hysteria"),
            if (o.has("vless")) list("vless") else emptyList(),
            if (o.has("amneziawg")) list("amneziawg") else emptyList(),
            list("whitelist"))
    }

    /**
     * Shared GET helper for profile and plans. Its error message uses the path itself, e.g.
     * "/wl/profile 500", and a success body must be a JSON object.
     */
    private fun doGet(path: String, token: String?): JSONObject {
        val b = Request.Builder().url("$API_BASE$path").get()
        if (token != null) b.header("Authorization", "Bearer $token")
        client.newCall(b.build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("$path ${r.code}")
            return JSONObject(r.body!!.string())
        }
    }

    /** Деталь подписки. */
    data class Subscription(val uuid: String, val protocol: String, val planKey: String,
                            val price: String, val dateStart: String, val dateEnd: String?,
                            val active: Boolean, val autoProlong: Boolean,
                            val credentialUri: String?)

    /** Мои подписки: читает /wl/subscriptions (Bearer). */
    fun subscriptions(token: String): List<Subscription> {
        val req = Request.Builder().url("$API_BASE/wl/subscriptions")
            .header("Authorization", "Bearer $token").get().build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("subscriptions ${r.code}")
            // The response is a top-level JSON array. An empty array yields an empty list.
            val a = JSONArray(r.body!!.string())
            return (0 until a.length()).map { i ->
                val s = a.getJSONObject(i)
                // Missing active defaults to true and missing auto_prolong to false. date_end and
                // credential_uri may be null or absent.
                Subscription(
                    uuid = s.getString("uuid"),
                    protocol = s.getString("protocol"),
                    planKey = s.getString("plan_key"),
                    price = s.getString("price"),
                    dateStart = s.getString("date_start"),
                    dateEnd = if (s.isNull("date_end")) null else s.getString("date_end"),
                    active = s.optBoolean("active", true),
                    autoProlong = s.optBoolean("auto_prolong", false),
                    credentialUri = if (s.isNull("credential_uri")) null else s.getString("credential_uri"),
                )
            }
        }
    }

    /**
     * paymentId is what checkTopup needs later, and confirmationUrl is where the user completes
     * payment.
     */
    data class TopupResult(val paymentId: String, val confirmationUrl: String)
    /**
     * newBalance is null while the server has not reported a balance, e.g. before the payment is
     * credited.
     */
    data class TopupCheck(val status: String, val credited: Boolean, val newBalance: String?)
    data class BuyResult(val subscriptionUuid: String, val protocol: String, val planKey: String,
                         val dateEnd: String?, val credentialUri: String?, val newBalance: String)

    /** Пополнение баланса (Bearer) -> ссылка оплаты. */
    fun topup(token: String, amountRub: Int): TopupResult {
        /**
         * The amount is sent as a whole number of rubles.
         */
        val body = JSONObject().put("amount", amountRub).toString()
        val req = Request.Builder().url("$API_BASE/wl/balance/topup")
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody(JSON)).build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                val d = r.body?.string()?.let { runCatching { JSONObject(it).getString("detail") }.getOrNull() }
                throw IOException(d ?: "topup ${r.code}")
            }
            val o = JSONObject(r.body!!.string())
            return TopupResult(o.getString("payment_id"), o.getString("confirmation_url"))
        }
    }

    /** Проверка оплаты пополнения. */
    fun checkTopup(token: String, paymentId: String): TopupCheck {
        // The payment id from topup goes in the query string, and the token identifies the
        // account.
        val req = Request.Builder()
            .url("$API_BASE/wl/balance/check?payment_id=$paymentId")
            .header("Authorization", "Bearer $token").get().build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("check ${r.code}")
            val o = JSONObject(r.body!!.string())
            // credited defaults to false when absent, so a missing flag never reads as a completed
            // top-up.
            return TopupCheck(o.getString("status"), o.optBoolean("credited", false),
                if (o.isNull("new_balance")) null else o.getString("new_balance"))
        }
    }

    /** Запись обратной связи клиента (Bearer). */
    data class FeedbackItem(val uuid: String, val message: String, val status: String,
                            val adminReply: String?, val repliedAt: String?, val createdAt: String)

    /** История моих обратных связей с ответами поддержки (Bearer). */
    fun feedbackMy(token: String): List<FeedbackItem> {
        /**
         * Like subscriptions, this expects a top-level array. admin_reply and replied_at stay null
         * until support has answered.
         */
        val req = Request.Builder().url("$API_BASE/wl/feedback/my")
            .header("Authorization", "Bearer $token").get().build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("feedback/my ${r.code}")
            val arr = JSONArray(r.body!!.string())
            return (0 until arr.length()).map { i ->
                val j = arr.getJSONObject(i)
                FeedbackItem(
                    uuid = j.getString("uuid"),
                    message = j.getString("message"),
                    status = j.getString("status"),
                    adminReply = if (j.isNull("admin_reply")) null else j.getString("admin_reply"),
                    repliedAt = if (j.isNull("replied_at")) null else j.getString("replied_at"),
                    createdAt = j.getString("created_at"),
                )
            }
        }
    }

    /** Отправить обратную связь (Bearer). */
    fun feedback(token: String, message: String) {
        // Returns nothing: success is signalled only by not throwing, and the success body is
        // never read.
        val req = Request.Builder().url("$API_BASE/wl/feedback")
            .header("Authorization", "Bearer $token")
            .post(JSONObject().put("message", message).toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                val d = r.body?.string()?.let { runCatching { JSONObject(it).getString("detail") }.getOrNull() }
                throw IOException(d ?: "feedback ${r.code}")
            }
        }
    }

    /** Покупка тарифа (Bearer). */
    fun buy(token: String, protocol: String, planKey: String, country: String? = null): BuyResult {
        // country is left out only when null. An empty string is still sent, unlike the blank
        // check on referral_code.
        val body = JSONObject().put("protocol", protocol).put("plan_key", planKey).apply {
            if (country != null) put("country", country)
        }.toString()
        val req = Request.Builder().url("$API_BASE/wl/buy")
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody(JSON)).build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                val d = r.body?.string()?.let { runCatching { JSONObject(it).getString("detail") }.getOrNull() }
                throw IOException(d ?: "buy ${r.code}")
            }
            val o = JSONObject(r.body!!.string())
            // new_balance is required here, so a successful purchase always reports the balance
            // left after paying.
            return BuyResult(
                subscriptionUuid = o.getString("subscription_uuid"),
                protocol = o.getString("protocol"),
                planKey = o.getString("plan_key"),
                dateEnd = if (o.isNull("date_end")) null else o.getString("date_end"),
                credentialUri = if (o.isNull("credential_uri")) null else o.getString("credential_uri"),
                newBalance = o.getString("new_balance"),
            )
        }
    }

    /**
     * Returned by authStart. The nonce is passed to authPoll.
     */
    data class AuthStart(val nonce: String, val deepLink: String)

    /** Состояние сессии (Bearer). При 401 возвращает null. */
    fun session(token: String): Session? {
        /**
         * Unlike the other authenticated calls, a 401 here yields null instead of an exception,
         * which lets callers tell a rejected token from other failures.
         */
        val req = Request.Builder().url("$API_BASE/wl/session")
            .header("Authorization", "Bearer $token").get().build()
        client.newCall(req).execute().use { r ->
            if (r.code == 401) return null // неавторизован
            if (!r.isSuccessful) throw IOException("wl/session ${r.code}")
            val o = JSONObject(r.body!!.string())
            // A missing active flag counts as inactive. The other fields are null when absent or
            // null.
            return Session(
                active = o.optBoolean("active", false),
                joinLink = if (o.isNull("join_link")) null else o.getString("join_link"),
                turnPeer = if (o.isNull("turn_peer")) null else o.getString("turn_peer"),
                expiresAt = if (o.isNull("expires_at")) null else o.getString("expires_at"),
                planKey = if (o.isNull("plan_key")) null else o.getString("plan_key"),
            )
        }
    }
}
