// Stands in for the maker's scene SDK work helper (scene.WorkScheduler). Working part: builds the periodic daily
// WorkRequest that first runs at the given hour shifted by the offset.
package scene

import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkRequest
import java.util.Calendar
import java.util.concurrent.TimeUnit

object WorkScheduler {
    /** Daily work tagged [tag], first due at [hour]:00 plus [offsetMinutes] (today if still ahead, else tomorrow). */
    @JvmStatic
    fun newDailyWork(tag: String, hour: Int, offsetMinutes: Int, worker: Class<out ListenableWorker>): WorkRequest {
        val now = Calendar.getInstance()
        val due = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.MINUTE, offsetMinutes)
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        return PeriodicWorkRequest.Builder(worker, 1, TimeUnit.DAYS)
            .setInitialDelay(due.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .addTag(tag)
            .build()
    }
}
