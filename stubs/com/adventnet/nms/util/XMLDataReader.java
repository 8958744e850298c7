/*
 * Stand-in for the outside NMS utility library's XML reader (com.adventnet.nms.util), which no
 * registry serves: parses an XML file with the JDK's DOM parser into an XMLNode tree that
 * XMLDataWriter can write back.
 */
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLDataReader {

	private final XMLNode rootNode;

	/**
	 * Parses the file at path; with validate the document is checked against its DTD and any
	 * validity error fails the parse. Unreadable or malformed files raise an
	 * IllegalArgumentException.
	 */
	public XMLDataReader(String path, final boolean validate) {
		if (path == null) {
			throw new IllegalArgumentException("XML file path is null");
		}
		File file = new File(path);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			InputSource source = new InputSource(in);
			source.setSystemId(file.getAbsoluteFile().toURI().toString());

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(validate);
			factory.setIgnoringComments(true);
			factory.setCoalescing(true);
			factory.setExpandEntityReferences(true);
			if (!validate) {
				setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
				setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) throws SAXException {
					if (validate) {
						throw e;
					}
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			Document doc = builder.parse(source);
			if (doc.getDocumentElement() == null) {
				throw new IllegalArgumentException("XML file " + path + " has no root element");
			}
			rootNode = new XMLNode(doc.getDocumentElement());
			DocumentType docType = doc.getDoctype();
			if (docType != null) {
				// kept so that XMLDataWriter writes the same DOCTYPE back
				rootNode.docTypePublicId = docType.getPublicId();
				rootNode.docTypeSystemId = docType.getSystemId();
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot parse XML file " + path + ": " + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do with the stream
				}
			}
		}
	}

	public XMLNode getRootNode() {
		return rootNode;
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception e) {
			// parser without this feature: keep its default
		}
	}
}
