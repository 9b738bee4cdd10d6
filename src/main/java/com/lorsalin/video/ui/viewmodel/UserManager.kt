/*
 * Holds the app-wide account state as LiveData and keeps it in step with stored preferences, a
 * persistent notification and two backends. The red bag and coin balances start from AppPrefs,
 * every set or post writes them back, and an observer registered at creation redraws the
 * notification's RemoteViews and reports the new value. Login waits for an auth response delivered
 * through AppInstallChecker.wxResponse and exchanges its code for a CoinApi token. requestUserInfo
 * then queries CoinApi and the app API in parallel and fills the user, the balances and the
 * new-check state. registerCallbacks fills the two tier lists, and logout clears the token, the
 * prefs and the LiveData.
 */
package com.lorsalin.video.ui.viewmodel

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import com.`fun`.report.sdk.FunReportSdk
import com.lorsalin.video.App
import com.lorsalin.video.AppInitializer
import com.lorsalin.video.ForbiddenDialog
import com.lorsalin.video.R
import com.lorsalin.video.WXLoginActivity
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.ActivityCollector
import com.lorsalin.video.common.AppInstallChecker
import com.lorsalin.video.common.CoinReporter
import com.lorsalin.video.common.formatAmount
import com.lorsalin.video.dialog.LoginDialog
import com.lorsalin.video.net.CoinException
import com.lorsalin.video.net.awaitBody
import com.lorsalin.video.net.apiService
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import coinsdk.CoinApi
import coinbean.AmountListResult
import coinbean.AmountRaw
import coinbean.UserDetail
import coincallback.CoinCallback
import coinerror.ApiError
import appmodel.AmountItem
import appmodel.UserInfo
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import java.io.IOException

object UserManager {

    /**
     * Shared by both balance observers: each change edits these views and re-posts the one
     * notification built with them under NOTIFICATION_ID, so the red bag and coin text always
     * appear together.
     */
    val remoteViews = RemoteViews(App.instance.packageName, R.layout.notification_layout)
    private val notification: Notification = AppInitializer.buildNotification(App.instance, remoteViews)

    /**
     * The safe cast yields null if the service is not a NotificationManager, and every notify call
     * below is then skipped.
     */
    private val notificationManager: NotificationManager? =
        (App.instance.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)

    /**
     * Must be declared after remoteViews, notification and notificationManager, because
     * observeForever in init delivers the initial stored value at once and the observer uses all
     * three.
     */
    val redBagLiveData: MutableLiveData<Long> = object : MutableLiveData<Long>(AppPrefs.redBagAmount()) {
        init {
            // The amount goes through formatAmount with the 元 suffix, and the view is hidden for
            // zero or negative values.
            observeForever {
                remoteViews.setTextViewText(R.id.tv_red_bag, it.formatAmount() + "元")
                remoteViews.setViewVisibility(R.id.tv_red_bag, if (it > 0) View.VISIBLE else View.GONE)
                notificationManager?.notify(AppInitializer.NOTIFICATION_ID, notification)
                CoinReporter.onRedBagChanged(it)
            }
        }

        // The preference is written at call time, while the LiveData value only changes later on
        // the main thread; a null value is stored as 0.
        override fun postValue(value: Long?) {
            super.postValue(value)
            AppPrefs.saveRedBagAmount(value ?: 0)
        }

        override fun setValue(value: Long?) {
            super.setValue(value)
            AppPrefs.saveRedBagAmount(value ?: 0)
        }
    }
    fun getRedBagValue() = redBagLiveData.value ?: 0L

    /**
     * This is a read-modify-write through setValue, so it must run on the main thread; for
     * example, a balance of 120 plus 30 becomes 150, which is shown and saved.
     */
    fun addRedBag(amount: Long) {
        redBagLiveData.value = getRedBagValue() + amount
    }

    /**
     * Works the same way as the red bag balance, except that the notification shows the raw number
     * through toString.
     */
    val coinLiveData: MutableLiveData<Long> = object : MutableLiveData<Long>(AppPrefs.coinAmount()){
        init {
            observeForever {
                remoteViews.setTextViewText(R.id.tv_coin, it.toString())
                remoteViews.setViewVisibility(R.id.tv_coin, if (it > 0) View.VISIBLE else View.GONE)
                notificationManager?.notify(AppInitializer.NOTIFICATION_ID, notification)
                CoinReporter.onCoinChanged(it)
            }
        }
        override fun setValue(value: Long?) {
            super.setValue(value)
            AppPrefs.saveCoinAmount(value ?: 0)
        }

        override fun postValue(value: Long?) {
            super.postValue(value)
            AppPrefs.saveCoinAmount(value ?: 0)
        }


    }
    fun getCoinValue() = coinLiveData.value ?: 0L

    /**
     * Like addRedBag, this must run on the main thread because it calls setValue.
     */
    fun addCoin(coin: Long) {
        coinLiveData.value = getCoinValue() + coin
    }

    val userLiveData = MutableLiveData<UserInfo>()
    /**
     * Filled by AmountFetchCallback from the app API, while rechargeList is filled by
     * AmountListCallback from CoinApi; both lists are sorted by ascending amount.
     */
    val amountList = MutableLiveData<List<AmountItem>>()
    val rechargeList = MutableLiveData<List<AmountItem>>()
    /**
     * 充值列表中的第一个默认项
     */
    val mergedRedBag = MediatorLiveData<AmountItem>().apply {
        // Recomputed each time rechargeList changes; a null list or a list with no default item
        // yields null.
        addSource(rechargeList) { records ->
            val defaultItem = records?.firstOrNull { it.isDefault() }
            value = defaultItem // Null 表示无默认项
        }
    }
    /**
     * Returns the ratio of the first item whose amount is exactly 5000, or 0f when the list is
     * missing or has no such item.
     */
    fun getDefaultAmount() = rechargeList.value?.firstOrNull { it.amount == 5000L }?.ratio ?: 0f
    fun getUserLevel() = userLiveData.value?.level ?: 0
    /**
     * Set only by applyNewCheck: it holds the new-check item the first time one is shown and null
     * otherwise.
     */
    val newCheckLiveData = MutableLiveData<Long?>()

    /**
     * Starts two independent asynchronous requests; each callback replaces only its own list.
     */
    fun registerCallbacks() {
        CoinApi.getInstance().fetchAmountList(AmountListCallback())

        val call = apiService().getAmountList()
        call.enqueue(AmountFetchCallback())
    }

    private var loginDialog: Dialog? = null
    /**
     * Returns true at once when a token exists. Otherwise it builds at most one LoginDialog, since
     * a dialog that is still showing blocks another. The dismiss listener clears loginDialog so
     * that a later call can open a new one. The result callback goes to the dialog, and the method
     * returns false in both not-logged-in cases.
     */
    fun ensureLoggedIn(context: Context, callback: ( (Boolean) -> Unit)?=null): Boolean {
        if (!isLoggedIn()) {
            if (loginDialog?.isShowing == true) {
                return false
            }
            val dialog = LoginDialog(context)
            dialog.setResultCallback(callback)
            dialog.setOnDismissListener { loginDialog = null }
            loginDialog = dialog.build()
            return false // 不能继续执行
        }
        return true // 允许执行后续逻辑
    }

    fun isLoggedIn(): Boolean {
        // Being logged in means CoinApi holds a non-empty token, and TextUtils.isEmpty treats null
        // as empty.
        return !TextUtils.isEmpty(CoinApi.getInstance().token)
    }

    /**
     * Turns the CoinApi callback into a suspension; LoginCallback resumes it with the data on
     * success or with a CoinException on error.
     */
    private suspend fun login(token: String): Result<String> {
        return suspendCancellableCoroutine { continuation ->
            CoinApi.getInstance().loginWithToken(token, false, LoginCallback(continuation))
        }
    }

    fun login(
        scope: LifecycleCoroutineScope,
        callback: ((Result<Boolean>) -> Unit)?
    ): Job = scope.launch {
        // Fails with "not_install" before any response slot is set up.
        if (!AppInstallChecker.isWxInstalled()) {
           callback?.invoke(Result.failure(IllegalArgumentException("not_install")))
            return@launch
        }
        // A fresh LiveData becomes the slot that other code posts the auth response into; the
        // inner coroutine collects it within the same scope.
        AppInstallChecker.wxResponse = MutableLiveData()
        AppInstallChecker.wxResponse?.apply {
            scope.launch {
                asFlow().collect { resp ->
                    AppInstallChecker.wxResponse = null // 置空
                    if (resp is SendAuth.Resp) {
                        when (resp.errCode) {
                            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                                callback?.invoke(Result.failure(IllegalArgumentException("denied")))
                            }
                            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                callback?.invoke(Result.failure(IllegalArgumentException("cancel")))
                            }
                            BaseResp.ErrCode.ERR_OK -> {
                                // The auth code is exchanged for a token. On success the token
                                // goes to FunReportSdk and the callback reports success before
                                // user info is loaded with newCheck true. A failure that carries
                                // no exception is reported as IOException.
                                val result = login(resp.code)
                                if (result.isSuccess) {
                                    FunReportSdk.b().m(CoinApi.getInstance().token)
                                    callback?.invoke(Result.success(true))
                                    requestUserInfo(true)
                                } else {
                                    callback?.invoke(Result.failure(result.exceptionOrNull() ?: IOException()))
                                }
                            }
                            else -> {
                                callback?.invoke(Result.failure(IllegalArgumentException("default_error")))
                            }
                        }
                    }
                }
                this.cancel() // 跳出 collect 后，结束当前 Coroutine
            }
        }
    }

    /**
     * A null body yields a new UserInfo() instead of null, so callers always receive an object.
     */
    private suspend fun queryAppUser() = apiService().getAppUser().awaitBody() ?: UserInfo()

    private suspend fun queryUser(): Result<UserDetail> {
        return suspendCancellableCoroutine { continuation ->
            CoinApi.getInstance().queryUser(UserInfoCallback(continuation))
        }
    }

    /**
     * Fetches the balances and both withdrawal tier lists again; a failed balance request keeps
     * the shown balances.
     */
    fun refreshBalance() {
        registerCallbacks()
        // Runs on the main dispatcher, which the setValue calls below require.
        MainScope().launch {
            apiService().getAppUser().awaitBody()?.let {
                redBagLiveData.value = it.getRedBag()
                coinLiveData.value = it.getCoin()
            }
        }
    }

    /** Days signed in, from the sign info the task request brought; 0 before it arrived. */
    fun signDays(): Int = TaskManager.signInfo.value?.signedDays ?: 0

    fun requestUserInfo(newCheck: Boolean = false) {
        MainScope().launch {
            // Both queries start concurrently, but the CoinApi result decides the outcome; on
            // failure the app-user result is never awaited.
            val userDeferred = async { queryUser() }
            val appUserDeferred = async { queryAppUser() }
            val result = userDeferred.await()
            val user = result.getOrNull()
            // On failure, the status and clientMessage of the CoinException are copied into an
            // ApiError for the forbidden dialog.
            if (user == null) {
                val exception = result.exceptionOrNull() as CoinException
                showForbiddenDialog(ApiError().apply {
                    code = exception.status
                    clientMessage = exception.clientMessage
                })
            } else {
                val appUser = appUserDeferred.await()
                userLiveData.value = appUser.withUser(user)
                redBagLiveData.value = appUser.getRedBag()
                coinLiveData.value = appUser.getCoin()
                // Only the login path passes true, so the new-check state and the task list are
                // refreshed just after a login.
                if (newCheck) {
                    applyNewCheck(appUser)
                    TaskManager.requestTasks(false)
                }
            }
        }
    }


    private fun applyNewCheck(user: UserInfo) {
        // The "action_check_new" flag makes this one-time. The first call with a new check clears
        // the check state, publishes the item and sets the flag, and any later call publishes
        // null.
        if (!AppPrefs.getBoolean("action_check_new") && user.hasNewCheck()) {
            AppPrefs.clearCheckState()
            newCheckLiveData.value = user.newCheckItem()
            AppPrefs.putBoolean("action_check_new")
        } else {
            newCheckLiveData.value = null
        }
    }

    /**
     * Must run on the main thread because of the setValue calls. The order clears the reporting ID
     * and the SDK token first, so isLoggedIn turns false, then the prefs, then the balances, which
     * write 0 back through the overrides. Only after that is WXLoginActivity finished and
     * optionally started again.
     */
    fun logout(navigateToLogin : Boolean = true) {
        FunReportSdk.b().m("")
        CoinApi.getInstance().logout()
        AppPrefs.onLogout()
        userLiveData.value = null
        coinLiveData.value = 0L
        redBagLiveData.value = 0L
        ActivityCollector.finishActivity(WXLoginActivity::class.java)
        if (navigateToLogin) WXLoginActivity.start(App.instance)
    }

    /**
     * Resumes the continuation once per result, and onMessage is ignored; a second onSuccess or
     * onError on the same continuation would make resume throw.
     */
    private class LoginCallback constructor(
        private val cont: CancellableContinuation<Result<String>>
    ) : CoinCallback<String> {
        override fun onSuccess(data: String) {
            cont.resume(Result.success(data))
        }

        override fun onError(message: ApiError) {
            cont.resume(Result.failure(CoinException(message.code, null, message.clientMessage)))
        }

        override fun onMessage(message: String?) {}
    }


    private class AmountListCallback : CoinCallback<AmountListResult> {

        override fun onSuccess(data: AmountListResult) {
            // A null items field yields a null list, which also turns mergedRedBag to null.
            rechargeList.value = data.items?.map {
                AmountItem.fromRaw(it)
            }?.sortedWith(PayAmountComparator)?.toList()
        }

        /**
         * Orders items by ascending amount; sortedWith is stable, so items with equal amounts keep
         * their server order.
         */
        object PayAmountComparator : Comparator<AmountItem> {
            override fun compare(o1: AmountItem?, o2: AmountItem?): Int {
                return compareValues(o1!!.amount, o2!!.amount)
            }
        }

        override fun onError(message: ApiError) {
            rechargeList.value = null
        }

        override fun onMessage(message: String?) {}
    }

    /**
     * Has the same shape as LoginCallback, but carries the UserDetail that requestUserInfo awaits.
     */
    private class UserInfoCallback constructor(
        private val cont: CancellableContinuation<Result<UserDetail>>
    ) : CoinCallback<UserDetail> {
        override fun onSuccess(data: UserDetail) {
            cont.resume(Result.success(data))
        }

        override fun onError(message: ApiError) {
            cont.resume(Result.failure(CoinException(message.code, null, message.clientMessage)))
        }

        override fun onMessage(message: String?) {}
    }

    private class AmountFetchCallback constructor() : Callback<ResponseBody> {

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // Expects a body of the form {"result":{"amountList":[...]}}. runCatching swallows any
            // parse error, including on an empty body, so amountList then keeps its previous
            // value.
            runCatching {
                val bodyString = response.body()?.string() ?: ""
                val jsonObject = JSONObject(bodyString)
                val result = jsonObject.getJSONObject("result")
                val amountArray = result.getJSONArray("amountList")
                val raws = mutableListOf<AmountItem>()
                for (i in 0 until amountArray.length()) {
                    val json = amountArray.getJSONObject(i)
                    val raw = AmountRaw.fromJson(json)
                    raws.add(AmountItem.fromRaw(raw))
                }
                // Badges are set on the items before sorting: an amount of 30 gets badgeType 1, 50
                // gets 2, and other items keep theirs. For example, amounts [50,10,30] become
                // [10,30 with badge 1,50 with badge 2].
                amountList.value = raws.apply {
                    forEach {
                        if (it.amount == 30L) {
                            it.badgeType = 1
                        }
                        if (it.amount == 50L) {
                            it.badgeType = 2
                        }
                    }
                }.sortedWith(ResponseAmountComparator).toList()
            }
        }

        object ResponseAmountComparator : Comparator<AmountItem> {
            override fun compare(o1: AmountItem?, o2: AmountItem?): Int {
                return compareValues(o1!!.amount, o2!!.amount)
            }
        }
        /**
         * A network failure clears the list to null, whereas a parse failure leaves the old list
         * in place.
         */
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            amountList.value = null
        }
    }

    /** A forbidden or restricted account reported by the core SDK: the same dialog, told which, forced when forbidden. */
    fun showForbiddenDialog(userInfo: user.UserInfo) = showForbiddenDialog(ApiError().apply {
        // forced is assigned first because the next line reads it to choose between the forbidden
        // and the restricted message.
        forced = userInfo.isForbidden
        clientMessage = App.instance.getString(if (forced) R.string.account_forbidden else R.string.account_restricted)
    })

    fun showForbiddenDialog(message: ApiError) {
        val context = App.instance
        val title = context.getString(R.string.tip_title)
        // A null or empty server message falls back to the failed_to_connect_server text; the
        // dialog is shown with the application context, and isForced is passed through.
        val content = if (message.clientMessage.isNullOrEmpty()) context.getString(R.string.failed_to_connect_server) else message.clientMessage
        val upgradeTips = if ("promotion" == "promotion") context.getString(R.string.need_upgrade_tips) else ""
        val exitLabel = context.getString(R.string.exit_app)
        ForbiddenDialog.show(context, title, content, upgradeTips, exitLabel, message.isForced())
    }

}
