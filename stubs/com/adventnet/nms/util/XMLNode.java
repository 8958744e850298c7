/*
 * Stand-in for the outside NMS utility library's XML node (com.adventnet.nms.util), which no
 * registry serves: one element of a parsed file, with its attributes, child elements and own
 * text, kept so that XMLDataWriter can write the tree back.
 */
package com.adventnet.nms.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLNode {

	final String nodeName;

	/** Attribute names read from the file, in the order the parser reported them; a rewrite keeps it. */
	final List<String> attributeOrder = new ArrayList<String>();

	private Hashtable attributes = new Hashtable();

	private final Vector<XMLNode> childNodes = new Vector<XMLNode>();

	final String nodeValue;

	String docTypePublicId;

	String docTypeSystemId;

	XMLNode(Element element) {
		nodeName = element.getTagName();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			attributes.put(attr.getNodeName(), attr.getNodeValue());
			attributeOrder.add(attr.getNodeName());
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

	/** The element's own attribute table (name to value); changes made to it stay with the node. */
	public Hashtable getAttributeList() {
		return attributes;
	}

	/** Replaces the element's attributes; values are written with String.valueOf. */
	public void setAttributeList(Hashtable attributeList) {
		attributes = attributeList == null ? new Hashtable() : attributeList;
	}

	/** The child elements in document order. */
	public Vector<XMLNode> getChildNodes() {
		return childNodes;
	}
}
