/*
 * Holds process-wide helpers: one main-looper Handler and two router services looked up lazily by
 * ARouter path. navigate builds a Postcard for a path, applies an optional configuration block,
 * and returns whatever navigation yields. Each service is resolved and cast on its first read, so
 * a path that yields null or another type throws at that first access.
 */
package com.lorsalin.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.lorsalin.app.router.AppBridgeService
import com.lorsalin.app.router.BaseService

private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Resolved on first read through the "/app/service/config" route.
 */
private val appBridgeManager: AppBridgeService by lazy {
    navigate("/app/service/config") as AppBridgeService
}

// The lazy property's getter would clash with getBaseService() on the JVM.
@get:JvmName("lazyBaseService")
private val baseService: BaseService by lazy {
    navigate("/service/base/init") as BaseService
}

/**
 * The first call resolves the base service through ARouter, so ARouter must already be
 * initialized.
 */
fun getAppContext(): Context {
    return getBaseService().getContext()
}

fun getBaseService(): BaseService {
    return baseService
}

fun getMainHandler(): Handler {
    return mainHandler
}

/**
 * Returns the raw navigation result as Any?; callers cast it themselves, as the lazy services do.
 */
fun navigate(
    path: String,
    context: Context? = null,
    postcardFun: (Postcard.() -> Unit)? = null
): Any? {
    val postcard = ARouter.getInstance()
        .build(path)
        .apply {
            // The optional block runs on the Postcard before navigation, so it can add extras or
            // flags first.
            postcardFun?.invoke(this)
        }
    return postcard.navigation(context)
}
