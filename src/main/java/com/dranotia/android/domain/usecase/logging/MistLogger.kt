/*
 * Formats log messages, filters them by a global on/off switch and a level, and sends the ones
 * that pass to ConsoleLogger. Each public level method fills in the format arguments and, when
 * given, appends the attributes map as JSON. Only at VERBOSE level does it prefix the thread and
 * caller location. It then adds the level tag and returns the text it logged. The two mutable
 * fields are process-wide state read on every call, so setting loggable and logLevel decides
 * whether later calls produce output.
 */
package com.dranotia.android.domain.usecase.logging

import android.os.Looper
import com.dranotia.android.domain.model.LoggerInfo
import com.dranotia.android.external.config.LogLevel
import org.json.JSONObject

object MistLogger {
    private val logger = ConsoleLogger
    /**
     * Compared by its numeric level. warn needs logLevel.level above ERROR's, info above
     * WARNING's, debug above INFO's and verbose above DEBUG's. A value equal to VERBOSE also turns
     * on the caller-location prefix.
     */
    var logLevel: LogLevel = LogLevel.INFO
    /**
     * Master switch that every level method checks first. While it is false, nothing reaches the
     * console, not even error.
     */
    var loggable = false

    /**
     * Logs whenever loggable is true, whatever logLevel is. With attributes, the args are merged
     * first and the JSON is then placed by a second format pass. For example, message "id=%d",
     * args 7 and attributes {"k":1} give id=7, {"k":1}. Returns the logged line, or the disabled
     * notice when nothing was written.
     */
    fun error(message: String, vararg args: Any, attributes: HashMap<String, Any>? = null): String {
        var formatMessage: String
        if (loggable) {
            formatMessage = if (attributes != null) {
                mergeMessage(mergeMessage(message, args) + ", %s.", arrayOf(JSONObject(attributes).toString()))

            } else {
                mergeMessage(message, args)

            }
            // Below VERBOSE, getLoggerInfoData returns null, so only the level tag is put in front
            // of the message.
            formatMessage = formatMessage(
                logLevelString = LogLevelString.ERROR,
                getLoggerInfoData(
                    if (attributes != null) 4 else 5
                ),
                formatMessage
            )
            logger.error(formatMessage)
        } else {
            // Returned instead of a log line so the caller gets text back even though nothing was
            // sent to the console.
            formatMessage = "Logging is disabled or level is not correct, if you want logging please enable logging " +
                    "by setting MistConfig in IndoorLocationManager.config"
        }
        return formatMessage
    }

    fun warn(message: String, vararg args: Any, attributes: HashMap<String, Any>? = null): String {
        var formatMessage: String
        // Passes only when logLevel.level exceeds ERROR's. The info, debug and verbose methods use
        // the same test, each one level further along.
        if (loggable && logLevel.level > LogLevel.ERROR.level) {
            formatMessage =
                if (attributes != null) {
                    mergeMessage(mergeMessage(message, args) + ", %s.", arrayOf(JSONObject(attributes).toString()))
                } else {
                    mergeMessage(message, args)
                }
            formatMessage = formatMessage(
                logLevelString = LogLevelString.WARNING,
                getLoggerInfoData(
                    if (attributes != null) 4 else 5
                ),
                formatMessage
            )
            logger.warn(formatMessage)
        } else {
            formatMessage = "Logging is disabled or level is not correct, if you want logging please enable logging " +
                    "by setting MistConfig in IndoorLocationManager.config"
        }
        return formatMessage
    }

    fun info(message: String, vararg args: Any, attributes: HashMap<String, Any>? = null): String {
        var formatMessage: String
        if (loggable && logLevel.level > LogLevel.WARNING.level) {
            formatMessage =
                if (attributes != null) {
                    mergeMessage(mergeMessage(message, args) + ", %s.", arrayOf(JSONObject(attributes).toString()))
                } else {
                    mergeMessage(message, args)
                }
            formatMessage = formatMessage(
                logLevelString = LogLevelString.INFO,
                getLoggerInfoData(
                    if (attributes != null) 4 else 5
                ),
                formatMessage
            )
            logger.info(formatMessage)
        } else {
            formatMessage = "Logging is disabled or level is not correct, if you want logging please enable logging " +
                    "by setting MistConfig in IndoorLocationManager.config"
        }
        return formatMessage
    }

    fun debug(message: String, vararg args: Any, attributes: HashMap<String, Any>? = null): String {
        var formatMessage: String
        if (loggable && logLevel.level > LogLevel.INFO.level) {
            formatMessage =
                if (attributes != null) {
                    mergeMessage(mergeMessage(message, args) + ", %s.", arrayOf(JSONObject(attributes).toString()))
                } else {
                    mergeMessage(message, args)
                }
            formatMessage = formatMessage(
                logLevelString = LogLevelString.DEBUG,
                getLoggerInfoData(
                    if (attributes != null) 4 else 5
                ),
                formatMessage
            )
            logger.debug(formatMessage)
        } else {
            formatMessage = "Logging is disabled or level is not correct, if you want logging please enable logging " +
                    "by setting MistConfig in IndoorLocationManager.config"
        }
        return formatMessage
    }

    fun verbose(message: String, vararg args: Any, attributes: HashMap<String, Any>? = null): String {
        var formatMessage: String
        // Passes only when logLevel.level exceeds DEBUG's. Otherwise the call returns the disabled
        // notice.
        if (loggable && logLevel.level > LogLevel.DEBUG.level) {
            formatMessage = if (attributes != null) {
                mergeMessage(mergeMessage(message, args) + ", %s.", arrayOf(JSONObject(attributes).toString()))

            } else {
                mergeMessage(message, args)

            }
            formatMessage = formatMessage(
                logLevelString = LogLevelString.VERBOSE,
                getLoggerInfoData(
                    if (attributes != null) 4 else 5
                ),
                formatMessage
            )
            logger.verbose(formatMessage)
        } else {
            formatMessage = "Logging is disabled or level is not correct, if you want logging please enable logging " +
                    "by setting MistConfig in IndoorLocationManager.config"
        }
        return formatMessage
    }

    /**
     * Plain String.format with the args spread out. A specifier in message with no matching
     * argument throws MissingFormatArgumentException.
     */
    private fun mergeMessage(message: String, args: Array<out Any>): String =
        String.format(message, *args)

    // stackTraceIndex points at the caller's frame; calls without attributes pass
    // through the default-argument bridge and sit one frame deeper.
    private fun getLoggerInfoData(stackTraceIndex: Int): LoggerInfo? =
        if (logLevel == LogLevel.VERBOSE) {
            // Each field reads a fresh stack trace of the current thread and takes the frame at
            // stackTraceIndex. That gives the file, method and line number shown in the prefix.
            LoggerInfo(
                threadName = Thread.currentThread().name.ifEmpty {
                    if (Thread.currentThread() == Looper.getMainLooper().thread) {
                        "main"
                    } else {
                        "background"
                    }
                },
                fileName = Thread.currentThread().stackTrace[stackTraceIndex].fileName,
                methodName = Thread.currentThread().stackTrace[stackTraceIndex].methodName,
                lineNumber = Thread.currentThread().stackTrace[stackTraceIndex].lineNumber
            )
        } else {
            null
        }


    /**
     * Not gated by loggable or logLevel. With location it yields, for example, Thread:main,
     * Foo.kt.bar():42 ✅ INFO: text. Without location the level tag leads, keeping its leading
     * space.
     */
    fun formatMessage(logLevelString: LogLevelString, loggerInfo: LoggerInfo?, message: String): String =
        loggerInfo?.let {
            "Thread:${it.threadName}, ${it.fileName}.${it.methodName}():${it.lineNumber}" +
                    "${logLevelString.levelString}$message"
        } ?: kotlin.run {
            "${logLevelString.levelString}$message"
        }

    /**
     * Tag text for each level. Every value starts with a space and ends with a colon and a space,
     * so it sits between the location prefix and the message.
     */
    enum class LogLevelString(val levelString: String) {
        VERBOSE(" 🔬 VERBOSE: "),
        DEBUG(" 🚀 DEBUG: "),
        INFO(" ✅ INFO: "),
        WARNING(" ⚠️ WARNING: "),
        ERROR(" ❌ ERROR: "),
    }
}
