// Working replacement of the app's backend: the in-memory state and the rules every answer is computed from.
package server

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class ApiFail(val code: String, message: String, val status: Int = 400, val forced: Boolean = false) : Exception(message)

/** A withdrawal tier; cash tiers are fen, coin tiers cost [amount] coins (1 coin = 1 fen). */
class Tier(
    val code: String, val amount: Long, val coin: Boolean, val newcomer: Boolean = false,
    val dailyLimit: Int = 0, val videos: Int = 0, val days: Int = 0, val signDays: Int = 0, val level: Int = 0,
)

class TaskDef(val code: String, val title: String, val target: Int, val displayType: Int, val coin: Long = 0)

class Record(val user: User, val kind: String, val amount: Long, val time: Long, val channel: Int = 0)

class User(val id: Long, val inviteCode: String, val newCheck: Long) {
    val nickname = "微信用户" + (1000 + id)
    val avatar = "http://127.0.0.1:18480/avatar/$id.png"
    var exp = 0L
    val level get() = 1 + (exp / 10).toInt()
    var cash = 0L
    var coins = 0L
    var aliAccount: String? = null
    var aliName: String? = null
    var firstToken = ""
    /** Account flags the coin account reports (set by an operator, e.g. a test). */
    var forbidden = false
    var restricted = false
    var invitedBy: User? = null
    val invitees = mutableListOf<User>()
    val inviteClaims = mutableSetOf<String>()
    var day: LocalDate? = null
    val activeDays = mutableSetOf<LocalDate>()
    /** Per-day counters: "ads", "circles", "DVG", "DVR", "DVQ", "wx", "tier:<code>", "time0" (first hour). */
    val daily = mutableMapOf<String, Int>()
    /** Task codes claimed today (series and single tasks). */
    val claimed = mutableSetOf<String>()
    var videos = 0
    var signed = 0
    var lastSign: LocalDate? = null
    val timeItems = IntArray(8) { 2 }
    /** The cash each time-reward slot's claims credited today. */
    val timePaid = LongArray(8)
    val offers = mutableMapOf<String, Triple<Long, Long, Long>>()
    val usedTiers = mutableSetOf<String>()
    fun count(key: String) = daily[key] ?: 0
    fun inc(key: String, by: Int = 1) { daily[key] = count(key) + by }
}

class Store(val now: () -> Long) {
    val users = mutableListOf<User>()
    val byCode = mutableMapOf<String, User>()
    val byToken = mutableMapOf<String, User>()
    val records = mutableListOf<Record>()
    private var seq = 0L

    val config = linkedMapOf<String, Any>(
        "target_version_code" to 10002, "ad_enable" to true, "one_circle_not_ibu" to 3600L, "one_circle" to 3600L,
        "os_ad_enabled" to false, "device_check_enabled" to true, "os_charge_enabled" to false,
        "scene_show_interval" to 30, "daily_notify_time_points" to "10,18", "red_rain_time_points_v1" to "",
        "nv_no_adur" to 15,
    )
    var wechatEnabled = true
    var aliPayEnabled = true
    /** Switches AdHelper reads (e.g. "reward_full_circle"); none open by default. */
    val switches = mutableSetOf<String>()
    /** App secrets of the risk API, by app id. */
    val appSecrets = mapOf("YOUR_APP_ID" to "YOUR_APP_SECRET")
    /** Packages the SM device check accepts. */
    val packages = setOf("com.pelmezo.short.video", "com.lorsalin.video")

    val tasks = listOf(
        TaskDef("DVG0001", "看视频领金币", 10, 0),
        TaskDef("DVR0001", "看视频领红包", 10, 0),
        TaskDef("DVT0001", "整点领现金", 8, 1),
        TaskDef("DVQ0001", "答题领红包", 20, 0),
        TaskDef("DBG0001", "看广告得经验", 5, 1),
        TaskDef("VC0002", "转满圈领红包", 2, 1),
    ) + listOf(1, 3, 5, 8, 10).mapIndexed { i, n -> TaskDef("DVC1000${i + 1}", "转满${n}圈", n, 0, 2000L + 1000 * i) } +
        listOf(1, 3, 5, 8, 10).mapIndexed { i, n -> TaskDef("DVG1000${i + 1}", "看${n}个金币视频", n, 0, 2000L + 1000 * i) } +
        listOf(10, 20, 30, 50, 100).mapIndexed { i, n -> TaskDef("DVR1000${i + 1}", "领${n}次红包", n, 0, 3000L + 1000 * i) }

    val cashTiers = listOf(
        Tier("R30", 30, false, newcomer = true), Tier("R50", 50, false, dailyLimit = 2, videos = 5),
        Tier("R5000", 5000, false, dailyLimit = 1, days = 3), Tier("R10000", 10000, false, days = 7, signDays = 7),
        Tier("R20000", 20000, false, days = 15), Tier("R50000", 50000, false, days = 30),
    )
    val coinTiers = listOf(
        Tier("G30", 30, true, newcomer = true), Tier("G50", 50, true, dailyLimit = 3), Tier("G100", 100, true, level = 2),
        Tier("G500", 500, true, level = 5), Tier("G1000", 1000, true, level = 10), Tier("G5000", 5000, true, level = 20),
    )
    /** Invite tiers: reward in fen (credited as coins), what the friend gets, the friend's condition. */
    val inviteTiers = listOf(Triple(100L, 30L, 0), Triple(300L, 50L, 10), Triple(600L, 100L, 3))
    val signRewards = listOf(100L, 200L, 300L, 400L, 500L, 600L, 1000L)

    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate()
    fun hour(): Int = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).hour

    // ---- accounts ----
    fun login(code: String): Pair<User, String> {
        if (code.isBlank()) throw ApiFail("H4001", "登录码为空", 401)
        val user = byCode.getOrPut(code) {
            val id = ++seq
            User(id, java.lang.Long.toString(id * 7919 + 46656, 36).uppercase(), 30L + id % 3 * 10)
                .also { it.coins = it.newCheck; users += it }
        }
        val token = "tk" + java.util.UUID.randomUUID().toString().replace("-", "")
        byToken[token] = user
        if (user.firstToken.isEmpty()) user.firstToken = token
        touch(user)
        return user to token
    }

    fun user(token: String?): User =
        byToken[token ?: ""]?.also { touch(it) } ?: throw ApiFail("H4011", "登录已失效，请重新登录", 401)

    /** Day roll-over: daily counters, time rewards and the sign streak follow the server clock. */
    fun touch(u: User) {
        val d = today()
        if (u.day != d) {
            u.day = d; u.daily.clear(); u.claimed.clear(); u.timeItems.fill(2); u.timePaid.fill(0)
            u.daily["time0"] = hour()
            if (u.lastSign != null && u.lastSign!!.plusDays(1) < d || u.signed >= 7) u.signed = 0
        }
        u.activeDays += d
        val open = (hour() - u.count("time0") + 1).coerceIn(1, 8)
        for (i in 0 until open) if (u.timeItems[i] == 2) u.timeItems[i] = 0
    }

    private fun record(u: User, kind: String, amount: Long, channel: Int = 0) {
        records += Record(u, kind, amount, now(), channel)
    }

    // ---- tasks ----
    fun progress(u: User, t: TaskDef): Int = when {
        t.code == "DVT0001" -> u.timeItems.count { it == 1 || it == 6 }
        t.code == "DBG0001" -> u.count("ads")
        t.code == "VC0002" -> u.count("circles") - 2 * u.count("vc")
        t.code.startsWith("DVC") -> u.count("circles")
        t.code.startsWith("DVG") -> u.count("DVG")
        t.code.startsWith("DVR") -> u.count("DVR")
        else -> u.count(t.code)
    }.coerceIn(0, t.target)

    private val repeatable = setOf("DVG0001", "DVR0001", "DVQ0001", "DBG0001", "DVT0001")

    /** 1 = doing (done-unclaimed included), 2 = done: claimed, or a daily task at its limit. */
    fun state(u: User, t: TaskDef) =
        if (t.code in u.claimed || t.code in repeatable && progress(u, t) >= t.target) 2 else 1

    fun claimable(u: User, t: TaskDef) = t.code !in u.claimed && progress(u, t) >= t.target

    fun addExp(u: User) { u.exp++; u.inc("ads") }

    /** The offer for [code] (ad cash, no-ad cash, coins) from ecpm, level and today's grants; later grants are bounded by it. */
    fun maxReward(u: User, code: String, ecpm: Long) = quote(u, ecpm).also { u.offers[code] = it }

    /** What an offer made now would be, without making it. */
    fun quote(u: User, ecpm: Long): Triple<Long, Long, Long> {
        val e = ecpm.coerceIn(0, 2000)
        val g = u.count("grants")
        return Triple(
            (4000 + e + u.level * 10 - g * 50L).coerceIn(4000, 6000), (160 + e / 100 + u.level - g.toLong()).coerceIn(160, 210),
            (5000 + e * 2 + u.level * 100 - g * 100L).coerceIn(5000, 10000),
        )
    }

    private fun offer(u: User, code: String) = u.offers[code] ?: u.offers["AD_REWARD"] ?: maxReward(u, code, 0)

    /** Cash reward: the asked amount (default the offer) within the offer, advancing the task; VC0001 is the ring's own. */
    fun rewardCash(u: User, code: String, asked: Long?, round: Int): Long {
        if (code == "VC0001") return circleReward(u)
        advance(u, code, round)
        val o = offer(u, code)
        val amount = (asked ?: o.first).coerceIn(0, maxOf(o.first, o.second))
        u.cash += amount; u.inc("grants"); u.videos++
        if (code == "DVT0001") u.timePaid[round - 1] += amount
        record(u, "cash", amount)
        return amount
    }

    /** Coin reward: a task's own coins, else the asked amount (default the offer) within the offer; DVG codes advance. */
    fun rewardCoin(u: User, code: String, asked: Long?): Long {
        val t = tasks.find { it.code == code } ?: throw ApiFail("H4030", "未知任务 $code")
        if (code == "DVG0001") advance(u, code, 0)
        val o = offer(u, code)
        val amount = if (t.coin > 0) t.coin else (asked ?: o.third).coerceIn(0, o.third)
        u.coins += amount; u.inc("grants")
        record(u, "coin", amount)
        return amount
    }

    private fun advance(u: User, code: String, round: Int) {
        val t = tasks.find { it.code == code } ?: throw ApiFail("H4030", "未知任务 $code")
        when (code) {
            "DVT0001" -> claimTime(u, round - 1)
            "VC0002" -> u.inc("vc")
            "DVG0001", "DVR0001", "DVQ0001" -> {
                val key = code.take(3).takeIf { code != "DVQ0001" } ?: code
                if (u.count(key) >= t.target) throw ApiFail("H4035", "今日次数已用完")
                u.inc(key)
            }
            else -> {
                if (!claimable(u, t)) throw ApiFail("H4031", "任务未完成或已领取")
                u.claimed += code
            }
        }
    }

    /** The full-circle reward: a small cash amount that shrinks with the circles done today. */
    fun circleReward(u: User): Long {
        u.inc("circles")
        val amount = (30 - u.count("circles") * 2).coerceAtLeast(5).toLong()
        u.cash += amount; u.videos++
        record(u, "cash", amount)
        return amount
    }

    /** Time reward items: 2 not yet reached, 0 claimable, 1 claimed, 6 double offered (every third round). */
    private fun claimTime(u: User, index: Int) {
        val s = u.timeItems.getOrNull(index) ?: throw ApiFail("H4032", "无此整点奖励")
        u.timeItems[index] = when (s) {
            0 -> if ((index + 1) % 3 == 0) 6 else 1
            6 -> 1
            2 -> throw ApiFail("H4033", "整点奖励未到时间")
            else -> throw ApiFail("H4034", "已领取")
        }
    }

    // ---- sign ----
    fun signedToday(u: User) = u.lastSign == today()
    fun signDay(u: User) = if (signedToday(u)) 0 else u.signed % 7 + 1

    fun sign(u: User, day: Int?): Long {
        if (signedToday(u)) throw ApiFail("H4041", "今天已签到")
        val next = u.signed % 7 + 1
        if (day != null && day != next) throw ApiFail("H4042", "今天只能签第${next}天")
        u.signed = next; u.lastSign = today()
        val amount = signRewards[next - 1]
        u.coins += amount
        record(u, "coin", amount)
        return amount
    }

    // ---- withdrawal ----
    fun tierOpen(u: User, t: Tier) = when {
        t.newcomer -> t.code !in u.usedTiers
        else -> u.level >= t.level
    }

    fun remaining(u: User, t: Tier) = when {
        t.newcomer -> if (t.code in u.usedTiers) 0 else 1
        t.dailyLimit > 0 -> (t.dailyLimit - u.count("tier:" + t.code)).coerceAtLeast(0)
        else -> -1
    }

    fun conditionsMet(u: User, t: Tier) =
        u.videos >= t.videos && u.activeDays.size >= t.days && u.signed >= t.signDays

    fun withdraw(u: User, code: String, channel: Int, coin: Boolean) {
        val t = (if (coin) coinTiers else cashTiers).find { it.code == code } ?: throw ApiFail("H4024", "提现档位不存在")
        if (remaining(u, t) == 0) throw ApiFail("H4026", "该档位提现次数已用完")
        if (!tierOpen(u, t)) throw ApiFail("H4027", "该档位未开放")
        if (channel == 1 && (u.aliAccount.isNullOrBlank() || u.aliName.isNullOrBlank())) throw ApiFail("H4029", "请先绑定支付宝")
        if (channel == 0 && u.count("wx") >= 3) throw ApiFail("H4028", "今日微信提现次数已达上限")
        if ((if (coin) u.coins else u.cash) < t.amount) throw ApiFail("H4020", "余额不足")
        if (!conditionsMet(u, t)) throw ApiFail("H4021", "未满足提现条件")
        if (coin) u.coins -= t.amount else u.cash -= t.amount
        u.inc("tier:" + t.code); u.usedTiers += t.code
        if (channel == 0) u.inc("wx")
        record(u, if (coin) "withdraw_coin" else "withdraw_cash", t.amount, channel)
    }

    fun bindAliPay(u: User, account: String?, name: String?) {
        if (account.isNullOrBlank() || name.isNullOrBlank()) throw ApiFail("H4050", "账号或姓名为空")
        u.aliAccount = account.trim(); u.aliName = name.trim()
    }

    // ---- invites ----
    fun bindInvite(u: User, code: String?) {
        val inviter = users.find { it.inviteCode.equals(code?.trim(), true) } ?: throw ApiFail("H4061", "邀请码不存在")
        if (inviter === u) throw ApiFail("H4062", "不能填写自己的邀请码")
        if (u.invitedBy != null) throw ApiFail("H4063", "已绑定过邀请码")
        u.invitedBy = inviter; inviter.invitees += u
        u.coins += inviteTiers[0].second
        record(u, "coin", inviteTiers[0].second)
    }

    /** Tier i of an invitee: 0 not reached, 1 claimable, 2 claimed. */
    fun inviteStatus(u: User, f: User, i: Int): Int = when {
        "${f.id}:$i" in u.inviteClaims -> 2
        when (i) { 0 -> true; 1 -> f.videos >= inviteTiers[1].third; else -> f.signed >= inviteTiers[2].third } -> 1
        else -> 0
    }

    fun claimInvite(u: User, inviteeId: Long, tier: Int): Long {
        val f = u.invitees.find { it.id == inviteeId } ?: throw ApiFail("H4064", "不是你邀请的好友")
        if (tier !in inviteTiers.indices || inviteStatus(u, f, tier) != 1) throw ApiFail("H4065", "不可领取")
        u.inviteClaims += "${f.id}:$tier"
        val amount = inviteTiers[tier].first
        u.coins += amount
        record(u, "coin", amount)
        return amount
    }

    // ---- shared feeds ----
    fun masked(u: User) = u.nickname.take(2) + "**" + u.nickname.takeLast(2)

    fun recent(kinds: Set<String>, n: Int) = records.filter { it.kind in kinds }.takeLast(n).reversed()
}
