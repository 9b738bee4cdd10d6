// Stands in for the maker's task-centre SDK core (obfuscated j8.c_2). Plain stand-in: m() is the instance, x()
// (called once permissions are settled) marks the SDK started and logs it.
package j8

import android.util.Log

class c_2 private constructor() {
    private var started = false

    fun x() {
        if (started) return
        started = true
        Log.i("TaskSdk", "task centre started")
    }

    companion object {
        private val instance by lazy { c_2() }

        @JvmStatic
        fun m(): c_2 = instance
    }
}
