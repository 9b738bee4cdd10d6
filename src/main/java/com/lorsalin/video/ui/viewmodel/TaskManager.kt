/*
 * Holds the app's task state in LiveData and refreshes it from two back ends. requestTasks fetches
 * a center response and a remote response at the same time. The center task list goes into
 * taskList, and MediatorLiveData derives filteredTasks, dvgTask and dvrTask from it. The remote
 * response supplies signInfo and the reward amounts for rewardTask. Completing, hiding or signing
 * changes AppTask or SignInfo objects in place, then reassigns the LiveData value so observers and
 * derived values update, and reposts the task red-dot count on FlowBus; vcTasks stays apart from
 * taskList and is saved through AppPrefs on each write.
 */
package com.lorsalin.video.ui.viewmodel

import android.view.Gravity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.showToast
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.SignRedDotShowEvent
import com.lorsalin.video.flowbus.TaskRedDotShowEvent
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitResult
import com.lorsalin.video.net.awaitSuccess
import j8.CenterTaskClient
import model.SignInfo
import k8.TaskResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import l8.CenterTaskListener
import m8.ApiError
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object TaskManager {
    /**
     * Tasks with these codes never appear in filteredTasks, whatever their state.
     */
    private val hiddenTaskCodes = listOf("DBG0001", "DVT0001", "DVR0001", "DVQ0001")

    /**
     * Single source for the three MediatorLiveData below; every change must go through a new
     * assignment, since mutating an item alone notifies nobody.
     */
    private val taskList = MutableLiveData<List<AppTask>>()
    val rewardTask = MutableLiveData<AppTask?>()
    /**
     * Recomputed on each taskList assignment, including null, which yields a null list.
     */
    val filteredTasks = MediatorLiveData<MutableList<AppTask>?>().apply {
        addSource(taskList) { filterVisibleTasks(it) }
    }

    val dvgTask = MediatorLiveData<AppTask?>().apply {
        addSource(taskList) { updateDvgTask(it) }
    }

    val dvrTask = MediatorLiveData<AppTask?>().apply {
        addSource(taskList) { updateDvrTask(it) }
    }

    val signInfo = MutableLiveData<SignInfo?>()

    /**
     * Both write paths save a non-null list to AppPrefs, so a reassignment after completeTask
     * survives a restart; a null value is published but not saved.
     */
    val vcTasks = object : MutableLiveData<List<AppTask>>() {
        override fun postValue(value: List<AppTask>?) {
            super.postValue(value)
            value?.apply {
                AppPrefs.saveVcTasks(this)
            }
        }

        override fun setValue(value: List<AppTask>?) {
            super.setValue(value)
            value?.apply {
                AppPrefs.saveVcTasks(this)
            }
        }
    }.apply {
        // Without a cached list, five VC0002 tiers in state 1 are created with rising limits; the
        // assignment below goes through setValue, so the defaults are saved at once.
        val cacheTasks = AppPrefs.loadVcTasks() ?: mutableListOf<AppTask>().apply {
            add(AppTask().apply { taskCode = "VC0002"; state = 1; limit = 300000 })
            add(AppTask().apply { taskCode = "VC0002"; state = 1; limit = 600000 })
            add(AppTask().apply { taskCode = "VC0002"; state = 1; limit = 1800000 })
            add(AppTask().apply { taskCode = "VC0002"; state = 1; limit = 3600000 })
            add(AppTask().apply { taskCode = "VC0002"; state = 1; limit = 5400000 })
        }
        value = cacheTasks.toList()
    }

    /**
     * Amount of the first reward in the sign info; 0 when the sign info, its list or its first
     * entry is missing.
     */
    val signReward: Int get() = signInfo.value?.rewardList?.firstOrNull()?.amount ?: 0

    val expValue = MutableLiveData(1L)

    private fun filterVisibleTasks(list: List<AppTask>?) {
        // Sorting puts available tasks first: compareValues(o2, o1) reverses false < true. The
        // sort is stable, so [A unavailable, B available, C available] becomes [B, C, A].
        filteredTasks.value = list?.filter { it.taskCode !in hiddenTaskCodes && it.displayType != 1 }
            ?.sortedWith { o1, o2 ->
                compareValues(
                    o2.isAvailable,
                    o1.isAvailable
                )
            }?.toMutableList()
    }

    /**
     * True both when DVG0001 is absent and when its progress has reached its limit, since
     * updateDvgTask yields null in either case.
     */
    val isDvgTaskEmpty: Boolean
        get() = dvgTask.value == null

    // 从任务列表中过滤VG任务
    private fun updateDvgTask(list: List<AppTask>?) {
        // A DVG0001 task with progress 5 and limit 5 gives null, the same as no such task.
        dvgTask.value = list?.find { "DVG0001" == it.taskCode }?.takeIf { it.progress < it.limit }
    }

    // 从任务列表中过滤VR任务
    private fun updateDvrTask(list: List<AppTask>?) {
        dvrTask.value = list?.find { "DVR0001" == it.taskCode }?.takeIf { it.progress < it.limit }
    }

    /**
     * Counts available tasks whose codes are not in this set of four; a null task list posts 0.
     */
    private fun updateRedDot() {
        val centerTaskCodes = arrayOf("DVG0001", "DBG0001", "DVT0001", "DVR0001")
        val redDotCount = taskList.value?.count { it.taskCode !in centerTaskCodes && it.isAvailable }
        FlowBus.post(TaskRedDotShowEvent, redDotCount ?: 0)
    }

    private fun increaseAdCount() {
        // The SignInfo is changed in place and then reassigned so that observers of signInfo are
        // notified.
        val temp = signInfo.value?.apply { adCount++ }
        this@TaskManager.signInfo.value = temp
        // Once the count makes signing possible, signing runs on its own; its success triggers a
        // full requestTasks refresh.
        if (temp != null && !temp.finished && temp.canSign()) {
            doTodaySign {
                showToast(if (it) R.string.today_sign_success else R.string.today_sign_failure, Gravity.CENTER)
            }
        }
        updateRedDot()
    }

    private suspend fun fetchRemoteTask(): TaskResponse? {
        return suspendCancellableCoroutine { continuation ->
            apiService().remoteTask().enqueue(object : Callback<ResponseBody> {
                // A network failure and any parse error both end as null, so callers cannot tell
                // them apart.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) = continuation.resume(null)

                override fun onResponse(call: Call<ResponseBody>, resp: Response<ResponseBody>) {
                    continuation.resume(
                        runCatching {
                            // An empty or missing body becomes "", and JSONObject("") throws,
                            // which runCatching turns into null.
                            val s = resp.body()?.string() ?: ""
                            val json = JSONObject(s)
                            TaskResponse.fromJson(json.getJSONObject("result"))
                        }.getOrNull()
                    )
                }
            })
        }
    }

    private suspend fun fetchCenterTask(): TaskResponse? {
        return suspendCancellableCoroutine { continuation ->
            CenterTaskClient.instance().requestTask(object : CenterTaskListener<TaskResponse> {
                // onMessage is ignored; the coroutine resumes only through onSuccess or onError.
                override fun onSuccess(taskResult: TaskResponse) {
                    continuation.resume(taskResult)
                }

                override fun onError(error: ApiError?) {
                    continuation.resume(null)
                }

                override fun onMessage(msg: String?) {
                }
            })
        }
    }

    /**
     * Both fetches start together, but the center result is applied before the remote one. Its
     * balance goes to coinLiveData, and the remote balance goes to redBagLiveData.
     */
    fun requestTasks(updateUser: Boolean=true) {
        MainScope().launch {
            val taskDeferred = async { fetchCenterTask() }
            val appTaskDeferred = async { fetchRemoteTask() }

            var centerTask: AppTask? = null
            taskDeferred.await()?.apply response@{
                if (updateUser) {
                    userInfo?.run {
                        UserManager.coinLiveData.value = balance
                    }
                }
                this@TaskManager.taskList.value =
                    taskList?.tasks?.map { AppTask.fromResponse(it) }?.filterNot { it.isHidden }?.toList()
                // This second mapping skips the isHidden filter, so a hidden DVT0001 can still
                // become rewardTask.
                centerTask = taskList?.tasks?.map { AppTask.fromResponse(it) }?.find { "DVT0001" == it.taskCode }?.apply {
                    rewardCount = this@response.rewardCount
                }
                updateRedDot()
            } ?: kotlin.run {
                taskList.value = null
            }
            var remoteTask: AppTask? = null
            appTaskDeferred.await()?.apply {
                if (updateUser) {
                    userInfo?.run {
                        UserManager.redBagLiveData.value = balance
                    }
                }
                remoteTask = taskList?.tasks?.map{AppTask.fromResponse(it)}?.find { "DVT0001" == it.taskCode }
                signInfo?.run {
                    FlowBus.post(SignRedDotShowEvent, redDotCount)
                }
                this@TaskManager.signInfo.value = signInfo
            } ?: kotlin.run {
                this@TaskManager.signInfo.value = null
            }
            // Each reward amount is copied from the entry at the same index in remoteTask's list;
            // entries past its end keep their own amount.
            centerTask?.apply {
                remoteTask?.rewardList?.let { remoteRewards ->
                    rewardList.forEachIndexed { index, rewardInfo ->
                        rewardInfo.amount = remoteRewards.getOrNull(index)?.amount ?: rewardInfo.amount
                    }
                }
                // rewardTask is non-null only when the center response holds DVT0001; its remote
                // counterpart only adjusts amounts.
                rewardTask.value = centerTask
            } ?: kotlin.run {
                rewardTask.value = null
            }
        }
    }

    /** True once the task list is loaded and no task is left to do, so no way to earn coins remains. */
    fun isAllTaskDone(): Boolean = taskList.value?.none { it.isAvailable } ?: false

    /** Videos watched (what the video-count tiers count): the ad count of the sign info, 0 before it arrived. */
    fun watchedVideoCount(): Int = signInfo.value?.adCount ?: 0

    fun addExp() {
        MainScope().launch {
            // The ad count grows only when the server accepts the exp request.
            if (awaitSuccess(apiService().addExp())) {
                increaseAdCount()
            }
        }
    }

    fun completeTask(task: AppTask) {
        // VC0002 tiers share one code, so the tier is matched by limit; an unmatched limit leaves
        // the list unchanged, but it is still reassigned and saved.
        if ("VC0002" == task.taskCode) {
            val temp = vcTasks.value
            temp?.find { it.limit == task.limit }?.state = 2
            this.vcTasks.value = temp
        } else {
            // Tasks that become hidden after completion drop out of the list that is published
            // next.
            taskList.value?.find { it.taskCode == task.taskCode }?.markCompleted()
            taskList.value = taskList.value?.filterNot { it.isHidden }?.toList()
            updateRedDot()
        }
    }

    fun doTodaySign(callback: ((Boolean) -> Unit)?) {
        MainScope().launch {
            val signResp = apiService().dailySign().awaitResult()
            val isSuccess = signResp?.isSuccess ?: false
            // The callback gets false when no response arrives, and it runs before the refresh
            // starts.
            callback?.invoke(isSuccess)
            if (isSuccess) {
                requestTasks()
            }
        }
    }

    /**
     * Removing the hidden DVR tasks makes updateDvrTask find no DVR0001, so dvrTask becomes null.
     */
    fun hideDvrTasks() {
        taskList.value?.forEach {
            if (it.taskCode.startsWith("DVR")) {
                it.hide()
            }
        }
        taskList.value = taskList.value?.filterNot { it.isHidden }?.toList()
        updateRedDot()
    }

    /**
     * After this, isDvgTaskEmpty is true once dvgTask recomputes from the new list.
     */
    fun hideDvgTasks() {
        taskList.value?.forEach {
            if (it.taskCode.startsWith("DVG")) {
                it.hide()
            }
        }
        taskList.value = taskList.value?.filterNot { it.isHidden }?.toList()
        updateRedDot()
    }
}
