/*
 * Builds the Settings screen's page list and SettingsItem objects from the same resource that
 * ConfigParser loads. Every public call parses the resource again through loadSettings and selects
 * page elements with getNodes. A page's items are the item-named nodes among getChildren of that
 * page, and toSettingsItem maps their attributes and their pattern and variant children onto a
 * SettingsItem. The injected context must be set before any call, since loadSettings reads
 * resources through it.
 */
package com.lanberix.streamline.utils.parser;

import android.content.Context;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.core.entity.SettingsItem;
import com.lanberix.streamline.ui.dialog.MultiVariantDialogFragment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * Settings pages and their items, from res/xml/settings.xml (see ConfigParser). Titles and values
 * are left for the Settings screen to fill in.
 */
public class SettingsParser extends ConfigParser {
    private static final String ELEMENT_PATTERN = "pattern";
    private static final String ELEMENT_VARIANT = "variant";

    @Dependency
    protected Context context;

    /**
     * Page keys in file order. Without includeInvisible, pages whose items are all invisible are
     * left out.
     */
    public List<String> getSettingsPages(boolean includeInvisible) throws IOException, XPathExpressionException {
        XPathRequest request = new XPathRequest.Builder()
                .setElementName(ELEMENT_PAGE)
                .addAttribute(ATTR_KEY)
                .build();
        List<String> result = new ArrayList<>();
        for (Node page : getNodes(loadSettings(context), request)) {
            // A page with no item at all has no visible item, so it appears only when
            // includeInvisible is true.
            if (includeInvisible || hasVisibleItem(page)) {
                result.add(((Element) page).getAttribute(ATTR_KEY));
            }
        }
        return result;
    }

    /**
     * The items of one page in file order; an unknown page gives an empty list.
     */
    public List<SettingsItem> getSettingsItems(String pageKey) throws IOException, XPathExpressionException {
        Document document = loadSettings(context);
        XPathRequest request = new XPathRequest.Builder()
                .setElementName(ELEMENT_PAGE)
                .addAttribute(ATTR_KEY, pageKey)
                .build();
        List<SettingsItem> result = new ArrayList<>();
        // If several pages share the key, each one adds its items, in file order.
        for (Node page : getNodes(document, request)) {
            for (Node node : getChildren(page)) {
                if (ELEMENT_ITEM.equals(node.getNodeName())) {
                    result.add(toSettingsItem((Element) node));
                }
            }
        }
        return result;
    }

    private boolean hasVisibleItem(Node page) {
        for (Node node : getChildren(page)) {
            if (ELEMENT_ITEM.equals(node.getNodeName()) && isVisible((Element) node)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isVisible(Element item) {
        // Only the exact text "false" hides an item. A missing attribute reads as "" and so counts
        // as visible.
        return !"false".equals(item.getAttribute("visible"));
    }

    private SettingsItem toSettingsItem(Element element) {
        // valueOf throws IllegalArgumentException when the type attribute is missing or names no
        // SettingsItem.Type constant.
        SettingsItem.Type type = SettingsItem.Type.valueOf(element.getAttribute(ATTR_TYPE));
        SettingsItem item = new SettingsItem(element.getAttribute(ATTR_KEY), type,
                "true".equals(element.getAttribute("needReload")), isVisible(element));
        item.setChangeRuntime("true".equals(element.getAttribute("changeRuntime")));
        item.setAllowEmpty("true".equals(element.getAttribute("allowEmpty")));
        item.setNeedRebuild("true".equals(element.getAttribute("needRebuild")));
        String dependentFrom = element.getAttribute("dependentFrom");
        if (!dependentFrom.isEmpty()) {
            item.setDependentFrom(dependentFrom);
        }

        if (type == SettingsItem.Type.NUMERIC || type == SettingsItem.Type.PERCENT) {
            String min = element.getAttribute("min");
            String max = element.getAttribute("max");
            // Numeric validation is attached only when min or max is given. A bound that is not
            // set stays unset, and a bound that is not an integer makes Integer.valueOf throw.
            if (!min.isEmpty() || !max.isEmpty()) {
                SettingsItem.NumericValidation validation = new SettingsItem.NumericValidation();
                if (!min.isEmpty()) validation.setMin(Integer.valueOf(min.trim()));
                if (!max.isEmpty()) validation.setMax(Integer.valueOf(max.trim()));
                item.setValidation(validation);
            }
        }

        List<MultiVariantDialogFragment.VariantItem> variants = null;
        // A TEXT item always gets a TextValidation, even with no pattern children. Other types get
        // one only when a pattern child appears, and in that case setValidation is called again
        // after any numeric validation set above.
        SettingsItem.TextValidation textValidation = type == SettingsItem.Type.TEXT ? new SettingsItem.TextValidation() : null;
        for (Node child : getChildren(element)) {
            if (ELEMENT_PATTERN.equals(child.getNodeName())) {
                if (textValidation == null) textValidation = new SettingsItem.TextValidation();
                textValidation.addPattern(child.getTextContent().trim());
            } else if (ELEMENT_VARIANT.equals(child.getNodeName())) {
                if (variants == null) variants = new ArrayList<>();
                MultiVariantDialogFragment.VariantItem variant = new MultiVariantDialogFragment.VariantItem();
                String value = ((Element) child).getAttribute("value");
                variant.setValue(value);
                variant.setDisplayedName(value);
                variants.add(variant);
            }
        }
        if (textValidation != null) item.setValidation(textValidation);
        if (variants != null) item.setMultiVariants(variants);
        return item;
    }
}
