package com.lanberix.streamline.data.record.api

import com.lanberix.streamline.domain.base.LCE

/**
 * Record endpoints. Each call names its server, so one instance can serve several hosts.
 */
internal interface RecordsApi {

    /**
     * Retrieves list of records for the given model ids
     * @param server API url
     * @param params all other params
     */
    suspend fun show(
        server: String,
        params: ShowRequestParams
    ): LCE<List<RecordResponse>>

    /**
     * Retrieves list of records non related modelId
     * @param server API url
     * @param params all other params
     */
    suspend fun v2get(
        server: String,
        params: V2getRequestParams
    ): LCE<RecordV2Response>
}
