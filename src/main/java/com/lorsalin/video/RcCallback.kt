package com.lorsalin.video

import com.med.plugin.rc.RC

/** The app's callback handed to the remote-control plugin when the core SDKs start. */
class RcCallback : RC.Callback
