/*
 * Enrolment is exposed as a Flow of BaseResponse values that wrap a possibly null Client.
 */
package com.dranotia.android.data.source.remote.rest

import com.dranotia.android.Client
import com.dranotia.android.data.model.response.BaseResponse
import kotlinx.coroutines.flow.Flow

interface RemoteDataSource {
    fun enroll(token: String, device_id: String): Flow<BaseResponse<Client?>>
}
