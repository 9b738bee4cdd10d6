// Working replacement of the app's backend: the routing table and the JSON views of its state.
package server

import server.Wrap.ENVELOPE
import server.Wrap.PLAIN
import server.Wrap.RESULT
import server.Wrap.SDK

object Routes {
    private val s get() = Backend.store

    /** A forbidden or restricted account is reported in the account (the core SDK tells the app), not refused. */
    fun userDetail(u: User): Map<String, Any?> {
        return mapOf("id" to u.id, "nickname" to u.nickname, "avatar" to u.avatar, "forbidden" to u.forbidden, "restricted" to u.restricted)
    }

    fun appUser(u: User, token: String?) = mapOf(
        "id" to u.id, "nickname" to u.nickname, "avatar" to u.avatar, "level" to u.level,
        "aliPayAccount" to u.aliAccount, "aliPayName" to u.aliName, "redBag" to u.cash, "coin" to u.coins,
        "newCheck" to u.newCheck.takeIf { token == u.firstToken },
    )

    fun tier(u: User, t: Tier, first: Boolean): Map<String, Any?> {
        val ratios = listOfNotNull(
            t.videos.takeIf { it > 0 }?.let { u.videos.toFloat() / it }, t.days.takeIf { it > 0 }?.let { u.activeDays.size.toFloat() / it },
            t.signDays.takeIf { it > 0 }?.let { u.signed.toFloat() / it }, (if (t.coin) u.coins else u.cash).toFloat() / t.amount,
        )
        val left = s.remaining(u, t)
        val open = s.tierOpen(u, t)
        return mapOf(
            "amount" to t.amount, "code" to t.code, "ratio" to 1.0f, "isDefault" to first, "openStatus" to if (open) 1 else 0,
            "limited" to (left >= 0), "remainingCount" to left.coerceAtLeast(0), "newcomer" to t.newcomer,
            "videoCount" to t.videos, "requiredDays" to t.days, "requiredSignDays" to t.signDays, "finishedDays" to u.activeDays.size,
            "progress" to (ratios.min() * 100).coerceAtMost(100f), "canWithdraw" to (open && left != 0 && s.conditionsMet(u, t)),
        )
    }

    fun tiers(u: User, list: List<Tier>): List<Map<String, Any?>> {
        val firstOpen = list.firstOrNull { s.tierOpen(u, it) }
        return list.map { tier(u, it, it === firstOpen) }
    }

    private fun task(u: User, t: TaskDef, i: Int): Map<String, Any?> {
        val time = t.code == "DVT0001"
        // What a claim pays now (the stand-in ads report ecpm 0); the coin card's request credits the offer's coins.
        val (cash, _, offerCoin) = s.quote(u, 0)
        val coin = if (t.code == "DVG0001") offerCoin else t.coin
        return mapOf(
            "id" to i + 1L, "taskCode" to t.code, "title" to t.title, "desc" to "完成可得${coin}金币".takeIf { coin > 0 }.orEmpty(),
            "state" to s.state(u, t), "progress" to s.progress(u, t), "limit" to t.target, "rate" to coin / 10000.0,
            "displayType" to t.displayType, "serverTime" to s.now(), "hidden" to (t.code in u.claimed),
            // A claimed slot reports the cash its claims credited; the others what a claim pays (cash, and coins).
            "rewardList" to if (!time) listOf(mapOf("amount" to coin)) else u.timeItems.mapIndexed { k, st ->
                mapOf("amount" to cash, "status" to st, "showAmount" to cash, "realAmount" to if (st == 1) u.timePaid[k] else offerCoin,
                    "nextReward" to if (k + 1 < u.timeItems.size) cash else 0L)
            },
        )
    }

    fun signInfo(u: User): Map<String, Any?> {
        val next = s.signDay(u)
        return mapOf(
            "signedDays" to u.signed, "totalDays" to 7, "todaySigned" to s.signedToday(u), "adCount" to u.videos,
            "needAdCount" to 0, "redDotCount" to if (next > 0) 1 else 0,
            "rewardList" to s.signRewards.drop(u.signed % 7).map { mapOf("amount" to it) },
            "items" to s.signRewards.mapIndexed { i, r ->
                mapOf("day" to i + 1, "title" to "第${i + 1}天", "rewardValue" to "${r}金币",
                    "count" to minOf(u.signed, i + 1), "isClaimable" to (i + 1 == next))
            },
        )
    }

    /** TaskResponse: the task centre carries the coin balance, the app's remote task the cash balance and sign-in. */
    fun taskResponse(u: User, center: Boolean) = mapOf(
        "userInfo" to mapOf("balance" to if (center) u.coins else u.cash),
        "taskList" to mapOf("tasks" to s.tasks.mapIndexed { i, t -> task(u, t, i) }),
        "rewardCount" to u.timeItems.count { it == 0 || it == 6 },
        "signInfo" to if (center) null else signInfo(u),
    )

    private fun yuan(fen: Long) = java.math.BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString()

    /** Quiz video n: a sum question with the right answer and a neighbour, order alternating. */
    private fun quiz(n: Int): Map<String, Any> {
        val a = n * 7 % 20 + 1
        val b = n * 11 % 17 + 2
        val right = "${a + b}"
        val wrong = "${a + b + if (n % 2 == 0) 1 else -1}"
        return mapOf("videoUrl" to "http://127.0.0.1:18480/video/quiz_$n.mp4", "question" to "第${n}题：$a + $b = ?",
            "answers" to if (n % 2 == 0) listOf(right, wrong) else listOf(wrong, right), "rightAnswer" to right)
    }

    fun install() {
        // ---- maker SDK replacements (SDK-API.md) ----
        Backend.route("POST /sdk/login", SDK) { r ->
            val (u, token) = s.login(r.str("code").orEmpty())
            mapOf("token" to token, "user" to userDetail(u))
        }
        Backend.route("GET /sdk/user", SDK) { r -> userDetail(r.user) }
        Backend.route("GET /sdk/amounts", SDK) { r -> mapOf("items" to tiers(r.user, s.coinTiers)) }
        Backend.route("POST /sdk/withdrawal", SDK) { r ->
            s.withdraw(r.user, r.str("orderId").orEmpty(), r.int("channel") ?: 0, coin = true); true
        }
        Backend.route("POST /sdk/alipay", SDK) { r -> s.bindAliPay(r.user, r.str("account"), r.str("name")); true }
        Backend.route("GET /sdk/task", SDK) { r -> taskResponse(r.user, center = true) }

        // ---- the app's ApiService (API.md) ----
        Backend.route("GET /reward/max", ENVELOPE) { r ->
            val (red, onlyRed, coin) = s.maxReward(r.user, r.str("taskCode").orEmpty(), r.long("ecpm") ?: 0)
            mapOf("redAmount" to red, "onlyRedAmount" to onlyRed, "coinAmount" to coin)
        }
        Backend.route("POST /reward/receive", ENVELOPE) { r ->
            val code = r.str("taskCode").orEmpty()
            val cash = r.user.let { s.rewardCash(it, code, r.long("amount") ?: r.long("baseAmount"), r.int("round") ?: 0) }
            // The ring shows its grant as "+coin" and adds it to the red bag.
            mapOf("cash" to cash, "coin" to if (code == "VC0001") cash else 0L)
        }
        Backend.route("POST /reward/coin", ENVELOPE) { r ->
            val code = r.str("taskCode") ?: r.int("taskId")?.let { s.tasks.getOrNull(it - 1)?.code }.orEmpty()
            mapOf("coin" to s.rewardCoin(r.user, code, r.long("coinAmount")), "cash" to 0L)
        }
        Backend.route("POST /invite/bind", ENVELOPE) { r -> s.bindInvite(r.user, r.str("invitationCode")); null }
        Backend.route("GET /invite/info", ENVELOPE) { r ->
            val u = r.user
            mapOf(
                "code" to u.inviteCode, "link" to "http://127.0.0.1:18480/invite/${u.inviteCode}",
                "rewards" to s.inviteTiers.map { mapOf("amount" to it.first, "friendShare" to yuan(it.second)) },
                "users" to u.invitees.map { f ->
                    mapOf("invitationId" to f.id, "nickname" to f.nickname, "avatar" to f.avatar,
                        "invitationRewardList" to s.inviteTiers.mapIndexed { i, t ->
                            mapOf("invitationEventId" to i + 1L, "price" to t.first, "status" to s.inviteStatus(u, f, i))
                        })
                },
            )
        }
        Backend.route("POST /invite/reward", PLAIN) { r ->
            s.claimInvite(r.user, r.long("invitationId") ?: 0, (r.int("invitationEventId") ?: 0) - 1)
        }
        Backend.route("POST /sign/in", ENVELOPE) { r -> s.sign(r.user, r.int("day") ?: 0); null }
        Backend.route("POST /sign/daily", ENVELOPE) { r -> s.sign(r.user, null); null }
        Backend.route("POST /task/exp", ENVELOPE) { r -> s.addExp(r.user); null }
        Backend.route("GET /task/remote", RESULT) { r -> taskResponse(r.user, center = false) }
        Backend.route("POST /withdrawal/red", ENVELOPE) { r ->
            s.withdraw(r.user, r.str("code").orEmpty(), r.int("channel") ?: 0, coin = false); null
        }
        Backend.route("GET /withdrawal/records", PLAIN) { r ->
            val u = r.user
            s.records.filter { it.user === u && it.kind.startsWith("withdraw") }.reversed().map {
                mapOf("title" to (if (it.kind == "withdraw_coin") "金币提现" else "现金提现") + if (it.channel == 1) "-支付宝" else "-微信",
                    "amount" to it.amount, "status" to if (s.now() - it.time < 60_000) 0 else 1, "time" to it.time)
            }
        }
        Backend.route("GET /amount/list", RESULT) { r -> mapOf("amountList" to tiers(r.user, s.cashTiers)) }
        Backend.route("GET /user/app", PLAIN) { r -> appUser(r.user, r.token) }
        Backend.route("GET /answer/videos", PLAIN) { r ->
            val page = (r.int("page") ?: 1).coerceAtLeast(1)
            mapOf("nextPage" to page % 50 + 1, "videos" to (1..3).map { quiz((page - 1) * 3 + it) })
        }
        Backend.route("GET /barrages", PLAIN) {
            s.recent(setOf("cash", "withdraw_cash", "withdraw_coin"), 20).map {
                mapOf("name" to s.masked(it.user), "avatar" to it.user.avatar, "time" to it.time)
            }
        }
        Backend.route("GET /broadcasts", ENVELOPE) {
            s.recent(setOf("withdraw_cash", "withdraw_coin", "cash"), 10).map {
                s.masked(it.user) + if (it.kind == "cash") " 领取了${yuan(it.amount)}元红包" else " 成功提现${yuan(it.amount)}元"
            }
        }
        Backend.route("GET /config/payment", PLAIN) { mapOf("isWechatEnable" to s.wechatEnabled, "isAliPayEnable" to s.aliPayEnabled) }
        Backend.route("GET /config/ip", PLAIN) { r ->
            val ip = r.ex.remoteAddress.address
            mapOf("ip" to ip.hostAddress, "city" to if (ip.isLoopbackAddress || ip.isSiteLocalAddress) "本地" else "未知")
        }
        Backend.route("GET /config/switch", PLAIN) { mapOf("open" to s.switches.toList()) }
        Backend.route("POST /risk/ant", ENVELOPE) { r ->
            val appId = r.str("appid").orEmpty()
            val ts = r.long("time_stamp")
            val parts = r.str("data").orEmpty().split('.')
            val secret = s.appSecrets[appId]
            if (ts == null || parts.size != 2 || secret == null) throw ApiFail("R400", "bad request")
            val json = runCatching { String(java.util.Base64.getDecoder().decode(parts[0])) }.getOrNull() ?: throw ApiFail("R400", "bad data")
            val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply { init(javax.crypto.spec.SecretKeySpec("$appId$ts$secret".toByteArray(), "HmacSHA256")) }
            val sig = mac.doFinal("${r.str("api_version")}.$json".toByteArray()).joinToString("") { "%02x".format(it) }
            val dev = runCatching { com.google.gson.JsonParser.parseString(json).asJsonObject }.getOrNull()
            fun has(k: String) = dev?.get(k)?.takeUnless { it.isJsonNull }?.asString?.isNotBlank() == true
            // Passes a correctly signed, fresh request from a device with an attestation id and an advertising or device id.
            val pass = sig == parts[1] && Math.abs(s.now() - ts) <= 300_000 && has("at_uuid") && (has("advertising_id") || has("device_id"))
            mapOf("token" to if (pass) "PASS" else "REJECT")
        }
        Backend.route("GET /risk/sm", PLAIN) { r ->
            if (r.str("type") != "2") mapOf("code" to 1, "score" to 0)
            else mapOf("code" to 0, "score" to if (r.str("deviceId").isNullOrBlank() || r.str("packageName") !in s.packages) 80 else 0)
        }

        // ---- remote config (BuildConfig.CONFIG_URL) ----
        Backend.route("GET /config/video/promotion-config.json", PLAIN) { s.config }
    }
}
