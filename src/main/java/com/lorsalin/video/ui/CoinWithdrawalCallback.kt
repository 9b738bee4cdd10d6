/*
 * Adapts a RequestCallback<Boolean> to a coroutine. Success resumes the continuation with
 * Result.success, and failure resumes it with a CoinException built from the error's status and
 * code. Messages are ignored.
 */
package com.lorsalin.video.ui

import callback.RequestCallback
import com.lorsalin.video.net.CoinException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import model.ErrorMessage

class CoinWithdrawalCallback(private val cont: Continuation<Result<Boolean>>) : RequestCallback<Boolean> {
    override fun onFailure(message: ErrorMessage) {
        cont.resume(Result.failure(CoinException(message.status, message.code)))
    }

    override fun onSuccess(result: Boolean) {
        cont.resume(Result.success(result))
    }

    override fun onMessage(msg: String) {}
}
