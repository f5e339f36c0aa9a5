/*
 * Result of a remote call: the data on success, a message on failure, or Empty with neither.
 */
package com.dranotia.android.data.model.response

sealed class BaseResponse<out T> {
    data class Success<T>(val data: T) : BaseResponse<T>()
    data class Error(val message: String) : BaseResponse<Nothing>()
    object Empty : BaseResponse<Nothing>()
}
