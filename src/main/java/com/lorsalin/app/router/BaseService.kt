/*
 * Declares an ARouter provider contract whose one member hands an Android Context to callers.
 */
package com.lorsalin.app.router

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The base service ARouter resolves at "/service/base/init"; it hands out the app context.
 */
interface BaseService : IProvider {
    fun getContext(): Context
}
