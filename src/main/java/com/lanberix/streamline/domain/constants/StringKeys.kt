package com.lanberix.streamline.domain.constants

/**
 * Ключи строк, разделение - это возможность видеть, где используются они.
 */
object StringKeys {
    /**
     * `On create view: %s`
     */
    const val on_create_view = "On create view: %s"

    /**
     * `On destroy view: %s`
     */
    const val on_destroy_view = "On destroy view: %s"
}
