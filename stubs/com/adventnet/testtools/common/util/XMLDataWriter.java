/*
 * Stand-in for the outside test-tools library's XML writer (com.adventnet.testtools.common.util),
 * which no registry serves: writes an XMLNode tree as an indented UTF-8 XML file through the JDK's
 * DOM and transformer, replacing the file. Failures raise an IllegalStateException.
 */
package com.adventnet.testtools.common.util;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLDataWriter {

	public XMLDataWriter(String fileName, XMLNode root) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc, root));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write XML file " + fileName + ": " + e, e);
		}
	}

	private static Element toElement(Document doc, XMLNode node) {
		Element e = doc.createElement(node.nodeName);
		for (Map.Entry<String, String> a : node.attributes.entrySet()) {
			e.setAttribute(a.getKey(), a.getValue() == null ? "" : a.getValue());
		}
		for (XMLNode child : node.childNodes) {
			if (child.nodeType == Node.ELEMENT_NODE) {
				e.appendChild(toElement(doc, child));
			}
		}
		return e;
	}
}
