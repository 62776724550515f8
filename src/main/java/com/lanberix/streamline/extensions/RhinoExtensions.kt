/*
 * Clears a Rhino NativeObject, or copies another object's properties into it with each key
 * converted to a string.
 */
package com.lanberix.streamline.extensions

import org.mozilla.javascript.NativeObject

fun NativeObject.removeAll(){
    for ((key, _) in this){
        remove(key)
    }
}

fun NativeObject.addAll(obj: NativeObject){
    for ((key, value) in obj){
        put(key.toString(), this, value)
    }
}
