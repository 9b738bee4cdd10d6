/*
 * Receives the AppTask of a tapped row from TaskAdapter.
 */
package com.lorsalin.video.ui

import com.lorsalin.video.entity.AppTask

interface TaskClickListener {
    fun onTaskClick(appTask: AppTask)
}
