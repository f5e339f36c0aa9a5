/*
 * Records where a log line came from: thread, file (may be null), method and line.
 */
package com.dranotia.android.domain.model

data class LoggerInfo(val threadName: String, val fileName: String?, val methodName: String, val lineNumber: Int)
