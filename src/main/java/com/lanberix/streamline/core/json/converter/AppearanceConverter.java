/*
 * Builds an Appearance by hand from a JSON object, copying only the keys that are present, so
 * absent keys keep the Appearance defaults. Most fields accept a snake_case key and a camelCase
 * alias; the snake_case key is checked first and wins when both appear. Nested objects and rule
 * arrays go through the Gson context, which applies whatever adapters are registered for those
 * types, and script_result is unpacked into data and resources.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapIcon;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceData;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceDuration;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceResource;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceResources;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceTextRule;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceType;
import com.lanberix.streamline.co_core.field.CFBase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public class AppearanceConverter implements JsonDeserializer<Appearance> {

    @Override
    public Appearance deserialize(JsonElement json,
                                  Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException {
        Appearance appearance = new Appearance();
        // Throws if the element is not a JSON object.
        JsonObject obj = json.getAsJsonObject();

        if (obj.has("id")) {
            // getAsInt and the other getAs calls here have no isJsonNull check, so a JSON null
            // value under these keys throws.
            appearance.setId(obj.get("id").getAsInt());
        }
        if (obj.has("type")) {
            // Matched case-insensitively, so "MAP" and "map" both give MAP; any other text gives
            // UNKNOWN, while a missing key leaves type unset.
            String typeString = obj.get("type").getAsString();
            if (typeString.equalsIgnoreCase("map")) {
                appearance.type = AppearanceType.MAP;
            }
            else if (typeString.equalsIgnoreCase("calendar")) {
                appearance.type = AppearanceType.CALENDAR;
            }
            else if (typeString.equalsIgnoreCase("calendar_co2")) {
                appearance.type = AppearanceType.CALENDAR_CO2;
            }
            else if (typeString.equalsIgnoreCase("grid")) {
                appearance.type = AppearanceType.GRID;
            }
            else {
                appearance.type = AppearanceType.UNKNOWN;
            }
        }
        if (obj.has("name")) {
            appearance.name = obj.get("name").getAsString();
        }
        if (obj.has("color")) {
            appearance.color = obj.get("color").getAsString();
        }
        if (obj.has("pin_icon")) {
            // The camelCase key is read only when the snake_case key is absent; the same rule
            // holds for each aliased field below.
            appearance.pinIcon = context.deserialize(obj.get("pin_icon"), CustomObjectMapIcon.class);
        } else if (obj.has("pinIcon")) {
            appearance.pinIcon = context.deserialize(obj.get("pinIcon"), CustomObjectMapIcon.class);
        }
        if (obj.has("show_sites")) {
            appearance.showSites = obj.get("show_sites").getAsBoolean();
        } else if (obj.has("showSites")) {
            appearance.showSites = obj.get("showSites").getAsBoolean();
        }
        if (obj.has("show_users")) {
            appearance.showUsers = obj.get("show_users").getAsBoolean();
        } else if (obj.has("showUsers")) {
            appearance.showUsers = obj.get("showUsers").getAsBoolean();
        }
        if (obj.has("rules")) {
            // Rules have no camelCase alias. The array is copied into an ArrayList so that
            // elements can later be added or removed, which the fixed-size Arrays.asList view does
            // not allow.
            AppearanceRule[] array = context.deserialize(obj.get("rules"), AppearanceRule[].class);
            appearance.rules = new ArrayList<>(Arrays.asList(array));
        }
        if (obj.has("start_at_field")) {
            appearance.startAtField = context.deserialize(obj.get("start_at_field"), CFBase.class);
        } else if (obj.has("startAtField")) {
            appearance.startAtField = context.deserialize(obj.get("startAtField"), CFBase.class);
        }
        if (obj.has("end_at_field")) {
            appearance.endAtField = context.deserialize(obj.get("end_at_field"), CFBase.class);
        } else if (obj.has("endAtField")) {
            appearance.endAtField = context.deserialize(obj.get("endAtField"), CFBase.class);
        }
        if (obj.has("access_fields")) {
            // Kept as the plain string from the JSON, not split or parsed.
            appearance.accessFields = obj.get("access_fields").getAsString();
        } else if (obj.has("accessFields")) {
            appearance.accessFields = obj.get("accessFields").getAsString();
        }
        if (obj.has("am_pm_grouping")) {
            appearance.amPmGrouping = obj.get("am_pm_grouping").getAsBoolean();
        } else if (obj.has("amPmGrouping")) {
            appearance.amPmGrouping = obj.get("amPmGrouping").getAsBoolean();
        }
        if (obj.has("summary_load")) {
            appearance.summaryLoad = obj.get("summary_load").getAsBoolean();
        } else if (obj.has("summaryLoad")) {
            appearance.summaryLoad = obj.get("summaryLoad").getAsBoolean();
        }

        if (obj.has("show_capacity")) {
            appearance.showCapacity = obj.get("show_capacity").getAsBoolean();
        } else if (obj.has("showCapacity")) {
            appearance.showCapacity = obj.get("showCapacity").getAsBoolean();
        }

        if (obj.has("resource")) {
            // The alias here is appearanceResource, not a camelCase form of the snake_case key.
            appearance.appearanceResource = context.deserialize(obj.get("resource"), AppearanceResource.class);
        } else if (obj.has("appearanceResource")) {
            appearance.appearanceResource = context.deserialize(obj.get("appearanceResource"), AppearanceResource.class);
        }

        if (obj.has("duration")) {
            // Duration has a single key and no alias.
            appearance.duration = context.deserialize(obj.get("duration"), AppearanceDuration.class);
        }

        if (obj.has("script")) {
            JsonElement scriptElement = obj.get("script");
            // A JSON null script leaves the field unset instead of throwing.
            if (!scriptElement.isJsonNull())
                appearance.script = scriptElement.getAsString();
        }
        if (obj.has("text_rules")) {
            AppearanceTextRule[] array = context.deserialize(obj.get("text_rules"), AppearanceTextRule[].class);
            appearance.textRules = new ArrayList<>(Arrays.asList(array));
        } else if (obj.has("textRules")) {
            AppearanceTextRule[] array = context.deserialize(obj.get("textRules"), AppearanceTextRule[].class);
            appearance.textRules = new ArrayList<>(Arrays.asList(array));
        }
        if (obj.has("mark_rules")) {
            AppearanceRule[] array = context.deserialize(obj.get("mark_rules"), AppearanceRule[].class);
            appearance.markRules = new ArrayList<>(Arrays.asList(array));
        } else if (obj.has("markRules")) {
            AppearanceRule[] array = context.deserialize(obj.get("markRules"), AppearanceRule[].class);
            appearance.markRules = new ArrayList<>(Arrays.asList(array));
        }
        if (obj.has("background_color_rules")) {
            AppearanceRule[] array = context.deserialize(obj.get("background_color_rules"), AppearanceRule[].class);
            appearance.backgroundColorRules = new ArrayList<>(Arrays.asList(array));
        } else if (obj.has("backgroundColorRules")) {
            AppearanceRule[] array = context.deserialize(obj.get("backgroundColorRules"), AppearanceRule[].class);
            appearance.backgroundColorRules = new ArrayList<>(Arrays.asList(array));
        }
        // A JSON null color is skipped the same way; a null snake_case value still hides the
        // camelCase alias, so the field stays unset.
        if (obj.has("default_mark_color")) {
            JsonElement element;
            element = obj.get("default_mark_color");
            if (!element.isJsonNull()) {
                appearance.defaultMarkColor = element.getAsString();
            }
        } else if (obj.has("defaultMarkColor")) {
            JsonElement element;
            element = obj.get("defaultMarkColor");
            if (!element.isJsonNull()) {
                appearance.defaultMarkColor = element.getAsString();
            }
        }
        if (obj.has("default_background_color")) {
            JsonElement element = obj.get("default_background_color");
            if (!element.isJsonNull()) {
                appearance.defaultBackgroundColor = element.getAsString();
            }
        } else if (obj.has("defaultBackgroundColor")) {
            JsonElement element = obj.get("defaultBackgroundColor");
            if (!element.isJsonNull()) {
                appearance.defaultBackgroundColor = element.getAsString();
            }
        }

        if (obj.has("options")) {
            // Stored as raw JSON text, e.g. an object {"zoom":3} becomes the string {"zoom":3}.
            appearance.options = obj.get("options").toString();
        }

        if (obj.has("script_result")) {
            JsonElement scriptResultElement = obj.get("script_result");

            // Only a JSON object is unpacked; a primitive or array script_result is ignored.
            if (scriptResultElement != null && !scriptResultElement.isJsonNull()) {
                if (scriptResultElement.isJsonObject()) {
                    try {
                        // data is assigned before resources, so if resources fails, data stays
                        // set. Any exception here is printed and swallowed, so a bad script_result
                        // does not fail the whole Appearance.
                        appearance.data = new ArrayList<>(Arrays.asList((AppearanceData[]) context.deserialize(scriptResultElement.getAsJsonObject().get("data"), AppearanceData[].class)));
                        appearance.resources = context.deserialize(scriptResultElement.getAsJsonObject().get("resources"), AppearanceResources.class);
                    }
                    catch (Exception e) {
                        System.out.print(e.getLocalizedMessage());
                    }
                }
            }
        }

        return appearance;
    }
}
