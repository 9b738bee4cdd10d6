/*
 * Response shapes for the backend, read by Gson with the app's adapters. Every constructor field
 * has a default, so Kotlin also generates a no-arg constructor, and Gson starts from those
 * defaults when a field is missing.
 */
package com.lorsalin.video.net

/** The screens' envelope: isSuccess, the payload in data, and error (status and server code) on failure. */
class ApiResult<T>(
    val isSuccess: Boolean = false,
    val message: String? = null,
    val error: Error? = null,
    val data: T? = null
) {
    /**
     * When the server omits these fields, status is 0 and code is null.
     */
    class Error(val status: Int = 0, val code: String? = null)
}

/** Coins (and cash, fen) granted by a coin reward request. */
class CoinReward(val coin: Long = 0, val cash: Long = 0)

/**
 * Without these fields, WeChat stays enabled and Alipay stays disabled.
 */
class PaymentConfig(var isWechatEnable: Boolean = true, var isAliPayEnable: Boolean = false)

class IpInfo(val ip: String? = null, val city: String? = null)

/** The switches the server turns on, e.g. "reward_full_circle". */
class SwitchConfig(val open: List<String>? = null) {
    /**
     * A null list and a missing key both give false.
     */
    fun isOpen(key: String): Boolean = open?.contains(key) == true
}

class AtRiskData(val token: String? = null)

class SmRiskResult(val code: Int = -1, val score: Int = 0)

/** One page of quiz videos and the page to ask for next. */
class AnswerPage(private val nextPage: Int = 1, private val videos: List<AnswerVideo>? = null) {
    fun nextPage(): Int = nextPage
    fun videoList(): List<AnswerVideo>? = videos
}

/** A quiz video: two answers, the right one, and the answer the user picked (client side, null = unanswered). */
class AnswerVideo(
    val videoUrl: String = "",
    val question: String = "",
    val answers: List<String> = emptyList(),
    val rightAnswer: String = ""
) {
    @Transient
    var selected: String? = null
    fun selectedAnswer(): String? = selected
}

/** status: 0 pending, 1 done, 2 failed; amount in fen; time in ms. */
class WithdrawalRecord(val title: String = "", val amount: Long = 0, val status: Int = 0, val time: Long = 0)
