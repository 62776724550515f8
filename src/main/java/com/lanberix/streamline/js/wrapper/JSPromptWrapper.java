/*
 * Host callback that prompts for text, given a message and a default.
 */
package com.lanberix.streamline.js.wrapper;

public interface JSPromptWrapper{
    String prompt(String message,String defaultVal);
}
