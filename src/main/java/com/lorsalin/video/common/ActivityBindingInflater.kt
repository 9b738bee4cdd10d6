package com.lorsalin.video.common

import android.app.Activity
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

/**
 * Supplies a binding of the given class on demand, inflated with the activity's own layout inflater.
 */
class ActivityBindingInflater(private val activity: Activity, private val bindingClass: Class<out ViewBinding>) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        val layoutInflater = activity.layoutInflater
        // Calls the binding's static inflate(LayoutInflater) by reflection
        return bindingClass.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as ViewBinding
    }
}
