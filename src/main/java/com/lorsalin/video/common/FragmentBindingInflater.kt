package com.lorsalin.video.common

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * Supplies a binding of the given class on demand, inflated with the fragment's own layout inflater.
 */
class FragmentBindingInflater(private val fragment: Fragment, private val bindingClass: Class<out ViewBinding>) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        val layoutInflater = fragment.layoutInflater
        // Calls the binding's static inflate(LayoutInflater) by reflection
        return bindingClass.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as ViewBinding
    }
}
