/*
 * Declares access to the current device time and the application version code.
 */
package com.lanberix.streamline.domain.common

import java.util.Date

interface DeviceService {

    /**
     * Возвращает настоящее время вызова.
     */
    fun getCurrentRealDate(): Date

    fun getApplicationVersionCode(): Int
}
