/*
 * Marker interface; extending IProvider lets ARouter resolve an implementation by path.
 */
package com.lorsalin.app.router

import com.alibaba.android.arouter.facade.template.IProvider

interface AppBridgeService: IProvider
