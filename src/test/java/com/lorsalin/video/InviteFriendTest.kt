package com.lorsalin.video

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.ui.InviteFriendActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.Backend

class InviteFriendTest : AppTest() {
    @Test
    fun probe() {
        login("wx-a")
        val codeA = Backend.store.users[0].inviteCode
        login("wx-b")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.requireViewById<View>(R.id.invite).performClick()
        val a = Robolectric.buildActivity(InviteFriendActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        org.robolectric.shadows.ShadowLog.stream = System.out
        runCatching { idleUntil("info") { a.requireViewById<android.widget.TextView>(R.id.invite_code).text.length > 4 } }
        println("PROBE1 " + screen(a))
        a.requireViewById<View>(R.id.fill_invite_code).performClick()
        println("PROBE2 " + screen(a))
    }
}
