package com.lanberix.streamline.co_js.wrapper;

/**
 * The object scripts see as the global "window". Scripts written for a browser may test for or
 * hang values on it; it carries no host functions of its own.
 */
public class JSWindow {
}
