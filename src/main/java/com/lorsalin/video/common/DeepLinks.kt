package com.lorsalin.video.common

import android.net.Uri

/** Links that open MainActivity on a given action. */
object DeepLinks {
    /** Opens the DVR0001 video red-bag reward. */
    val videoRedUri: Uri = Uri.parse("pelmezo://short.video/video_red")
}
