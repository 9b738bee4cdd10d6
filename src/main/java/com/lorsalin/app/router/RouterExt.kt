package com.lorsalin.app.router

import com.alibaba.android.arouter.launcher.ARouter

/**
 * Resolved on first access; the cast throws if the path yields another type.
 */
private val appBridgeManager:AppBridgeService by lazy {
    navigate("/app/service/config") as AppBridgeService
}

// The lazy property's getter would clash with getBaseService() on the JVM.
@get:JvmName("lazyBaseService")
private val baseService:BaseService by lazy {
    navigate("/service/base/init") as BaseService
}

fun getBaseService():BaseService{
    return baseService

}
fun navigate(path:String):Any{
    return ARouter.getInstance().build(path).navigation()
}
