/*
 * Fills a Template's tree of flex objects with values and attributes from dynamic parameters, and
 * builds that template for an event. Each parameter id is a dot-separated path that applyParameter
 * walks through nested folders to one object, and getValueByType converts the string value to that
 * object's type. Every instance method reads or changes the template passed to the constructor.
 * updateEventWithTemplate sets the order: build the template with retries, clear every leaf, apply
 * server parameters, then local ones, and finally recompute the describer state.
 */
package com.lanberix.streamline.core.helper;

import android.text.TextUtils;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.util.DateUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public class TemplateHelper {

    /**
     * Static so the static getValueByType and buildTemplate can log through it as well as
     * instances.
     */
    protected static final Logger log = LoggerFactory.getLogger(TemplateHelper.class);
    /**
     * Root whose content list every instance method walks and changes in place.
     */
    protected Template template;

    public TemplateHelper(Template template) {
        this.template = template;
    }

    /**
     * Same as the three-argument form with skipIds 0, so lookup starts at the first path segment.
     */
    public void applyDynamicParameters(Iterable<FlexDynamic> parameters, boolean fromServer) {
        applyDynamicParameters(parameters, 0, fromServer);
    }

    /**
     * Parameters are applied in iteration order against the top-level content. An exception from
     * one parameter is logged and the rest still run, so a later parameter with the same path
     * overwrites an earlier one.
     */
    public void applyDynamicParameters(Iterable<FlexDynamic> parameters, int skipIds, boolean fromServer) {
        List<FlexBase> content = template.getContent();
        for (FlexDynamic parameter : parameters) {
            try {
                applyParameter(parameter, content, skipIds, fromServer);
            } catch (Exception e) {
                log.toError(e);
            }
        }
    }

    /**
     * Walks one path segment per level. Example: id "group.size" with skipIds 0 finds "group" in
     * content, then "size" in that folder's content, sets its value and returns. skipIds drops
     * leading segments but the search still starts at content, and it must be below the segment
     * count or path[currentIndex] throws on the first pass.
     */
    public void applyParameter(FlexDynamic parameter, List<FlexBase> content, int skipIds, boolean fromServer) {
        String[] path = parameter.getId().split("\\.");
        List<FlexBase> currentFlexList = content;
        FlexBase flexObject;
        int currentIndex = skipIds;

        do {
            try {
                flexObject = findFlexObjectByID(currentFlexList, path[currentIndex]);
            } catch (NoSuchElementException nsee) {
                // A missing segment is logged and skipped, and the next segment is looked up in
                // the same list; if the last segment is missing the loop ends and nothing is set.
                log.toError(String.format(
                        "Flex object for dynamic parameter not found: id - '%s'",
                        path[currentIndex]));
                currentIndex ++;
                continue;
            }

            // Only the last segment receives the value; every earlier match is cast to FlexFolder
            // below, so a non-folder in the middle of a path throws ClassCastException.
            if (currentIndex == path.length - 1) {
                boolean isFolder = flexObject.getType() == FlexType.SET;
                boolean hasAttrib = parameter.hasOrHadAnyAttribute();
                // A SET holds no value of its own, so a parameter naming a folder must carry
                // attributes; otherwise this throws and the caller logs it.
                if (isFolder && !hasAttrib) {
                    throw new IllegalArgumentException("Folder can`t has a value");
                }
                if (!isFolder) {
                    // An empty or unsupported string converts to null, which clears the stored
                    // value.
                    Object value = getValueByType(parameter.getValue(), (FlexValue) flexObject);
                    ((FlexValue) flexObject).setValue(value);
                    // Only server-sourced media with a non-null value is flagged as from the
                    // portal; local input and null values leave the flag unchanged.
                    if (fromServer && flexObject.getType() == FlexType.MEDIA) {
                        FlexMedia flexMedia = (FlexMedia) flexObject;
                        if (value != null) {
                            flexMedia.setFromPortal(true);
                        }
                    }
                }
                if (hasAttrib) {
                    // The parameter's attributes replace the object's attributes, on folders as
                    // well as leaves.
                    flexObject.setAttributes(parameter.getAttributes());
                    // Server attributes holding photo, video or audio media content are retyped to
                    // PORTAL after being set.
                    if (fromServer) {
                        makeAttributeTypePortal(flexObject, FlexAttributeType.PHOTO);
                        makeAttributeTypePortal(flexObject, FlexAttributeType.VIDEO);
                        makeAttributeTypePortal(flexObject, FlexAttributeType.AUDIO);
                    }
                }
                return;
            }
            currentFlexList = ((FlexFolder) flexObject).getContent();
            currentIndex ++;

        } while (path.length > currentIndex);
    }

    /**
     * Retypes attribute contents in place; attributes whose value is not MediaAttributeContent are
     * left alone.
     */
    protected void makeAttributeTypePortal(FlexBase flexObject, FlexAttributeType flexAttributeType) {
        for (FlexAttribute flexAttribute : flexObject.getAttributesByType(flexAttributeType)) {
            Object attributeValue = flexAttribute.getValue();
            if (attributeValue instanceof MediaAttributeContent) {
                MediaAttributeContent content = (MediaAttributeContent) attributeValue;
                content.type = MediaAttributeContent.MediaContentType.PORTAL;
            }
        }
    }

    /**
     * Returns a String for text-like types, a Date for DATE and TIME, a Boolean, an Integer, or a
     * BigDecimal or BigInteger for NUMERIC. Empty or unsupported input returns null, and so does
     * any type missing from the switch.
     */
    public static Object getValueByType(String value, FlexValue flexObject) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        if (!flexObject.isValueSupported(value)) {
            log.toError(String.format("Value %s is not supported for flex type %s", value, flexObject.getType()));
            return null;
        }

        Object result = null;
        switch (flexObject.getType()) {
            case TEXT:
            case MEDIA:
            case ENUM:
            case PRIORITY:
            case SUBSYSTEM:
                result = value;
                break;
            case DATE:
                try {
                    // On a parse failure the error is logged and the result stays null.
                    result = DateUtils.INSTANCE.tryParseDate(value);
                } catch (ParseException e) {
                    log.toError(e);
                }
                break;
            case TIME:
                try {
                    // Tries the short clock form first, e.g. "14:30"; only if that fails is the
                    // full date-time-with-zone pattern tried, and if both fail the result is null.
                    result = new SimpleDateFormat("HH:mm", Locale.UK).parse(value);
                } catch (ParseException e1) {
                    log.toError(e1);
                    try {
                        result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).parse(value);
                    } catch (ParseException e2) {
                        log.toError(e2);
                    }
                }
                break;
            case CHECK:
                // Boolean.valueOf gives true only for "true" in any letter case; every other
                // string gives false, not an error.
                result = Boolean.valueOf(value);
                break;
            case INVENTORY_ENUM:
                // A non-numeric string throws NumberFormatException, which reaches the caller.
                result = Integer.valueOf(value);
                break;
            case NUMERIC:
                // Float-point fields keep decimals exactly, e.g. "2.50" stays 2.50; integer fields
                // reject "2.5" with NumberFormatException.
                if (((FlexNumeric) flexObject).isFloatPoint) {
                    result = new BigDecimal(value);
                } else {
                    result = new BigInteger(value);
                }
                break;
        }

        return result;
    }

    public void clear() {
        clear(template.getContent());
    }

    /**
     * Recurses into SET folders; leaves lose their value and all attributes, while folders keep
     * their own attributes.
     */
    protected void clear(List<FlexBase> content) {
        for (FlexBase flexObject : content) {
            if (flexObject.getType() == FlexType.SET) {
                clear(((FlexFolder) flexObject).getContent());
            } else {
                ((FlexValue) flexObject).setValue(null);
                flexObject.removeAllAttributes();
            }
        }
    }

    /**
     * Linear search that returns the first object with an equal id; the exception tells
     * applyParameter the segment is absent.
     */
    private FlexBase findFlexObjectByID(List<FlexBase> content, String id) {
        for (FlexBase flexObject : content) {
            if (flexObject.getId().equals(id)) {
                return flexObject;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Uses the stored event by id; if that lookup throws, the linked core event is used, and if
     * the result is null the passed event itself gets the template. Errors from getLinkToCoreEvent
     * and buildTemplate propagate.
     */
    public static void updateEventWithTemplate(Event event,
                                               CompilationProvider compilationProvider,
                                               EventProvider eventProvider) throws StatusException {
        Event eventForOpen;
        try {
            eventForOpen = eventProvider.getEventBy(event.getID());
        } catch (Exception e) {
            eventForOpen = eventProvider.getLinkToCoreEvent(event.getID());
        }
        if (eventForOpen == null) {
            eventForOpen = event;
        }
        eventForOpen.setTemplate(buildTemplate(eventForOpen, compilationProvider));
        TemplateHelper helper = new TemplateHelper(eventForOpen.getTemplate());
        // Clearing first means no value from an earlier state survives for a path that no
        // parameter sets.
        helper.clear();
        // Server parameters first and local ones second, so a local entry wins on the same path.
        helper.applyDynamicParameters(eventForOpen.getDynamicParametersFromServer(), true);
        helper.applyDynamicParameters(eventForOpen.getDynamicParametersFromLocal(), false);
        eventForOpen.getTemplate().calculateDescriberState();
    }

    private static Template buildTemplate(Event event, CompilationProvider compilationProvider) throws StatusException {
        // Up to 4 attempts with a 3 second wait after each busy failure, about 12 seconds at most.
        // An interrupt restores the flag and stops retrying, and other exceptions propagate at once.
        for (int i = 0; i < 4; i ++) {
            try {
                return compilationProvider.build(event.getCompilationHead().getId());
            } catch (CompilationProviderImpl.CompilationBuildSyncException e) {
                log.toTrace("Too much sync compilation build called, wait 3 sec");
                try {
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Reached after the fourth busy failure or an interrupt, and the caller gets the same busy
        // exception type.
        throw new CompilationProviderImpl.CompilationBuildSyncException();
    }
}
