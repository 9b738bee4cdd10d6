package com.lorsalin.video.common

import android.app.Activity
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

/**
 * Supplies a binding on demand, inflated with the activity's own layout inflater.
 */
class ActivityBindingInflater(private val activity: Activity) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        val layoutInflater = activity.layoutInflater
        // Calls the binding's static inflate(LayoutInflater) by reflection
        return ViewBinding::class.java.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as ViewBinding
    }
}
