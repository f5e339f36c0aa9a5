package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.ErrorType
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.data.source.remote.rest.RemoteDataSource
import com.dranotia.android.external.config.MistCallbacks
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.external.config.reportError
import com.dranotia.android.utils.SharedPrefUtils
import java.util.UUID

/**
 * Gives the device its id and enrols it with the cloud.
 */
internal class SessionService(
    private val config: MistConfiguration,
    private val remoteDataSource: RemoteDataSource,
    private val mistCallbacks: MistCallbacks
) {
    private var clientUUID: String? = null

    fun getClientUUID(): String? = clientUUID

    /**
     * The enrolled client, or null after reporting failedToEnroll.
     */
    suspend fun enroll(): Client? {
        val deviceId = deviceId()
        clientUUID = deviceId
        var client: Client? = null
        remoteDataSource.enroll(config.token, deviceId).collect {
            if (it is BaseResponse.Success) client = it.data
        }
        if (client == null) mistCallbacks.reportError(ErrorType.failedToEnroll)
        return client
    }

    /**
     * The configured id, else the saved one, else a new one that is saved.
     */
    private fun deviceId(): String {
        if (config.clientUUID.isNotEmpty()) return config.clientUUID
        config.context.get()?.let { SharedPrefUtils.init(it) }
        val saved = SharedPrefUtils.getClientUUID()
        if (!saved.isNullOrEmpty()) return saved
        return UUID.randomUUID().toString().also { SharedPrefUtils.setClientUUID(it) }
    }
}
