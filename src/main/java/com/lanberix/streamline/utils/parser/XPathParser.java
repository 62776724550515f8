/*
 * Evaluates the XPath expression carried by an XPathRequest against an XML byte stream read as
 * UTF-8 and returns the matching nodes as a list. Both getNodes and getChildren pass their
 * NodeList through addNodeElementsToList, which keeps only element nodes and drops text, comments
 * and other node types.
 */
package com.lanberix.streamline.utils.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathParser {
	protected XPath xPath;

	public XPathParser() {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		xPath = xPathFactory.newXPath();
	}

	public List<Node> getNodes(InputStream inputStream, XPathRequest xPathRequest) throws XPathExpressionException {
		List<Node> result = new ArrayList<Node>();

		InputSource inputSource = new InputSource(inputStream);
		inputSource.setEncoding("UTF-8");

		XPathExpression expression = xPath.compile(xPathRequest.getXPathExpression());
		// Requesting NODESET makes evaluate return a NodeList, which is why the result is cast;
		// the stream is parsed during this call.
		NodeList nodes = (NodeList) expression.evaluate(inputSource, XPathConstants.NODESET);

		addNodeElementsToList(nodes, result);

		return result;
	}

	protected List<Node> getChildren(Node parent) {
		List<Node> result = new ArrayList<Node>();
		NodeList children = parent.getChildNodes();
		addNodeElementsToList(children, result);
		return result;
	}

	protected void addNodeElementsToList(NodeList source, List<Node> destination) {
		for (int i = 0; i < source.getLength(); i++) {
			Node node = source.item(i);
			// A child list such as text "x" followed by element b yields only b.
			if (node.getNodeType() == Node.ELEMENT_NODE)
				destination.add(node);
		}
	}
}
