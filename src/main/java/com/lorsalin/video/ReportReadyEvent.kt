package com.lorsalin.video

/**
 * Posted on the report SDK's event bus when the report SDK says it is ready.
 */
class ReportReadyEvent
