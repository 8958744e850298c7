/*
 * Stand-in for the outside XML DOM reader library (com.adventnet.utilities.xml.dom), which no
 * registry serves: parses a document with the JDK's DOM parser and hands out its root element as
 * an XMLNode tree.
 */
package com.adventnet.utilities.xml.dom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLDataReader {

	private final XMLNode rootNode;

	/**
	 * Parses the whole stream (not validated). A stream that is not well-formed XML raises an
	 * IllegalArgumentException.
	 */
	public XMLDataReader(InputStream in) {
		if (in == null) {
			throw new IllegalArgumentException("XML input stream is null");
		}
		rootNode = parse(new InputSource(in), false);
	}

	/**
	 * Parses the file at path; with validate the document is checked against its DTD and any
	 * validity error fails the parse.
	 */
	public XMLDataReader(String path, boolean validate) {
		if (path == null) {
			throw new IllegalArgumentException("XML file path is null");
		}
		File file = new File(path);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			InputSource source = new InputSource(in);
			// the system id lets relative DTD references resolve against the file's folder
			source.setSystemId(file.getAbsoluteFile().toURI().toString());
			rootNode = parse(source, validate);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read XML file " + path + ": " + e.getMessage(), e);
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

	private static XMLNode parse(InputSource source, final boolean validate) {
		try {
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
				throw new IllegalArgumentException("XML document has no root element");
			}
			return new XMLNode(doc.getDocumentElement());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot parse XML: " + e.getMessage(), e);
		}
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception e) {
			// parser without this feature: keep its default
		}
	}
}
