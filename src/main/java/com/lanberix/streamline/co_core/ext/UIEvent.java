/*
 * Defines four UI events: load, submit, change and attachment add.
 */
package com.lanberix.streamline.co_core.ext;

public enum UIEvent {

   ON_LOAD,
   ON_SUBMIT,
   ON_CHANGE,
   ON_ATTACHMENT_ADD;

}
