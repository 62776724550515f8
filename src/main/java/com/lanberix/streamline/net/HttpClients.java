/*
 * A globally registered map from string keys to OkHttp clients, adding nothing to HashMap.
 */
package com.lanberix.streamline.net;

import com.lanberix.common.injector.Global;

import java.util.HashMap;

import okhttp3.OkHttpClient;

@Global
public class HttpClients extends HashMap<String, OkHttpClient> {}
