/*
 * Stand-in for the outside test-tools library's XML node (com.adventnet.testtools.common.util),
 * which no registry serves: an element built in code (name, node type, attributes in the order
 * set, child nodes) for XMLDataWriter to write.
 */
package com.adventnet.testtools.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLNode {

	String nodeName;

	int nodeType;

	final Map<String, String> attributes = new LinkedHashMap<String, String>();

	final List<XMLNode> childNodes = new ArrayList<XMLNode>();

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/** The DOM node type; only elements (1) are written. */
	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void addChildNode(XMLNode child) {
		childNodes.add(child);
	}
}
