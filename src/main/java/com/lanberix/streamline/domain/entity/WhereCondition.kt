/*
 * Sealed layer under ValueCondition; RecordsRange is one of its subclasses.
 */
package com.lanberix.streamline.domain.entity

sealed class WhereCondition: ValueCondition()
