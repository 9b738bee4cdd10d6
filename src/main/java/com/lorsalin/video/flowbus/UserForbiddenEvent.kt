/*
 * Singleton BaseEvent with no data, so every posting shares one instance.
 */
package com.lorsalin.video.flowbus

object UserForbiddenEvent : BaseEvent()
