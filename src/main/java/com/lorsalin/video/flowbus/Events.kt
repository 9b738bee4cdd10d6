package com.lorsalin.video.flowbus

/** The ad SDK finished initialising. */
object AdInitCompletedEvent : BaseEvent()

/** Result of the attestation device check: Boolean, true when passed. */
object DeviceDetectATEvent : BaseEvent()

/** Result of the SM device check: Boolean, true when passed. */
object DeviceDetectSMEvent : BaseEvent()

/** Asks the answer page to move to the next video. */
object AnswerNextVideoEvent : BaseEvent()

/** A reward arrived: AppReward. */
object GotRedAndCoinEvent : BaseEvent()

/** A reward of the hourly cash page arrived: AppReward. */
object GotRedAndCoinSingleEvent : BaseEvent()

/** Switch the main tab: the tab name String, null for the video tab. */
object SwitchTabEvent : BaseEvent()

/** Number of tasks for the task tab's red dot: Int. */
object TaskRedDotShowEvent : BaseEvent()

/** Red-dot count of the sign-in info. */
object SignRedDotShowEvent : BaseEvent()
