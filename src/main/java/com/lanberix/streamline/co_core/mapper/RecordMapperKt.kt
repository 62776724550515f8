@file:JvmName("RecordMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject

/**
 * Extension form of RecordMapper.fromCustomInstance. JvmName keeps the Java class name
 * RecordMapperKt.
 */
fun CustomInstance.toRecord(customObject: CustomObject) =
    RecordMapper.fromCustomInstance(customObject, this)
