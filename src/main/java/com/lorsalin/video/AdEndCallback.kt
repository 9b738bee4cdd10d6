/*
 * Invokes onEnd after the base r_2 handling of either callback c or e.
 */
package com.lorsalin.video

import i6.r_2

class AdEndCallback(private val onEnd: () -> Unit) :
    r_2() {
    override fun c(adId: String) {
        super.c(adId)
        onEnd.invoke()
    }

    override fun e(adId: String) {
        super.e(adId)
        onEnd.invoke()
    }
}
