/*
 * Enumerates recording states, each paired with a lowercase description string.
 */
package com.lanberix.streamline.core.entity

enum class RecordStatus(val description: String) {
  READY("ready"),
  RECORDING("recording"),
  STOPPED("stopped")
}
