/*
 * Hosts the app's bottom-tab screen: it builds the tab views, swaps one fragment per tab and
 * drives the overlay widgets (balance bar, barrage, video red packet, sign-in pop) from shared
 * state. Each tab change ends in switchFragment, which emits into the visibility flows; collectors
 * started in initData and initEntrances combine those flows with ad readiness, user data and the
 * barrage switch to show or hide views. Event-bus handlers registered in the init block react to
 * rewards, tab requests and device checks. onCreate must run initTabs before any switchTab call,
 * because switching looks tabs up in mTabs and does nothing while it is empty.
 */
package com.lorsalin.video

import ads.AdPreloader
import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import com.`fun`.report.sdk.FunReportSdk
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.BarrageHelper
import com.lorsalin.video.common.DeepLinks
import com.lorsalin.video.common.formatAmount
import com.lorsalin.video.common.remove
import com.lorsalin.video.common.runAfterActivityResume
import com.lorsalin.video.common.showBalance
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.ActivityMainBinding
import com.lorsalin.video.dialog.BindCodeDialog
import com.lorsalin.video.dialog.CashDialog
import com.lorsalin.video.dialog.CoinDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.flowbus.AdInitCompletedEvent
import com.lorsalin.video.flowbus.AnswerNextVideoEvent
import com.lorsalin.video.flowbus.DeviceDetectATEvent
import com.lorsalin.video.flowbus.DeviceDetectSMEvent
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.flowbus.TaskRedDotShowEvent
import com.lorsalin.video.flowbus.observeEvent
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitData
import com.lorsalin.video.net.awaitResult
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.ui.AnswerFragment
import com.lorsalin.video.ui.HomeFragment
import com.lorsalin.video.ui.InviteFriendActivity
import com.lorsalin.video.ui.ReceiveCashActivity
import com.lorsalin.video.ui.TaskFragment
import com.lorsalin.video.ui.WithdrawalFragment
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.utils.DateUtils
import com.lorsalin.video.view.TabView
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import model.SignInfo

class MainActivity : BaseActivity() {

  companion object {
    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only for a non-Activity context, since Android requires a new
     * task when starting an activity from outside an activity.
     */
    fun launch(context: Context) {
      val intent = Intent(context, MainActivity::class.java)
      if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    }

    /**
     * Same as launch but carries a Uri; handleIntent compares it with DeepLinks.videoRedUri to
     * open the reward dialog.
     */
    fun launchWithData(context: Context, data: Uri?) {
      val intent = Intent(context, MainActivity::class.java)
      intent.data = data
      if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    }

    /**
     * A null context returns quietly; the tab name travels as the KEY_TAB extra and is applied by
     * handleIntent in onCreate or onNewIntent.
     */
    fun launchWithTab(context: Context?, tab: String) {
      context ?: return
      val intent = Intent(context, MainActivity::class.java)
      intent.putExtra(KEY_TAB, tab)
      if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    }

    @JvmStatic
    fun start(context: Context, tab: String) {
      launchWithTab(context, tab)
    }

    /** Tabs **/
    const val KEY_TAB = "switch_tab"
    /**
     * Each tab constant is both the TabView tag and the fragment manager tag, so switchTab and
     * switchFragment locate views and fragments by the same string.
     */
    const val TAB_VIDEO = "VIDEO"
    const val TAB_BROWSER = "BROWSER"
    const val TAB_NOVEL = "NOVEL"
    const val TAB_ANSWER = "ANSWER"
    const val TAB_TASK = "TASK"
    const val TAB_WITHDRAWAL = "WITHDRAWAL"
  }

  private val mBinding: ActivityMainBinding by lazy { ActivityMainBinding.inflate(layoutInflater) }

  private val mTabs = mutableListOf<TabView>()
  /**
   * Stays empty until the first switchFragment completes, so checks like the one in the
   * GotRedAndCoinEvent handler fail before then.
   */
  private var mCurrentTab: String = ""
  private var mSignPop: View? = null
  /**
   * Both flags start true and are cleared only when the user taps the sign pop, so a dismissed pop
   * is not re-shown by later signInfo updates during this activity's life.
   */
  private var mSignProgressPopEnable: Boolean = true
  private var mSignCompletePopEnable: Boolean = true

  private var mLastBackTime = 0L
  /**
   * Clicking the task tab also clicks an existing sign pop, so its sign or dismiss logic runs as
   * if the pop itself was tapped.
   */
  private val mTabClick = View.OnClickListener {
    val tab = it.tag as String
    switchTab(it, tab)

    if (tab == TAB_TASK) {
      mSignPop?.performClick()
    }
    EventReporter.report("tab_${tab}_click")
  }
  /**
   * Replay 1 with an extra buffer slot and DROP_OLDEST means tryEmit never fails and a late
   * collector still receives the latest value; combine waits until each source has emitted once.
   */
  private val mVideoShowFlow = MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)
  private val mAmountShowFlow = MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)
  private val mBarrageSwitchFlow = MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)
  private val mAdReadyShowFlow = MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)

  init {
    // Handlers are registered in init, before onCreate; they touch mBinding lazily, so the binding
    // is created on first use.
    observeEvent(this, GotRedAndCoinEvent) {
      if (it is AppReward) {
        showBalance(this@MainActivity, it.coin, it.cash, mBinding.balance)

        // Ads are preloaded again two seconds after a reward lands, off the main handler.
        getMainHandler().postDelayed({
          onCanReloadAd()
        }, 2000L)

        // On the answer tab a reward also advances that tab to its next video.
        if (mCurrentTab == TAB_ANSWER) {
          FlowBus.post(AnswerNextVideoEvent)
        }
      }
    }

    observeEvent(this, AdInitCompletedEvent) {
      AdHelper.preloadAds()
    }

    // The payload is cast straight to Int, so a non-Int count throws ClassCastException.
    observeEvent(this, TaskRedDotShowEvent) { count ->
      mTabs.find { it.tag == TAB_TASK }?.setDot(count as Int)
    }

    observeEvent(this, SwitchTabEvent) {
      // A missing or non-String payload falls back to the video tab.
      switchTab(it as? String ?: TAB_VIDEO)
    }

    // Sticky observation lets a result posted before this activity existed still be delivered;
    // only an explicit false reaches the dialog.
    observeEvent(this, DeviceDetectSMEvent, sticky = true) { result ->
      if (result is Boolean && !result) {
        showInvalidDeviceDialog()
      }
    }

    observeEvent(this, DeviceDetectATEvent, sticky = true) { result ->
      if (result is Boolean && !result) {
        showInvalidDeviceDialog()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(mBinding.root)

    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.navigationBarColor = Color.BLACK

    mBinding.balance.apply {
      setBackVisibility(View.GONE)

      binding.redLayout.setOnClickListener {
        onCreateBalanceRed()
      }

      // A positive coin balance opens the cash dialog, whose callback moves to the withdrawal tab;
      // zero or negative coins jump there directly.
      binding.coinLayout.setOnClickListener {
        Analytics.onEvent(
          if (UserManager.isLoggedIn()) "video_gold_click_l"
          else "video_gold_click_u"
        )
        // 登录与否都可以点击打开提现弹窗
        if (UserManager.getCoinValue() > 0) {
          CashDialog(this@MainActivity, UserManager.getCoinValue()) { switchTab(TAB_WITHDRAWAL) }.show()
        } else {
          switchTab(TAB_WITHDRAWAL)
        }
      }
    }

    // The listener is attached before isChecked is restored on the next line, so restoring the
    // saved value also emits into mBarrageSwitchFlow when it differs from the XML default and
    // rewrites the preference.
    mBinding.barrageSwitch.setOnCheckedChangeListener { _, isChecked ->
      mBarrageSwitchFlow.tryEmit(isChecked)

      AppPrefs.setBarrageEnabled(isChecked)
    }

    mBinding.barrageSwitch.isChecked = AppPrefs.isBarrageEnabled()

    EventReporter.report("ac_main_show")
    // Order matters: tabs must exist before switchTab(TAB_VIDEO), and initEntrances collectors
    // rely on the flows that switch has just filled.
    initTabs()
    initData()
    switchTab(TAB_VIDEO)
    initEntrances()

    FunReportSdk.b().l()
    FunReportSdk.b().a()

    checkInviteNewUser()

    handleIntent()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes handleIntent read the new extras and data instead of the
    // launch intent.
    setIntent(intent)
    handleIntent()
  }

  override fun showInStatusBar(): Boolean {
    return true
  }

  override fun onDestroy() {
    // Releases the two feed ad slots and the start-ad preloader tied to this screen before the
    // activity dies.
    AdHelper.adLoader?.destroy(getString(R.string.ad_slot_feed_app_caiBeiFaCai))
    AdHelper.adLoader?.destroy(getString(R.string.ad_slot_feed_app_pCN))
    AdPreloader.release(getString(R.string.max_ad_unit_id_app_start))
    EventReporter.report("ac_main_close")
    BarrageHelper.stop()
    super.onDestroy()
  }

  /**
   * The red packet button shows only when three conditions hold together: the video or answer tab
   * is showing, the feed ad is ready, and TaskManager has a task in dvrTask.
   */
  private fun initVideoRed() {
    if (!BuildConfig.SHOW_VIDEO_RED) return
    mBinding.videoRed.setOnClickListener {
      Analytics.onEvent("video_get_red_click")
      showRewardDialog("DVR0001")
    }

    val isTaskExistFlow = MutableSharedFlow<Boolean>(1, 1, BufferOverflow.DROP_OLDEST)
    lifecycleScope.launch {
      // For example, if the ad turns ready while the task tab is open, isv is false and the button
      // stays hidden until the user returns to the video tab.
      combine(
        mVideoShowFlow.distinctUntilChanged(),
        mAdReadyShowFlow.distinctUntilChanged(),
        isTaskExistFlow.distinctUntilChanged()
      ) { isv, isa, ist ->
        isv && isa && ist
      }.distinctUntilChanged().collect { showDvr ->
        if (showDvr) {
          mBinding.videoRed.visibility = View.VISIBLE
        } else {
          mBinding.videoRed.visibility = View.GONE
        }
      }
    }

    TaskManager.dvrTask.observe(this) {
      isTaskExistFlow.tryEmit(it != null)
    }
  }

  private fun initData() {
    // The value is reset to null after showing the coin dialog so re-observation does not display
    // it twice; values of zero or less are ignored.
    UserManager.newCheckLiveData.observe(this) {
      it ?: return@observe
      if (it > 0) {
        CoinDialog(this, it).show()
        UserManager.newCheckLiveData.value = null
      }
    }

    TaskManager.signInfo.observe(this) {
      it ?: return@observe

      // Unfinished sign-in shows a progress pop when signing is not yet possible and a sign-now
      // pop when it is, each gated by its own flag; a finished sign-in removes any pop.
      if (!it.finished) {
        if (!it.canSign()) {
          if (mSignProgressPopEnable) {
            showSignPop(it)
          }
        } else {
          if (mSignCompletePopEnable)
            showSignPop(it)
        }
      } else {
        mSignPop?.let { v -> v.remove() }
        mSignPop = null
      }
    }

    lifecycleScope.launch {
      // Barrage runs only when the video area is shown and the switch is on; any other combination
      // stops it.
      mVideoShowFlow.distinctUntilChanged().combine(mBarrageSwitchFlow.distinctUntilChanged()) { f1, f2 ->
        f1 && f2
      }.collect {
        if (it) BarrageHelper.start(lifecycleScope, mBinding.root)
        else BarrageHelper.stop()
      }
    }

    lifecycleScope.launch {
      // The coin guide shows the merged red bag amount only while the balance bar is visible; a
      // null amount also hides it.
      mAmountShowFlow.distinctUntilChanged().combine(UserManager.mergedRedBag.asFlow()) { f1, p ->
        if (!f1) null else p
      }.collect { p ->
        mBinding.balance.binding.coinGuide.apply {
          visibility = if (p != null) View.VISIBLE else View.GONE
          text = getString(R.string.coin_guide, p?.amount?.formatAmount())
        }
      }
    }

    AdPreloader.of(getString(R.string.max_ad_unit_id_app_start)).preload(this)

    UserManager.requestUserInfo()
    TaskManager.requestTasks()

    // The coin cooldown counter is zeroed when the previous open was on a different day; the open
    // time is then always refreshed.
    if (!DateUtils.isSameDay(AppPrefs.getLong("ACTION_OPEN_TIME"), System.currentTimeMillis())) {
      AppPrefs.putInt("action_get_coin_cool_down_time", 0)
    }
    AppPrefs.putLong("ACTION_OPEN_TIME", System.currentTimeMillis())
  }

  private fun initEntrances() {
    initVideoRed()
    mBinding.invite.setOnClickListener {
      Analytics.onEvent("invi_entry_click")
      if (UserManager.ensureLoggedIn(this)) {
        InviteFriendActivity.start(this)
      }
    }

    mBinding.timeReward.setOnClickListener {
      Analytics.onEvent("point_re_click")
      if (UserManager.ensureLoggedIn(this)) ReceiveCashActivity.start(this)
    }

    // Timed-reward entry and barrage switch follow the video flow, which is true for the video and
    // answer tabs.
    lifecycleScope.launch {
      mVideoShowFlow.distinctUntilChanged().collect {
        if (it) {
          mBinding.timeReward.visibility = View.VISIBLE
          mBinding.barrageSwitch.visibility = View.VISIBLE
        } else {
          mBinding.timeReward.visibility = View.GONE
          mBinding.barrageSwitch.visibility = View.GONE
        }
      }
    }

    lifecycleScope.launch {
      mAmountShowFlow.distinctUntilChanged().collect {
        if (it) {
          mBinding.balance.visibility = View.VISIBLE
        } else {
          mBinding.balance.visibility = View.GONE
        }
      }
    }

    // Polls once a second whether the ad is ready while the activity is resumed
    lifecycleScope.launchWhenResumed {
      // launchWhenResumed suspends the loop while the activity is not resumed, so readiness is
      // only polled and emitted in the foreground.
      while (isActive) {
        val visible =
          AdHelper.adLoader?.isReady(App.instance.getString(R.string.ad_slot_feed_app_caiBeiFaCai)) == true
        mAdReadyShowFlow.tryEmit(visible)
        delay(1000L)
      }
    }

    // Shows the reward dialog once, then stops listening
    lifecycleScope.launch {
      // The first ready emission while the window has focus triggers one reward dialog; cancel
      // only marks the coroutine, so onCanShowCoinDialog still runs before collection stops at the
      // next suspension.
      mAdReadyShowFlow.collect {
        if (it && hasWindowFocus()) {
          this@launch.cancel()
          onCanShowCoinDialog()
        }
      }
    }
  }

  private fun initTabs() {
    mBinding.tabLayout.removeAllViews()
    mTabs.clear()

    when (TAB_VIDEO) {
      TAB_BROWSER -> {
        mTabs.add(getTabView(TAB_BROWSER, R.string.video))
        mTabs.add(getTabView(TAB_VIDEO, R.string.video_news))
        val tabAnswer = getTabView(TAB_ANSWER, R.string.daily_question)
        tabAnswer.setBadge(R.drawable.toutiao_icon_badge_green)
        mTabs.add(tabAnswer)
      }

      TAB_NOVEL -> {
        mTabs.add(getTabView(TAB_NOVEL, R.string.video))
      }

      else -> {
        mTabs.add(getTabView(TAB_VIDEO, R.string.video))
        val tabAnswer = getTabView(TAB_ANSWER, R.string.daily_question)
        tabAnswer.setBadge(R.drawable.toutiao_icon_badge_green)
        mTabs.add(tabAnswer)
      }
    }

    // Task and withdrawal tabs are always appended last, which showSignPop relies on when it
    // positions the pop over the task tab.
    mTabs.add(getTabView(TAB_TASK, R.string.task))
    mTabs.add(getTabView(TAB_WITHDRAWAL, R.string.red_packet))

    mTabs.forEach { mBinding.tabLayout.addView(it) }
  }

  private fun getTabView(tab: String, @StringRes text: Int): TabView {
    val tabView = TabView(this)
    tabView.id = View.generateViewId()
    tabView.tag = tab
    tabView.setDataSource(text)
    // Zero width with weight 1 gives every tab an equal share of the tab bar.
    val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
    params.weight = 1f
    tabView.layoutParams = params
    tabView.setOnClickListener(mTabClick)
    return tabView
  }

  private fun onCreateBalanceRed() {
    Analytics.onEvent(
      if (UserManager.isLoggedIn()) "video_red_click_l"
      else "video_red_click_u"
    )
    switchTab(TAB_WITHDRAWAL)
  }

  private fun onCanReloadAd() {
    AdHelper.preloadAds()
  }

  private fun onCanShowCoinDialog() {
    showRewardDialog("VC0002")
  }

  private fun handleIntent() {
    // Blank or absent tab extras are ignored; an unknown tab name finds no view and does nothing.
    intent?.getStringExtra(KEY_TAB)?.takeIf { it.isNotBlank() }?.let(::switchTab)

    val deviceVideoRedUri = DeepLinks.videoRedUri
    // Only an exact Uri match with the video red deep link opens the reward dialog.
    when (intent?.data) {
      deviceVideoRedUri -> {
        showRewardDialog("DVR0001")
      }
    }
  }

  private fun showSignPop(signInfo: SignInfo) {
    // Any earlier pop is removed first so at most one pop sits in the layout.
    mSignPop?.let { it.remove() }
    val view = TextView(this)
    val spannable = SpannableString(
      getString(
        R.string.sign_day_pop,
        signInfo.signedDays,
        signInfo.totalDays
      )
    ).apply {
      // The highlighted range starts at index 4 and ends at 4 plus both numbers' digit counts plus
      // one; for signedDays 3 and totalDays 7 it covers indices 4 to 7 exclusive.
      setSpan(
        ForegroundColorSpan(ContextCompat.getColor(this@MainActivity, R.color.colorAccent)),
        4,
        signInfo.signedDays.toString().length + 4 + 1 + signInfo.totalDays.toString().length,
        Spanned.SPAN_INCLUSIVE_INCLUSIVE
      )
    }
    val str = if (signInfo.canSign()) getString(R.string.can_sign) else spannable
    view.apply {
      text = str
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
      gravity = Gravity.CENTER
      setBackgroundResource(R.drawable.shape_tips_bg)
      // Tapping moves to the task tab, then either starts today's sign-in, which removes the pop
      // only on success, or dismisses the progress pop for good.
      setOnClickListener {
        if (mCurrentTab != TAB_TASK) {
          switchTab(TAB_TASK)
        }

        if (signInfo.canSign()) {
          mSignCompletePopEnable = false
          TaskManager.doTodaySign { success ->
            if (success) {
              showToast(R.string.sign_complete, Gravity.CENTER)
              mSignPop?.let { it.remove() }
              mSignPop = null
            } else {
              showToast(R.string.sign_failed)
            }
          }
        } else {
          mSignProgressPopEnable = false
          mSignPop?.let { it.remove() }
          mSignPop = null
        }
      }
    }

    // With equal-width tabs the centre of tab i sits at (2i+1)/(2n); 1 - 3/(2n) is the centre of
    // the second-to-last tab, e.g. four tabs give 0.625, the task tab.
    mBinding.signGuide.setGuidelinePercent(1 - (3F / (mTabs.size * 2)))

    mBinding.root.addView(view, ConstraintLayout.LayoutParams(
      ConstraintLayout.LayoutParams.WRAP_CONTENT,
      ConstraintLayout.LayoutParams.WRAP_CONTENT
    ).also {
      it.bottomToTop = mBinding.tabLayout.id
      it.startToStart = mBinding.signGuide.id
      it.endToEnd = mBinding.signGuide.id
    })
    mSignPop = view
  }

  private fun switchTab(view: View, tab: String) {
    // Without login the task and withdrawal tabs are not shown; ensureLoggedIn receives a callback
    // that retries the switch by name.
    if (!UserManager.isLoggedIn() && (tab == TAB_TASK || tab == TAB_WITHDRAWAL)) {
      UserManager.ensureLoggedIn(this) {
        switchTab(tab)
      }
      return
    }

    mTabs.forEach {
      if (view == it) it.select()
      else it.unselect()
    }
    switchFragment(tab)
  }

  private fun switchTab(tab: String) {
    if (mTabs.isEmpty()) {
      return
    }

    // Finds the tab view whose tag equals the name and delegates; the first match wins.
    for (i in 0 until mTabs.size) {
      val view = mTabs[i]
      if (tab == view.tag) {
        switchTab(view, tab)
        return
      }
    }
  }

  private fun switchFragment(tab: String) {
    if (tab == TAB_NOVEL) setLightMode(true) else setLightMode(false)

    // Fragments are created once and reused via their tag; reselecting a visible HomeFragment
    // refreshes it instead.
    var fragment = supportFragmentManager.findFragmentByTag(tab)
    val transaction = supportFragmentManager.beginTransaction()
    if (fragment == null) {
      fragment = when (tab) {
        TAB_VIDEO -> HomeFragment()
        TAB_BROWSER -> navigate("/browser/news") as Fragment
        TAB_NOVEL -> navigate("/novel/home") as Fragment
        TAB_ANSWER -> AnswerFragment()
        TAB_TASK -> TaskFragment()
        TAB_WITHDRAWAL -> WithdrawalFragment()
        else -> throw IllegalArgumentException()
      }
      transaction.add(R.id.container, fragment, tab)
    } else {
      (fragment as? HomeFragment)?.apply {
        if (isVisible) {
          refresh()
        }
      }
    }

    // Hidden fragments are capped at STARTED so only the shown one reaches RESUMED.
    supportFragmentManager.fragments.forEach {
      if (it == fragment) {
        transaction.show(it)
        transaction.setMaxLifecycle(it, Lifecycle.State.RESUMED)
        AdHelper.preloadAds()
      } else {
        transaction.hide(it)
        transaction.setMaxLifecycle(it, Lifecycle.State.STARTED)
      }
    }
    // Committing synchronously means the fragment state is settled before the flows below are
    // emitted; state loss is tolerated if this runs after onSaveInstanceState.
    transaction.commitNowAllowingStateLoss()

    // Video and answer tabs enable the video overlays; the balance bar additionally shows on the
    // task tab.
    mVideoShowFlow.tryEmit((tab == TAB_VIDEO) || (tab == TAB_ANSWER))
    mAmountShowFlow.tryEmit((tab == TAB_VIDEO) || (tab == TAB_ANSWER) || (tab == TAB_TASK))

    mCurrentTab = tab
  }

  override fun onBackPressed() {
    (supportFragmentManager.findFragmentByTag(TAB_VIDEO) as? HomeFragment)?.let {
      // HomeFragment may consume the back press, in which case nothing else happens.
      if (!it.canBackPress()) return
    }
    // A second back press within two seconds of the first exits; otherwise a hint is shown and the
    // time recorded.
    if (System.currentTimeMillis() - mLastBackTime > 2000L) {
      showToast(R.string.exit_tip)
      mLastBackTime = System.currentTimeMillis()
      return
    }
    super.onBackPressed()
  }

  private fun showInvalidDeviceDialog() {
    if (!TextUtils.equals("s360", "promotion")
      && !TextUtils.equals("promotion", "promotion")
    ) {
      val title = getString(R.string.tip_title)
      val content = getString(R.string.invalid_device_type)
      val url = ""
      val okText = getString(R.string.exit_app)
      ForbiddenDialog.show(this, title, content, url, okText, false)
    }
  }

  private fun checkInviteNewUser() {
    // markInviteChecked runs whether or not the bind dialog was shown; a null or unsuccessful
    // response reports an illegal code.
    if (AppPrefs.isNewUser() && BuildConfig.INVITE) {
      // 邀请绑定码弹窗打点
      BindCodeDialog(this) { code ->
        lifecycleScope.launch {
          val body = toJsonBody(mapOf("invitationCode" to code))
          val resp = apiService().bindInviteCode(body).awaitResult()
          val id = when (resp?.isSuccess) {
            true -> R.string.bind_success
            else -> R.string.illegal_code
          }
          showToast(id)
        }
      }.showWithEvent("bind_code_dia_show_b")
    }

    AppPrefs.markInviteChecked()
  }

  private fun showRewardDialog(action: String) {
    // Returns at once without login; ensureLoggedIn is given no callback here.
    if (!UserManager.ensureLoggedIn(this)) {
      return
    }

    lifecycleScope.launch {
      // The last ad's id and eCPM, truncated to an integer, are sent as strings, empty when no ad
      // info exists.
      val maxReward = apiService().getMaxReward(
        action,
        AdHelper.lastAdInfo?.id ?: "",
        AdHelper.lastAdInfo?.ecpm?.toInt()?.toString() ?: ""
      ).awaitData()
      // Missing server values fall back to random amounts from inclusive ranges, e.g. redAmount
      // somewhere from 4000 to 6000.
      val redAmount = maxReward?.redAmount
        ?: (4000L..6000L).random()
      val onlyRedAmount = maxReward?.onlyRedAmount
        ?: (160L..210L).random()
      val coinAmount = maxReward?.coinAmount
        ?: (5000L..10000L).random()

      // The dialog waits until the activity is resumed; a successful result refreshes the task
      // list with false passed to requestTasks.
      runAfterActivityResume { activity ->
        RewardDialog(
          activity,
          action,
          redAmount,
          onlyRedAmount,
          coinAmount
        ) { result ->
          if (result.isSuccess) {
            TaskManager.requestTasks(false)
          }
        }.show()
      }
    }
  }
}
