/*
 * Builds a Retrofit client for the cloud's enrolment call, using the environment's REST base URL
 * and Gson to map the JSON reply into a Client. getAPI returns null instead of throwing, so
 * callers must handle a missing API.
 */
package com.dranotia.android.data.source.remote.rest

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.EnrollmentRequest
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.restURL
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The cloud's REST API, used for enrolment only.
 */
interface MistClientAPI {
    /**
     * The token goes into the path, and the device id travels as the JSON body.
     */
    @POST("sdk/enroll/{token}")
    suspend fun enroll(@Path("token") token: String, @Body enrollmentRequest: EnrollmentRequest): Response<Client>
}

object MistClientEndpoint {
    /**
     * Null when the API cannot be built for this environment.
     */
    fun getAPI(environment: Environment): MistClientAPI? =
        try {
            // Retrofit.Builder.baseUrl throws on a URL it cannot use; the catch below logs that
            // and returns null.
            Retrofit.Builder()
                .baseUrl(environment.restURL())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MistClientAPI::class.java)
        } catch (e: Exception) {
            MistLogger.error("Unable to build the REST API: $e")
            null
        }
}
