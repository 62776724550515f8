/*
 * Rebuilds the settings resource as a DOM tree and runs XPath queries on it to find the default
 * values of settings. Each public call first goes through loadSettings, which parses the compiled
 * resource again, then through getNodes, which evaluates a request built with
 * XPathRequest.Builder. toTypedValue then turns a matched item's default attribute into an
 * Integer, a Boolean or a String. SettingsParser reuses these protected steps to build whole
 * pages.
 */
package com.lanberix.streamline.utils.parser;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.domain.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

/**
 * Default values of the settings, from res/xml/settings.xml: each item's "default" attribute,
 * typed by the item's "type" (NUMERIC and PERCENT give Integer, CHECK gives Boolean, the rest
 * String).
 */
public class ConfigParser extends XPathParser {
    private static final Logger log = LoggerFactory.getLogger(ConfigParser.class);

    protected static final String ELEMENT_PAGE = "page";
    protected static final String ELEMENT_ITEM = "item";
    protected static final String ATTR_KEY = "key";
    protected static final String ATTR_TYPE = "type";
    protected static final String ATTR_DEFAULT = "default";

    /**
     * The default value of one setting, or null when the key is not in the file or the file
     * cannot be read.
     */
    public Object getConfig(Context context, String key) {
        try {
            // Matches item elements whose key attribute equals the given key. Only the first match
            // is used, so when a key appears twice, the earlier item's default wins.
            XPathRequest request = new XPathRequest.Builder()
                    .setElementName(ELEMENT_ITEM)
                    .addAttribute(ATTR_KEY, key)
                    .build();
            List<Node> items = getNodes(loadSettings(context), request);
            if (items.isEmpty()) {
                return null;
            }
            return toTypedValue((Element) items.get(0));
        } catch (IOException | XPathExpressionException e) {
            log.toError(e);
            return null;
        }
    }

    /**
     * Key to default value of every setting that has a default, in file order.
     */
    public Map<String, Object> getAllConfigs(Context context) throws IOException, XPathExpressionException {
        XPathRequest request = new XPathRequest.Builder()
                .setElementName(ELEMENT_ITEM)
                .addAttribute(ATTR_DEFAULT)
                .build();
        // A LinkedHashMap keeps file order. If two items share a key, the later value replaces the
        // earlier one, but the key keeps its first position. An item with no key attribute is
        // stored under the empty string.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Node node : getNodes(loadSettings(context), request)) {
            Element item = (Element) node;
            result.put(item.getAttribute(ATTR_KEY), toTypedValue(item));
        }
        return result;
    }

    protected Object toTypedValue(Element item) {
        // getAttribute gives "" for a missing attribute, so an item with no type takes the String
        // branch. For example, NUMERIC with " 30 " gives Integer 30 after trim, while CHECK with
        // "yes" gives false, because Boolean.valueOf is true only for "true" in any letter case.
        String value = item.getAttribute(ATTR_DEFAULT);
        String type = item.getAttribute(ATTR_TYPE);
        if ("NUMERIC".equals(type) || "PERCENT".equals(type)) {
            return Integer.valueOf(value.trim());
        } else if ("CHECK".equals(type)) {
            return Boolean.valueOf(value.trim());
        }
        return value;
    }

    protected List<Node> getNodes(Document document, XPathRequest xPathRequest) throws XPathExpressionException {
        List<Node> result = new ArrayList<>();
        NodeList nodes = (NodeList) xPath.compile(xPathRequest.getXPathExpression())
                .evaluate(document, XPathConstants.NODESET);
        addNodeElementsToList(nodes, result);
        return result;
    }

    /**
     * The settings file as a DOM document (aapt compiles res/xml, so it is read through the
     * resource parser and rebuilt element by element).
     */
    protected Document loadSettings(Context context) throws IOException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.settings);
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The top of this stack is the node that the next element or text is appended to,
            // starting with the document itself.
            Deque<Node> parents = new ArrayDeque<>();
            parents.push(document);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    Element element = document.createElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    parents.peek().appendChild(element);
                    parents.push(element);
                } else if (event == XmlPullParser.END_TAG) {
                    parents.pop();
                } else if (event == XmlPullParser.TEXT && parents.peek() != document) {
                    parents.peek().appendChild(document.createTextNode(parser.getText()));
                }
                event = parser.next();
            }
            return document;
        } catch (XmlPullParserException | ParserConfigurationException e) {
            // Parser and DOM setup errors are wrapped, so callers handle a single IOException.
            throw new IOException(e);
        } finally {
            parser.close();
        }
    }
}
