package com.lanberix.streamline.co_core

import com.lanberix.streamline.co_core.field.CField

/**
 * A field of an opened form, as the form screens pass them on (an ArrayList of them in a bundle).
 */
typealias FormField = CField
