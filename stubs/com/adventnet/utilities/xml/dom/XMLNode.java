/*
 * Stand-in for the outside XML DOM reader library (com.adventnet.utilities.xml.dom), which no
 * registry serves: one element of a parsed document, with its attributes, its child elements
 * and its own text.
 */
package com.adventnet.utilities.xml.dom;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLNode {

	private final String nodeName;

	private final Hashtable attributes = new Hashtable();

	private final Vector<XMLNode> childNodes = new Vector<XMLNode>();

	private final String nodeValue;

	XMLNode(Element element) {
		nodeName = element.getTagName();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			attributes.put(attr.getNodeName(), attr.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			short type = child.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				childNodes.add(new XMLNode((Element) child));
			} else if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		// whitespace that only lays out child elements is not a value
		nodeValue = text.toString().trim().length() == 0 ? "" : text.toString();
	}

	/** The attribute's text, or null when the element has no such attribute. */
	public Object getAttribute(String name) {
		if (name == null) {
			return null;
		}
		return attributes.get(name);
	}

	/** The element's own attribute table (name to text); changes made to it stay with the node. */
	public Hashtable getAttributeList() {
		return attributes;
	}

	/** The child elements in document order. */
	public Vector<XMLNode> getChildNodes() {
		return childNodes;
	}

	public int getChildCount() {
		return childNodes.size();
	}

	/** The first child element with the given name, or null. */
	public XMLNode getChildNode(String name) {
		for (int i = 0; i < childNodes.size(); i++) {
			XMLNode child = childNodes.get(i);
			if (child.nodeName.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public String getNodeName() {
		return nodeName;
	}

	/** The element's own text (text and CDATA directly inside it), "" when it has none. */
	public String getNodeValue() {
		return nodeValue;
	}
}
