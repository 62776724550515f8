package com.lanberix.streamline.utils.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern <code>Builder</code> used. Use <code>XPathRequest.Builder</code> class for creating appropriate XPath expression
 */
public class XPathRequest {
	/**
	 * Package-private and set only by Builder.build().
	 */
	String xPathExpression;

	XPathRequest() {
	}


	/**
	 * Use this method to get full xPath expression (it may be hard to read)
	 *
	 * @return xPath expression
	 */
	public String getXPathExpression() {
		return xPathExpression;
	}

	/**
	 * Use method {@link com.lanberix.streamline.utils.parser.XPathRequest.Builder#build()} to get full xPath expression
	 */
	public static class Builder {
		/**
		 * Holder for root element name
		 */
		private String elementName = "";
		private List<Attribute> attributes = new ArrayList<Attribute>();
		private List<Element> childElements = new ArrayList<Element>();

		/**
		 * Set root element name
		 * @param elementName root (parent) XML tag for data
		 * @return Returns instance of XPathRequest builder
		 */
		public Builder setElementName(String elementName) {
			this.elementName = elementName;
			return this;
		}

		/**
		 * Add XML attribute name.
		 *
		 * @param name attribute name to search in XML elements
		 * @return Returns instance of XPathRequest builder
		 */
		public Builder addAttribute(String name) {
			return addAttribute(name, "");
		}

		/**
		 * Add XML attribute name <b> and </b> value.
		 *
		 * @param name attribute name to search in XML elements
		 * @param value attribute value to search in XML elements
		 * @return Returns instance of XPathRequest builder
		 */
		public Builder addAttribute(String name, String value) {
			attributes.add(new Attribute(name, value));
			return this;
		}

		/**
		 * Add XML child element name.
		 *
		 * @param name child element name, which will parent element must contain
		 * @return Returns instance of XPathRequest builder
		 */
		public Builder addChildElement(String name) {
			return addChildElement(name, "");
		}

		/**
		 * Add XML child element name <b> and </b> value.
		 *
		 * @param name child element name, which will parent element must contain
		 * @param value value of child element
		 * @return Returns instance of XPathRequest builder
		 */
		public Builder addChildElement(String name, String value) {
			childElements.add(new Element(name, value));
			return this;
		}

		/**
		 * @throws NullPointerException in case wrong settings
		 * @return Returns <code>XpathRequest</code> instance
		 */
		public XPathRequest build() {
			// The root name is required, because every branch of the expression starts with it. A
			// null name fails here too.
			if (elementName.equals(""))
				throw new NullPointerException("You need specify at least element name");

			XPathRequest xPathRequest = new XPathRequest();
			StringBuilder expressionBuilder = new StringBuilder();

			// Order matters. The element step is written only when there are no child elements,
			// since each child branch writes its own element step.
			addElement(expressionBuilder);
			addChildElements(expressionBuilder);
			addAttributes(expressionBuilder);

			xPathRequest.xPathExpression = expressionBuilder.toString();
			return xPathRequest;
		}

		protected void addElement(StringBuilder expressionBuilder) {
			if (childElements.size() == 0) {
				expressionBuilder.append("//");
				expressionBuilder.append("*[local-name() = '" + elementName + "']");
			}
		}

		/**
		 * Each child element becomes its own branch joined by " | ", so the matches are a union
		 * (any child), not all children together.
		 */
		protected void addChildElements(StringBuilder expressionBuilder) {
			for (int i = 0; i < childElements.size(); i++) {
				if (i > 0)
					expressionBuilder.append(" | ");
				expressionBuilder.append(" //");
				expressionBuilder.append("*[local-name() = '" + elementName + "']");
				expressionBuilder.append(getChildElementString(childElements.get(i)));
			}
		}

		protected void addAttributes(StringBuilder expressionBuilder) {
			for (int i = 0; i < attributes.size(); i++) {
				if (i > 0) {
					expressionBuilder.append(" | //");
					expressionBuilder.append("*[local-name() = '" + elementName + "']");
				}
				expressionBuilder.append(getAttributesString(attributes.get(i)));
			}
		}

		private String getAttributesString(Attribute attribute) {
			String result = null;

			// An empty value tests only that the attribute is present.
			if (!attribute.getName().equals("") && !attribute.getValue().equals(""))
				result = String.format("[@%s='%s']", attribute.getName(), attribute.getValue());
			else if (!attribute.getName().equals(""))
				result = String.format("[@%s]", attribute.getName());

			return result;
		}

		private String getChildElementString(Element element) {
			String result = null;

			// An empty value tests only that the child exists; otherwise it compares the child's
			// string value.
			if (!element.getName().equals("") && !element.getValue().equals(""))
				result = String.format("[*[local-name() = '%s']='%s']", element.getName(), element.getValue());
			else if (!element.getName().equals(""))
				result = String.format("[*[local-name() = '%s']]", element.getName());

			return result;
		}

		private static class Element extends Node {
			public Element(String name, String value) {
				super(name, value);
			}
		}

		private static class Attribute extends Node {
			public Attribute(String name, String value) {
				super(name, value);
			}
		}

		private static class Node {
			String name = "";
			String value = "";

			public Node(String name, String value) {
				this.name = name;
				this.value = value;
			}

			public String getName() {
				return name;
			}

			public String getValue() {
				return value;
			}
		}

	}
}
