/*
 * Sealed root for model changes, so `when` checks over its subtypes can be exhaustive.
 */
package com.lanberix.streamline.domain.repository

sealed class ModelModification : MetaModification
