/*
 * URL handling strategy: init gets a context, action and data, onUrlReceived may reject a
 * malformed URI, and release ends its use.
 */
package com.lanberix.streamline.navigation;

import android.content.Context;

import com.lanberix.streamline.co_core.CustomObject;

import java.net.URISyntaxException;

public interface HandleUrlStrategy{
    void init(Context context,String action,CustomObject data);

    void onUrlReceived(String urlString) throws URISyntaxException;

    void release();
}
