// Stand-in for the account backend (the server that net/Wproxy.kt calls), which can't be had here:
// the thirteen /wl/ endpoints over HTTP on 127.0.0.1, on in-memory accounts, tokens, balances,
// plans, subscriptions, payments and support messages. Telegram sign-in, payments and support
// replies have no outside party here: only a test's own call (confirmTelegram, pay, reply)
// confirms, pays or answers; otherwise polls stay unconfirmed and payments unpaid.
package ru.dalmera.wgate.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendStub : AutoCloseable {

    class Account(val uuid: String, val username: String?, val password: String?, val tgId: Long?,
                  val tgUsername: String?, val referredBy: String?) {
        var balance: BigDecimal = BigDecimal.ZERO.setScale(2)
        var blocked = false
        val referralCode get() = uuid.take(8).uppercase()
    }

    class Plan(val protocol: String, val key: String, val label: String, val days: Int, val price: BigDecimal)

    class Subscription(val uuid: String, val account: Account, val plan: Plan, val start: OffsetDateTime,
                       var end: OffsetDateTime, val credential: String, val turnPeer: String?) {
        val active get() = end.isAfter(now())
    }

    private class Payment(val id: String, val account: Account, val amount: Int) {
        var paid = false
        var credited = false
    }

    private class Feedback(val uuid: String, val account: Account, val message: String, val createdAt: String) {
        var reply: String? = null
        var repliedAt: String? = null
    }

    private class Fail(val code: Int, val detail: String) : Exception(detail)

    private val plans = listOf(
        Plan("mtproto", "mtproto_30", "MTProto · 30 дней", 30, BigDecimal("99.00")),
        Plan("hysteria", "hysteria_30", "Hysteria · 30 дней", 30, BigDecimal("199.00")),
        Plan("vless", "vless_30", "VLESS · 30 дней", 30, BigDecimal("199.00")),
        Plan("amneziawg", "amneziawg_30", "AmneziaWG · 30 дней", 30, BigDecimal("199.00")),
        Plan("whitelist", "whitelist_7", "Whitelist · 7 дней", 7, BigDecimal("149.00")),
        Plan("whitelist", "whitelist_30", "Whitelist · 30 дней", 30, BigDecimal("399.00")),
    )
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val nonces = mutableMapOf<String, String?>()
    private val subscriptions = mutableListOf<Subscription>()
    private val payments = mutableMapOf<String, Payment>()
    private val feedback = mutableListOf<Feedback>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> synchronized(this@BackendStub) { respond(ex) } }
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Starts the server and points Wproxy at it (the JVM system property wgate.api). */
    fun start() {
        server.start()
        System.setProperty("wgate.api", url)
    }

    override fun close() = server.stop(0)

    // ── calls for the tests and the start ──────────────────────────────────────

    @Synchronized fun createAccount(username: String, password: String): Account =
        Account(UUID.randomUUID().toString(), username, password, null, null, null).also { accounts += it }

    @Synchronized fun account(username: String): Account = accounts.first { it.username == username || it.tgUsername == username }

    @Synchronized fun token(username: String): String = issueToken(account(username))

    /** An active subscription of the protocol's first plan, as one bought earlier. */
    @Synchronized fun grant(username: String, protocol: String): Subscription = subscribe(account(username), plans.first { it.protocol == protocol })

    @Synchronized fun block(username: String) { account(username).blocked = true }

    /** The Telegram side of sign-in: the user confirms the nonce in the bot. */
    @Synchronized fun confirmTelegram(nonce: String, tgId: Long, tgUsername: String) {
        require(nonce in nonces) { "unknown nonce $nonce" }
        val acc = accounts.firstOrNull { it.tgId == tgId }
            ?: Account(UUID.randomUUID().toString(), null, null, tgId, tgUsername, null).also { accounts += it }
        nonces[nonce] = issueToken(acc)
    }

    /** The payment provider's side: the payment is paid. */
    @Synchronized fun pay(paymentId: String) { payments.getValue(paymentId).paid = true }

    /** The payment provider's side, in one step: a paid top-up of [rub] credited. */
    @Synchronized fun credit(username: String, rub: Int) { account(username).balance += BigDecimal(rub) }

    /** Support's side: an answer to the user's latest unanswered message. */
    @Synchronized fun reply(username: String, text: String) {
        feedback.last { it.account == account(username) && it.reply == null }.apply { reply = text; repliedAt = stamp() }
    }

    // ── HTTP ───────────────────────────────────────────────────────────────────

    private fun respond(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex)
        } catch (e: Fail) {
            e.code to JSONObject().put("detail", e.detail)
        } catch (e: Exception) {
            400 to JSONObject().put("detail", "Некорректный запрос: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val me by lazy {
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            tokens[auth.removePrefix("Bearer ")]?.takeIf { auth.startsWith("Bearer ") } ?: throw Fail(401, "Не авторизован")
        }
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /wl/auth/register" -> register(body)
            "POST /wl/auth/login" -> {
                val acc = accounts.firstOrNull { it.username == body.getString("username") && it.password == body.getString("password") }
                    ?: throw Fail(401, "Неверный логин или пароль")
                if (acc.blocked) throw Fail(403, "Аккаунт заблокирован")
                JSONObject().put("token", issueToken(acc))
            }
            "POST /wl/auth/start" -> {
                val nonce = hex(16)
                nonces[nonce] = null
                JSONObject().put("nonce", nonce).put("deep_link", "tg://resolve?domain=wgate_login_bot&start=$nonce")
            }
            "POST /wl/auth/poll" -> {
                val nonce = body.getString("nonce")
                if (nonce !in nonces) throw Fail(404, "Неизвестный nonce")
                JSONObject().put("token", nonces[nonce] ?: JSONObject.NULL)
            }
            "GET /wl/profile" -> JSONObject().put("user_uuid", me.uuid).put("tg_id", me.tgId ?: JSONObject.NULL)
                .put("username", me.tgUsername.orEmpty()).put("web_username", me.username.orEmpty())
                .put("balance", me.balance.toPlainString())
            "GET /wl/plans" -> JSONObject().apply {
                plans.groupBy { it.protocol }.forEach { (protocol, list) ->
                    put(protocol, JSONArray(list.map {
                        JSONObject().put("key", it.key).put("label", it.label).put("days", it.days).put("price", it.price.toPlainString())
                    }))
                }
            }
            "GET /wl/subscriptions" -> JSONArray(subscriptions.filter { it.account == me }.map {
                JSONObject().put("uuid", it.uuid).put("protocol", it.plan.protocol).put("plan_key", it.plan.key)
                    .put("price", it.plan.price.toPlainString()).put("date_start", iso(it.start))
                    .put("date_end", iso(it.end)).put("active", it.active).put("auto_prolong", false)
                    .put("credential_uri", it.credential)
            })
            "POST /wl/balance/topup" -> {
                val amount = body.getInt("amount")
                if (amount < 100) throw Fail(400, "Минимальная сумма пополнения — 100 ₽")
                val p = Payment(UUID.randomUUID().toString(), me, amount).also { payments[it.id] = it }
                JSONObject().put("payment_id", p.id).put("confirmation_url", "$url/pay/${p.id}")
            }
            "GET /wl/balance/check" -> {
                val id = ex.requestURI.query.orEmpty().substringAfter("payment_id=", "")
                val p = payments[id]?.takeIf { it.account == me } ?: throw Fail(404, "Платёж не найден")
                if (p.paid && !p.credited) { p.credited = true; me.balance += BigDecimal(p.amount) }
                JSONObject().put("status", if (p.paid) "succeeded" else "pending").put("credited", p.credited)
                    .put("new_balance", if (p.credited) me.balance.toPlainString() else JSONObject.NULL)
            }
            "GET /wl/feedback/my" -> JSONArray(feedback.filter { it.account == me }.map {
                JSONObject().put("uuid", it.uuid).put("message", it.message)
                    .put("status", if (it.reply == null) "open" else "answered")
                    .put("admin_reply", it.reply ?: JSONObject.NULL).put("replied_at", it.repliedAt ?: JSONObject.NULL)
                    .put("created_at", it.createdAt)
            })
            "POST /wl/feedback" -> {
                val message = body.optString("message").trim()
                if (message.isEmpty()) throw Fail(400, "Пустое сообщение")
                val f = Feedback(UUID.randomUUID().toString(), me, message, stamp()).also { feedback += it }
                JSONObject().put("uuid", f.uuid)
            }
            "POST /wl/buy" -> {
                val plan = plans.firstOrNull { it.protocol == body.getString("protocol") && it.key == body.getString("plan_key") }
                    ?: throw Fail(404, "Тариф не найден")
                if (me.balance < plan.price) throw Fail(402, "Недостаточно средств на балансе")
                me.balance -= plan.price
                val s = subscribe(me, plan)
                JSONObject().put("subscription_uuid", s.uuid).put("protocol", plan.protocol).put("plan_key", plan.key)
                    .put("date_end", iso(s.end)).put("credential_uri", s.credential).put("new_balance", me.balance.toPlainString())
            }
            "GET /wl/session" -> {
                val s = activeSession(me)
                JSONObject().put("active", s != null).put("join_link", s?.credential ?: JSONObject.NULL)
                    .put("turn_peer", s?.turnPeer ?: JSONObject.NULL).put("expires_at", s?.end?.let(::iso) ?: JSONObject.NULL)
                    .put("plan_key", s?.plan?.key ?: JSONObject.NULL)
            }
            else -> throw Fail(404, "Not found")
        }
    }

    private fun register(body: JSONObject): JSONObject {
        val username = body.getString("username")
        val password = body.getString("password")
        val code = body.optString("referral_code")
        if (username.length < 3) throw Fail(422, "Логин — не короче 3 символов")
        if (password.length < 6) throw Fail(422, "Пароль — не короче 6 символов")
        if (accounts.any { it.username == username }) throw Fail(409, "Логин уже занят")
        val referrer = if (code.isEmpty()) null
            else accounts.firstOrNull { it.referralCode == code.uppercase() } ?: throw Fail(400, "Неизвестный реферальный код")
        val acc = Account(UUID.randomUUID().toString(), username, password, null, null, referrer?.uuid).also { accounts += it }
        return JSONObject().put("token", issueToken(acc))
    }

    private fun issueToken(acc: Account) = hex(24).also { tokens[it] = acc }

    private fun activeSession(acc: Account) =
        subscriptions.lastOrNull { it.account == acc && it.plan.protocol == "whitelist" && it.active }

    /** A new subscription with credentials made for its protocol; whitelist extends an active one. */
    private fun subscribe(acc: Account, plan: Plan): Subscription {
        val current = activeSession(acc)
        if (plan.protocol == "whitelist" && current != null) return current.apply { end = end.plusDays(plan.days.toLong()) }
        val id = UUID.randomUUID().toString()
        val credential = when (plan.protocol) {
            "vless" -> "vless://$id@127.0.0.1:8443?encryption=none&security=reality&sni=www.example.com" +
                "&fp=chrome&pbk=${key().replace('+', '-').replace('/', '_').trimEnd('=')}&sid=${hex(4)}&type=tcp&flow=xtls-rprx-vision#WGate"
            "hysteria" -> "hysteria2://${hex(12)}@127.0.0.1:8444/?sni=www.example.com&insecure=1&obfs=salamander&obfs-password=${hex(8)}"
            "amneziawg" -> """
                [Interface]
                PrivateKey = ${key()}
                Address = 10.8.0.${accounts.indexOf(acc) + 2}/32
                DNS = 1.1.1.1
                Jc = 4
                Jmin = 40
                Jmax = 70
                S1 = 0
                S2 = 0
                H1 = 1
                H2 = 2
                H3 = 3
                H4 = 4

                [Peer]
                PublicKey = ${key()}
                PresharedKey = ${key()}
                Endpoint = 127.0.0.1:51820
                AllowedIPs = 0.0.0.0/0
                PersistentKeepalive = 25
                """.trimIndent()
            "mtproto" -> "tg://proxy?server=127.0.0.1&port=8445&secret=${hex(16)}"
            else -> "https://telemost.yandex.ru/j/${(1..14).map { random.nextInt(10) }.joinToString("")}"
        }
        val peer = if (plan.protocol == "whitelist") "127.0.0.1:3478" else null
        return Subscription(id, acc, plan, now(), now().plusDays(plan.days.toLong()), credential, peer).also { subscriptions += it }
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun key() = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

    private companion object {
        // one fixed width, so that timestamps sort as strings (SupportNotifier compares them so)
        val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
        fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)
        fun iso(t: OffsetDateTime): String = t.format(FORMAT)
        fun stamp(): String = iso(now())
    }
}
