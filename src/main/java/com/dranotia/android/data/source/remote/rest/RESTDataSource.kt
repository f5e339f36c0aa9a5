/*
 * Runs the enrollment call against the remote API as a flow and reports the outcome as a
 * BaseResponse: Success with the body, Error with a message, or Empty. The request runs on the IO
 * dispatcher only when the flow is collected.
 */
package com.dranotia.android.data.source.remote.rest

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.EnrollmentRequest
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.utils.constant.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal class RESTDataSource(private val environment: Environment): RemoteDataSource {

    override fun enroll(token: String, device_id: String): Flow<BaseResponse<Client?>> = flow {
        try {
            // If getAPI returns null, or the call yields no response, response is null and the
            // Empty branch below is taken.
            val response = MistClientEndpoint.getAPI(environment)?.enroll(token, EnrollmentRequest(device_id))
            response?.let {
                if (it.isSuccessful) {
                    emit(BaseResponse.Success(it.body()))
                } else {
                    // the error body can only be read once
                    val errorMessage = "HTTPS: ${it.code()}  Error Body: ${it.errorBody()?.string()}"
                    MistLogger.error(errorMessage)
                    emit(BaseResponse.Error(errorMessage))
                }
            } ?: run {
                MistLogger.error("Empty response")
                emit(BaseResponse.Empty)
            }
        } catch (e: Exception) {
            // Any exception in the request becomes an Error carrying its text, rather than failing
            // the flow.
            emit(BaseResponse.Error(e.toString()))
            MistLogger.error("Network Error: $e")
        }
    }.flowOn(Dispatchers.IO)

}
