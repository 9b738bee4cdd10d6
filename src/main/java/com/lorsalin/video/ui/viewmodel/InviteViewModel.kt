/*
 * Fetches invite info and binds an invite code through the API, and publishes each outcome to a
 * LiveData that the UI observes.
 */
package com.lorsalin.video.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitData
import com.lorsalin.video.net.awaitResult
import com.lorsalin.video.net.toJsonBody
import model.InviteInfo

class InviteViewModel: ViewModel() {

    val inviteInfoLiveData = MutableLiveData<InviteInfo?>()
    val bindingCodeLiveData = MutableLiveData<Boolean>()

    /**
     * Both functions assign LiveData.value directly, so the coroutine that calls them must be
     * running on the main thread.
     */
    suspend fun loadInviteInfo() {
        val call = apiService().getInviteInfo()
        val result = call.awaitData()
        inviteInfoLiveData.value = result
    }

    suspend fun bindInviteCode(invitationCode: String) {
        val map = mapOf("invitationCode" to invitationCode)
        val call = apiService().bindInviteCode(toJsonBody(map))
        val result = call.awaitResult()
        // A null result publishes null rather than false.
        bindingCodeLiveData.value = result?.isSuccess
    }
}
