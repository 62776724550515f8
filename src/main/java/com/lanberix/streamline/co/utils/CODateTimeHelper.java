/*
 * Reads the custom-object date and date-time patterns from config. When a pattern is unset it
 * falls back to a fixed day/month/year default. A configured ECMAScript-style pattern is converted
 * to a SimpleDateFormat pattern through Converter.
 */
package com.lanberix.streamline.co.utils;

import android.text.TextUtils;

import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.utils.Converter;

public class CODateTimeHelper {
    public static String getCODateTimeFormat(ConfigProvider configProvider) {
        String format = configProvider.getStringBy("co_date_time_format");
        if (TextUtils.isEmpty(format)) {
            return "dd/MM/yyyy HH:mm:ss";
        }
        return Converter.fromECMAScriptToSDFPattern(format);
    }

    public static String getCODateFormat(ConfigProvider configProvider) {
        String format = configProvider.getStringBy("co_date_format");
        if (TextUtils.isEmpty(format)) {
            return "dd/MM/yyyy";
        }
        return Converter.fromECMAScriptToSDFPattern(format);
    }
}
