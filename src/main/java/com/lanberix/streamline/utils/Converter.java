/*
 * Converts app objects to and from JSON and turns raw values into readable text. initConverter
 * fills four static Gson instances, each built by makeConverter with the same custom adapters but
 * differing in whether only @Expose fields are used and whether nulls are written. The toJSON,
 * toJsonElement and fromJSON families pick one of them, mostly through getJsonConverter, and read
 * the static fields without null checks, so initConverter has to run first. The remaining static
 * helpers format sizes, durations, dates, date patterns, coordinates, locale names and Rhino
 * objects, and share no state beyond the two decimal-format fields.
 */
package com.lanberix.streamline.utils;

import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObjectFull;
import com.lanberix.streamline.co_core.CustomPrivilege;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.ActionMessageType;
import com.lanberix.streamline.co_core.action.CustomActionIcon;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.action.MCExec;
import com.lanberix.streamline.co_core.ext.Align;
import com.lanberix.streamline.co_core.ext.FontSize;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.SearchOnMap;
import com.lanberix.streamline.co_core.ext.UIEvent;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CFBooleanType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomFormTab;
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper;
import com.lanberix.streamline.core.controller.ChatProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.presenter.comap.MapMode;
import com.lanberix.streamline.core.entity.geo_json.GeoJSONFeatureCollection;
import com.lanberix.streamline.core.entity.geo_json.GeoJSONGeometry;
import com.lanberix.streamline.core.json.converter.ActionMessageTypeConverter;
import com.lanberix.streamline.core.json.converter.AppearanceConverter;
import com.lanberix.streamline.core.json.converter.CFBaseConverter;
import com.lanberix.streamline.core.json.converter.CFieldConverter;
import com.lanberix.streamline.core.json.converter.ChatTypeConverter;
import com.lanberix.streamline.core.json.converter.CoRecordConverter;
import com.lanberix.streamline.core.json.converter.CommandNameConverter;
import com.lanberix.streamline.core.json.converter.CustomActionIconConverter;
import com.lanberix.streamline.core.json.converter.CustomActionResultTargetConverter;
import com.lanberix.streamline.core.json.converter.CustomActionTypeConverter;
import com.lanberix.streamline.core.json.converter.CustomFillParameterConverter;
import com.lanberix.streamline.core.json.converter.CustomFormTabConverter;
import com.lanberix.streamline.core.json.converter.CustomInstanceConverter;
import com.lanberix.streamline.core.json.converter.CustomPrivilegeConverter;
import com.lanberix.streamline.core.json.converter.CustomPrivilegeTypeConverter;
import com.lanberix.streamline.core.json.converter.CustomViewConverter;
import com.lanberix.streamline.core.json.converter.DeviceLocationPointConverter;
import com.lanberix.streamline.core.json.converter.FLexObjectConverter;
import com.lanberix.streamline.core.json.converter.FieldBooleanTypeConverter;
import com.lanberix.streamline.core.json.converter.FlexDynamicConverter;
import com.lanberix.streamline.core.json.converter.GeoJSONFeatureCollectionConverter;
import com.lanberix.streamline.core.json.converter.GeoJSONGeometryConverter;
import com.lanberix.streamline.core.json.converter.InventoryOldFlexFolderConverter;
import com.lanberix.streamline.core.json.converter.LogRequestResponseStatusConverter;
import com.lanberix.streamline.core.json.converter.MCExecConverter;
import com.lanberix.streamline.core.json.converter.MapModeConverter;
import com.lanberix.streamline.core.json.converter.PermissionActionConverter;
import com.lanberix.streamline.core.json.converter.SearchOnMapConverter;
import com.lanberix.streamline.core.json.converter.SecretCharsConverter;
import com.lanberix.streamline.core.json.converter.ServerConfigConverter;
import com.lanberix.streamline.core.json.converter.SessionStatusConverter;
import com.lanberix.streamline.core.json.converter.SortOrderConverter;
import com.lanberix.streamline.core.json.converter.StyleCellFontAlignConverter;
import com.lanberix.streamline.core.json.converter.StyleCellFontSizeConverter;
import com.lanberix.streamline.core.json.converter.UIEventConverter;
import com.lanberix.streamline.core.json.converter.VisibilityTypeConverter;
import com.lanberix.streamline.core.json.parameters.LogRequestParameters;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.LocationPoint;
import com.lanberix.streamline.core.model.ServerConfig;
import com.lanberix.streamline.core.model.SessionStatus;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.data.net.converter.DateConverter;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.net.NetCommands;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Holds no instance state; every member is static, so the Gson fields and the shared DecimalFormat
 * are used by all callers in the process.
 */
public class Converter {

    /**
     * Fallback returned by getLocaleNameByLanguage when the language name matches none of the
     * known spellings.
     */
    public static final String DEFAULT_LOCALE = "en";
    private static Gson jsonConverter;
    private static Gson jsonConverterWithNulls;
    private static Gson jsonConverterAllFields;
    private static Gson jsonConverterAllFieldsWithNulls;
    /**
     * English symbols fix the decimal separator to '.', so strings produced by decimalFormat can
     * be parsed back with Double.parseDouble whatever the device locale is.
     */
    private static DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
    /**
     * Keeps at most seven fraction digits and no grouping; toValidCoordinate relies on it to round
     * coordinates.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("####.#######", decimalFormatSymbols);

    /**
     * These three signs replace the colons produced by Location.convert when coordinates are shown
     * as degrees, minutes and seconds.
     */
    public static final String SIGN_DEGREE = "\u00B0";
    public static final String SIGN_MINUTE = "'";
    public static final String SIGN_SECOND = "\"";

    /**
     * Each field is created only while it is still null, so repeated calls keep the existing
     * instances.
     */
    public static void initConverter() {
        if (jsonConverter == null) {
            jsonConverter = makeConverter(true, false);
        }
        if (jsonConverterWithNulls == null) {
            jsonConverterWithNulls = makeConverter(true, true);
        }
        if (jsonConverterAllFields == null) {
            jsonConverterAllFields = makeConverter(false, false);
        }
        if (jsonConverterAllFieldsWithNulls == null) {
            jsonConverterAllFieldsWithNulls = makeConverter(false, true);
        }
    }

    private static Gson makeConverter(boolean excludeFieldsWithoutExposeAnnotation, boolean serializeNulls) {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(SecretChars.class, new SecretCharsConverter());

        if (excludeFieldsWithoutExposeAnnotation) {
            builder = builder.excludeFieldsWithoutExposeAnnotation();
        }
        if (serializeNulls) {
            builder = builder.serializeNulls();
        }

        // NativeDate is looked up by name at runtime instead of being referenced as a class; if
        // the lookup fails, the RuntimeException aborts building the converter and therefore
        // initConverter.
        try {
            Class<?> clazz = Class.forName("org.mozilla.javascript.NativeDate");
            builder.registerTypeAdapter(clazz, (JsonSerializer<Scriptable>) (src, typeOfSrc, context) -> {

                String str = stringify(src);

                // Rhino's JSON stringify of a date yields a quoted JSON string; the surrounding
                // quotes are stripped so the JsonPrimitive holds the bare text and Gson does not
                // quote it twice.
                if (str.startsWith("\"") && str.endsWith("\"")) {
                    str = str.substring(1, str.length() - 1);
                }

                return new JsonPrimitive(str);
            });
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // registerTypeAdapter matches only the exact declared class, while the CField entry uses
        // registerTypeHierarchyAdapter so every subclass of CField also goes through
        // CFieldConverter. LocationPoint and DeviceLocationPoint each get their own
        // DeviceLocationPointConverter instance.
        return builder.registerTypeAdapter(Template.class, new FLexObjectConverter())
        .registerTypeAdapter(ServerConfig.class, new ServerConfigConverter())
        .registerTypeAdapter(FlexDynamic.class, new FlexDynamicConverter())
        .registerTypeAdapter(NetCommands.class, new CommandNameConverter())
        .registerTypeAdapter(Date.class, new DateConverter(LoggerFactory.getLogger(DateConverter.class)))
        .registerTypeAdapter(CFBase.class, new CFBaseConverter())
        .registerTypeHierarchyAdapter(CField.class, new CFieldConverter())
        .registerTypeAdapter(CustomView.class, new CustomViewConverter())
        .registerTypeAdapter(ChatProvider.ChatType.class, new ChatTypeConverter())
        .registerTypeAdapter(PrivilegeLevel.class, new CustomPrivilegeTypeConverter())
        .registerTypeAdapter(CFBooleanType.class, new FieldBooleanTypeConverter())
        .registerTypeAdapter(LayoutSortOrder.class, new SortOrderConverter())
        .registerTypeAdapter(LayoutCellVisibilityType.class, new VisibilityTypeConverter())
        .registerTypeAdapter(FontSize.class, new StyleCellFontSizeConverter())
        .registerTypeAdapter(Align.class, new StyleCellFontAlignConverter())
        .registerTypeAdapter(UIEvent.class, new UIEventConverter())
        .registerTypeAdapter(PermissionAction.class, new PermissionActionConverter())
        .registerTypeAdapter(CustomFillParameter.class, new CustomFillParameterConverter())
        .registerTypeAdapter(CustomActionType.class, new CustomActionTypeConverter())
        .registerTypeAdapter(CustomActionResultTarget.class, new CustomActionResultTargetConverter())
        .registerTypeAdapter(ActionMessageType.class, new ActionMessageTypeConverter())
        .registerTypeAdapter(FlexFolder.class, new InventoryOldFlexFolderConverter())
        .registerTypeAdapter(LocationPoint.class, new DeviceLocationPointConverter())
        .registerTypeAdapter(DeviceLocationPoint.class, new DeviceLocationPointConverter())
        .registerTypeAdapter(LogRequestParameters.LogRequestResponseStatus.class, new LogRequestResponseStatusConverter())
        .registerTypeAdapter(CustomFormTab.class, new CustomFormTabConverter())
        .registerTypeAdapter(CustomActionIcon.class, new CustomActionIconConverter())
        .registerTypeAdapter(MCExec.class, new MCExecConverter())
        .registerTypeAdapter(GeoJSONGeometry.class, new GeoJSONGeometryConverter())
        .registerTypeAdapter(GeoJSONFeatureCollection.class, new GeoJSONFeatureCollectionConverter())
        .registerTypeAdapter(SearchOnMap.class, new SearchOnMapConverter())
        .registerTypeAdapter(SessionStatus.class, new SessionStatusConverter())
        .registerTypeAdapter(MapMode.class, new MapModeConverter())
        .registerTypeAdapter(Appearance.class, new AppearanceConverter())
        .registerTypeAdapter(CustomPrivilege.class, new CustomPrivilegeConverter())
        .registerTypeAdapter(CustomInstance.class, new CustomInstanceConverter())
        .registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
            @Override
            public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
                // Whole-valued doubles are written as integers: 3.0 becomes 3 through Math.round,
                // while 3.25 stays 3.25.
                return isInteger(src) ? new JsonPrimitive(Math.round(src)) : new JsonPrimitive(src);
            }

            // A value counts as whole when rounding it to the nearest integer with Math.rint
            // leaves it unchanged.
            private boolean isInteger(Double entry) {
                return entry.doubleValue() == Math.rint(entry.doubleValue());
            }
        }).registerTypeAdapter(ConsString.class, new JsonSerializer<ConsString>() {
            @Override
            public JsonElement serialize(ConsString src, Type typeOfSrc, JsonSerializationContext context) {
                // String.valueOf turns the Rhino ConsString into its text, so it is written as a
                // plain JSON string instead of being reflected field by field.
                return new JsonPrimitive(String.valueOf(src));
            }
        }).registerTypeAdapter(JSCustomRecordWrapper.class, (JsonSerializer<JSCustomRecordWrapper>) (src, typeOfSrc, context) -> {
            // The attributes are serialized through the same context, so the registered adapters
            // apply to them; the result is wrapped as {"record":{"attributes":...}}.
            JsonElement json = context.serialize(src.getAttributes());

            JsonObject object = new JsonObject();
            JsonObject attributesObject = new JsonObject();
            attributesObject.add("attributes", json);
            object.add("record", attributesObject);

            return object;
        })
        .registerTypeAdapter(CustomObjectFull.CoRecord.class, new CoRecordConverter())
        .disableHtmlEscaping().create();
    }

    public static String toJSON(Object obj) {
        return toJSON(obj, false, false);
    }

    public static byte[] toJsonBytes(Object obj) {
        SecureCharSink charSink = new SecureCharSink();
        charSink.activate();
        try (JsonWriter jsonWriter = new JsonWriter(charSink)) {
            jsonConverter.toJson(obj, obj.getClass(), jsonWriter);
        } catch (IOException e) {
            charSink.wipe();
            throw new IllegalStateException("Request can`t be serialized", e);
        } finally {
            charSink.deactivate();
        }
        return charSink.toBytesAndWipe();
    }

    public static String toJSON(Object obj, boolean allFields) {
        return toJSON(obj, allFields, false);
    }

    /**
     * Serializes by obj's runtime class, so a subclass is written with its own fields rather than
     * those of a declared supertype; obj must be non-null.
     */
    public static String toJSON(Object obj, boolean allFields, boolean serializeNulls) {
        String result;
        StringWriter stringWriter = new StringWriter();
        try (JsonWriter jsonWriter = new JsonWriter(stringWriter)) {
            Gson converter = getJsonConverter(allFields, serializeNulls);

            converter.toJson(obj, obj.getClass(), jsonWriter);
            result = stringWriter.toString();
        } catch (IOException e) {
            // Fallback serializes again with Gson's own writer; only allFields is honored here,
            // serializeNulls is not.
            result = allFields
            ? jsonConverterAllFields.toJson(obj)
            : jsonConverter.toJson(obj);
        }
        return result;
    }

    public static void toJSON(JsonWriter writer, Object obj) throws IOException {
        toJSON(writer, obj, false, false);
    }

    public static void toJSON(JsonWriter writer, Object obj, boolean allFields) throws IOException {
        toJSON(writer, obj, allFields, false);
    }

    /**
     * Writes into the caller's writer and leaves it open; IOException propagates to the caller
     * instead of falling back as the String overload does.
     */
    public static void toJSON(JsonWriter writer, Object obj, boolean allFields, boolean serializeNulls) throws IOException {
        Gson converter = getJsonConverter(allFields, serializeNulls);
        converter.toJson(obj, obj.getClass(), writer);
    }

    /**
     * Maps the two flags onto the four fields: false and false give jsonConverter, true and true
     * give jsonConverterAllFieldsWithNulls. Returns null if initConverter has not run.
     */
    private static Gson getJsonConverter(boolean allFields, boolean serializeNulls) {
        Gson converter;
        if (allFields) {
            converter = serializeNulls ? jsonConverterAllFieldsWithNulls : jsonConverterAllFields;
        } else {
            converter = serializeNulls ? jsonConverterWithNulls : jsonConverter;
        }
        return converter;
    }

    public static JsonElement toJsonElement(Object obj, Class cl) {
        return jsonConverter.toJsonTree(obj, cl);
    }

    public static JsonElement toJsonElement(Object obj) {
        return toJsonElement(obj, false, false);
    }

    /**
     * toJsonTree takes the type from obj's runtime class; Gson returns JsonNull for a null obj.
     */
    public static JsonElement toJsonElement(Object obj, boolean allFields, boolean serializeNulls) {
        Gson converter = getJsonConverter(allFields, serializeNulls);

        return converter.toJsonTree(obj);
    }

    public static <T> JsonElement collectionToJsonElement(Object obj, Class<T> cl) {
        Type collectionsType = new TypeToken<Collection<T>>() { }.getType();
        return jsonConverter.toJsonTree(obj, collectionsType);
    }

    public static <T> T fromJSON(Class<T> cl, String json) {
        return jsonConverter.fromJson(json, cl);
    }

    public static <T> T fromJSON(Class<T> cl, JsonElement element) {
        return jsonConverter.fromJson(element, cl);
    }

    /**
     * Takes a full Type so generic targets, such as a TypeToken for a List of some class, keep
     * their element type.
     */
    public static <T> T fromJSON(Type type, String json) {
        return jsonConverter.fromJson(json, type);
    }

    public static <T> T[] arrayFromJSON(Class<T[]> cl, String json) {
        return jsonConverter.fromJson(json, cl);
    }

    public static <T> Collection<T> collectionFromJSON(Class<T> cl, String json) {
        Type collectionsType = new TypeToken<Collection<T>>() { }.getType();
        return jsonConverter.fromJson(json, collectionsType);
    }

    /**
     * getParameterized builds Map<K, V> from runtime classes, so with keyCl String and valueCl
     * Integer the values come back as Integer objects rather than Gson's default Double.
     */
    public static <K, V> Map<K, V> mapFromJSON(String json, Class<K> keyCl, Class<V> valueCl) {
        Type mapType = TypeToken.getParameterized(Map.class, keyCl, valueCl).getType();
        return jsonConverter.fromJson(json, mapType);
    }

    public static <T> T fromJSON(Class<T> cl, JsonReader in) {
        return fromJSON(cl, in, false);
    }

    public static <T> T fromJSON(Class<T> cl, JsonReader in, boolean allFields) {
        return (allFields ? jsonConverterAllFields : jsonConverter).fromJson(in, cl);
    }

    /**
     * Maps TelephonyManager network-type constants to labels; NETWORK_TYPE_UNKNOWN and any value
     * without a case return "Unknown".
     */
    public static String getNetworkTypeName(int networkType) {
        String toReturn = "Unknown";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            toReturn = "Unknown";
            break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            toReturn = "GPRS";
            break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            toReturn = "EDGE";
            break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            toReturn = "UMTS";
            break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            toReturn = "CDMA";
            break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            toReturn = "EVDO rev. 0";
            break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            toReturn = "EVDO rev. A";
            break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            toReturn = "1xRTT";
            break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            toReturn = "HSDPA";
            break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            toReturn = "HSUPA";
            break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
            toReturn = "HSPA";
            break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
            toReturn = "iDen";
            break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            toReturn = "EVDO rev. B";
            break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            toReturn = "LTE";
            break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            toReturn = "eHRPD";
            break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            toReturn = "HSPA+";
            break;
            default:
            break;
        }
        return toReturn;
    }

    /**
     * Picks the largest power of the unit not above bytes. With si false and 1536: unit 1024, exp
     * = floor(log 1536 / log 1024) = 1, prefix "K" plus "i", 1536 / 1024 = 1.5, giving "1.5 KiB";
     * with si true the same input gives "1.5 kB". Values below the unit return plain bytes, such
     * as "999 B". String.format uses the default locale, so the decimal mark follows the device.
     */
    public static String toReadableBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Formats a duration as a UTC time of day, so hours wrap at 24: 90061000 ms (25 h 1 min 1 s)
     * gives "01:01:01". GMT+0 keeps the device time zone from shifting the hours.
     */
    public static String toReadableMillis(long millis) {
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return df.format(new Date(millis));
    }

    /**
     * Same as toReadableMillis with a millisecond field after a colon: 3723004 ms gives
     * "01:02:03:004".
     */
    public static String toReadableMillisFull(long millis) {
        DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return df.format(new Date(millis));
    }

    /**
     * Reports only the largest nonzero unit, truncated: 90000000 ms (25 h) gives "1 day ago",
     * 7200000 gives "2 hours ago", 45000 gives "45 seconds ago". Units are checked from days
     * downward, and each return skips the smaller ones.
     */
    public static String toReadablePassedPeriod(long millis) {
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        if (days == 1) {
            return "1 day ago";
        }
        if (days > 0) {
            return String.format("%d days ago", days);
        }

        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        if (hours == 1) {
            return "1 hour ago";
        }
        if (hours > 0) {
            return String.format("%d hours ago", hours);
        }

        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        if (minutes == 1) {
            return "1 minute ago";
        }
        if (minutes > 0) {
            return String.format("%d minutes ago", minutes);
        }

        return String.format("%d seconds ago", TimeUnit.MILLISECONDS.toSeconds(millis));
    }

    /**
     * 1000L makes the multiplication long so large second counts do not overflow int. Only minutes
     * and seconds are shown, so 125 gives "02:05" and 3725 (1 h 2 min 5 s) also gives "02:05".
     */
    public static String toReadableSeconds(int seconds) {
        DateFormat df = new SimpleDateFormat("mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return df.format(new Date(seconds * 1000L));
    }

    /**
     * Replaces each character outside the listed Unicode range, ASCII letters, digits, '.', '!'
     * and '-' with '_', then lower-cases: "My File (1).txt" gives "my_file__1_.txt".
     */
    public static String toValidFileName(String fileName) {
        return fileName.replaceAll("[^\u0e00-\u0e7fa-zA-Z0-9.!-]", "_").toLowerCase();
    }

    /**
     * Writes one "key:value" line per key between "Bundle{" and "}", with values printed by their
     * toString; an empty bundle gives "Bundle{\n}" and a null bundle the text "null". Key order is
     * whatever keySet returns.
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Bundle{");
        builder.append("\n");

        for (String key : bundle.keySet()) {
            builder
            .append(key)
            .append(":")
            .append(bundle.get(key))
            .append("\n");
        }

        builder.append("}");

        return builder.toString();
    }

    /**
     * Compares calendar days in the default time zone, not elapsed hours, so a time at 23:50 seen
     * at 00:10 the next day is labelled yesterday. Day-of-year is compared only within one
     * calendar year, so a time from 31 December seen on 1 January falls to the full "dd:MM:yyyy
     * HH:mm" form.
     */
    public static String toReadableDate(L10NProvider l10NProvider, long time, long currentRealTime) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(currentRealTime);
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(time);
        boolean sameYear = current.get(Calendar.YEAR) == old.get(Calendar.YEAR);
        if (sameYear && current.get(Calendar.DAY_OF_YEAR) == old.get(Calendar.DAY_OF_YEAR)) {
            return String.format("%s %s", l10NProvider.getStringFor(R.string.today), new SimpleDateFormat("HH:mm").format(old.getTime()));
        } else if (sameYear && (current.get(Calendar.DAY_OF_YEAR) - old.get(Calendar.DAY_OF_YEAR)) == 1) {
            return String.format("%s %s", l10NProvider.getStringFor(R.string.yesterday), new SimpleDateFormat("HH:mm").format(old.getTime()));
        } else {
            return new SimpleDateFormat("dd:MM:yyyy HH:mm").format(old.getTime());
        }
    }

    /**
     * Compares calendar days in the default time zone rather than elapsed time; currentRealTime is
     * the reference "now".
     */
    public static String toSubtitleDate(L10NProvider l10NProvider, long time, long currentRealTime) {
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(currentRealTime);

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        // Format time as HH:mm
        final String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault())
        .format(cal.getTime());

        final boolean sameYear = (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR));
        // dayDiff is computed even across years but is used only together with sameYear; a time
        // later in the same year gives a negative dayDiff and lands in the "d MMM" branch.
        final int dayDiff = now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);

        // 1) Same date → "Today, HH:mm"
        if (sameYear && dayDiff == 0) {
            return l10NProvider.getStringFor(R.string.today) + ", " + timeStr;
        }

        // 2) Yesterday → "Yesterday, HH:mm"
        if (sameYear && dayDiff == 1) {
            return l10NProvider.getStringFor(R.string.yesterday) + ", " + timeStr;
        }

        // 3) Same year but further back → "d MMM, HH:mm" (e.g., "21 Apr, 22:55")
        final String dateStr = new SimpleDateFormat("d MMM", Locale.getDefault())
        .format(cal.getTime());

        if (!sameYear) {
            // 4) Different year → include year (e.g., "2024, 22 Apr, 22:55")
            return cal.get(Calendar.YEAR) + ", " + dateStr + ", " + timeStr;
        }

        // same year
        return dateStr + ", " + timeStr;
    }


    /**
     * Rewrites ECMAScript-style tokens into SimpleDateFormat letters; empty or null input is
     * returned as is. Example: "YYYY-MM-DDTHH:mm:ss.sss" becomes "yyyy-MM-dd'T'HH:mm:ss.SSS",
     * since MM, HH and mm already match. Every uppercase T anywhere in the pattern is quoted as a
     * literal.
     */
    public static String fromECMAScriptToSDFPattern(String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return pattern;
        }
        return pattern
        .replaceAll("YYYY", "yyyy")
        .replaceAll("DD", "dd")
        .replaceAll("sss", "SSS")
        .replaceAll("T", "'T'");
    }

    /**
     * Round-trips through decimalFormat to cut the value to at most seven fraction digits:
     * 12.123456789 becomes 12.1234568. DecimalFormat rounds half-even by default.
     */
    public static double toValidCoordinate(double source) {
        return Double.parseDouble(decimalFormat.format(source));
    }

    /**
     * Boxes each int into a new list in order; null input gives null, and an empty array gives an
     * empty list.
     */
    public static List<Integer> asList(int[] src) {
        if (src == null) {
            return null;
        }
        List<Integer> result = new ArrayList<>(src.length);
        for (int i : src) {
            result.add(i);
        }
        return result;
    }

    /**
     * Each {{name}} placeholder made of letters, digits and underscores becomes %s, so "{{first}}
     * of {{total}}" gives "%s of %s" for String.format; braces around other characters are left
     * untouched.
     */
    public static String displayFormatToJavaFormatString(String displayFormat) {
        return displayFormat.replaceAll("\\{\\{[a-zA-Z0-9_]+\\}\\}", "%s");
    }
    /**
     * Builds a debug string such as "{a: 1, b: text}" from every id returned by getAllIds, with
     * values printed by toString and no quoting, so the output is not JSON, unlike stringify. An
     * object with no ids yields "{}".
     */
    public static String toString(NativeObject json) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");

        Object[] ids = json.getAllIds();

        for (int i = 0; i < ids.length; i++) {
            Object id = ids[i];
            sb.append(id == null ? "null" : id.toString()).append(": ");

            Object value = json.get(id);
            sb.append(value == null ? "null" : value.toString());

            if (i < ids.length - 1) {
                sb.append(", ");
            }
        }

        sb.append("}");

        return sb.toString();
    }

    /**
     * Enters a Rhino Context and exits it in finally, so each enter is matched even when stringify
     * throws; a fresh ImporterTopLevel scope is built on every call. The NativeDate adapter in
     * makeConverter depends on this.
     */
    public static String stringify(Scriptable obj) {
        Context context = Context.enter();
        try {
            Scriptable scope = new ImporterTopLevel(context);
            return (String) NativeJSON.stringify(context, scope, obj, null, null);
        } finally {
            Context.exit();
        }
    }

    /**
     * Matches the language name case-insensitively against fixed spellings: "bahasa" and
     * "Indonesian" both give "in", "Русский" gives "ru", and any other name gives DEFAULT_LOCALE.
     * language must be non-null, since each check calls equalsIgnoreCase on it.
     */
    public static String getLocaleNameByLanguage(String language) {
        String locale;

        if (isEnglish(language)) {
            locale = "en";
        } else if (isRussian(language)) {
            locale = "ru";
        } else if (isBahasa(language)) {
            locale = "in";
        } else if (isThai(language)) {
            locale = "th";
        } else {
            locale = DEFAULT_LOCALE;
        }

        return locale;
    }

    private static boolean isEnglish(String language) {
        return language.equalsIgnoreCase("English");
    }

    private static boolean isRussian(String language) {
        return language.equalsIgnoreCase("Russian") || language.equalsIgnoreCase("Русский");
    }

    private static boolean isBahasa(String language) {
        return language.equalsIgnoreCase("Bahasa Indonesia") || language.equalsIgnoreCase("Bahasa") || language.equalsIgnoreCase("Indonesian");
    }

    private static boolean isThai(String language) {
        return language.equalsIgnoreCase("Thai");
    }

    /**
     * A null loc is shown as the coordinates of DeviceLocationPoint.EMPTY; latitude and longitude
     * are formatted separately and joined with " | ".
     */
    public static String convertLocationToDegrees(DeviceLocationPoint loc) {
        double latitude = loc != null ? loc.getLatitude()  : DeviceLocationPoint.EMPTY.getLatitude();
        double longitude = loc != null ? loc.getLongitude()  : DeviceLocationPoint.EMPTY.getLongitude();

        String lat = convertLocationToDegrees(latitude, true);
        String lon = convertLocationToDegrees(longitude, false);

        return String.format("%s | %s", lat, lon);
    }

    /**
     * Location.convert with FORMAT_SECONDS yields degrees:minutes:seconds, such as "55:45:0" for
     * 55.75. The first two colons become the degree and minute signs before the second sign is
     * appended. Positive values get N or E and negative ones get S or W, so 55.75 as a latitude
     * becomes 55°45'0" N; exactly 0 gets no letter.
     */
    private static String convertLocationToDegrees(double loc, boolean isLatitude) {
        String result = Location.convert(loc, Location.FORMAT_SECONDS).
        replaceFirst(":", SIGN_DEGREE).
        replaceFirst(":", SIGN_MINUTE);
        String end = SIGN_SECOND;

        if (loc > 0) {
            end = end.concat(isLatitude ? " N" : " E");
        } else if (loc < 0) {
            end = end.concat(isLatitude ? " S" : " W");
        }

        return result.concat(end);
    }

    /**
     * Same as the DeviceLocationPoint overload, for a Position; a null position also falls back to
     * DeviceLocationPoint.EMPTY.
     */
    public static String convertPositionToDegrees(Position position) {
        double latitude = position != null ? position.getLatitude()  : DeviceLocationPoint.EMPTY.getLatitude();
        double longitude = position != null ? position.getLongitude()  : DeviceLocationPoint.EMPTY.getLongitude();

        String lat = convertLocationToDegrees(latitude, true);
        String lon = convertLocationToDegrees(longitude, false);

        return String.format("%s | %s", lat, lon);
    }
}
