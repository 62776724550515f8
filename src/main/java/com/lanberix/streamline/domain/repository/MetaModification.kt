/*
 * Common identity of a model change: model id plus server.
 */
package com.lanberix.streamline.domain.repository

interface MetaModification {
  val model: Int
  val server: String
}
