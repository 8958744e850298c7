/*
 * Stand-in for the outside NMS utility library's XML writer (com.adventnet.nms.util), which no
 * registry serves: writes an XMLNode tree (as read by XMLDataReader and changed by the caller)
 * to a UTF-8 XML file.
 */
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class XMLDataWriter {

	private static final String INDENT = "\t";

	/**
	 * Writes root and everything below it to path, replacing the file. The tree is written to a
	 * temporary file first and moved over path, so a failed write leaves the old file in place.
	 * Failures raise an UncheckedIOException.
	 */
	public XMLDataWriter(String path, XMLNode root) {
		if (path == null || root == null) {
			throw new IllegalArgumentException("XMLDataWriter needs a path and a root node");
		}
		File target = new File(path).getAbsoluteFile();
		File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			if (root.docTypeSystemId != null) {
				out.write("<!DOCTYPE " + root.nodeName);
				if (root.docTypePublicId != null) {
					out.write(" PUBLIC \"" + root.docTypePublicId + "\" \"" + root.docTypeSystemId + "\"");
				} else {
					out.write(" SYSTEM \"" + root.docTypeSystemId + "\"");
				}
				out.write(">\n");
			}
			writeNode(out, root, "");
			out.close();
			out = null;
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write XML file " + path, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the write already failed
				}
			}
			if (tmp.exists()) {
				tmp.delete();
			}
		}
	}

	private static void writeNode(Writer out, XMLNode node, String indent) throws IOException {
		out.write(indent);
		out.write("<");
		out.write(node.nodeName);
		Hashtable attrs = node.getAttributeList();
		for (String name : attributeNames(node, attrs)) {
			out.write(" ");
			out.write(name);
			out.write("=\"");
			out.write(escape(String.valueOf(attrs.get(name)), true));
			out.write("\"");
		}
		List<XMLNode> children = node.getChildNodes();
		String text = node.nodeValue == null ? "" : node.nodeValue;
		if (children.isEmpty() && text.length() == 0) {
			out.write("/>\n");
			return;
		}
		out.write(">");
		out.write(escape(text, false));
		if (!children.isEmpty()) {
			out.write("\n");
			for (XMLNode child : children) {
				writeNode(out, child, indent + INDENT);
			}
			out.write(indent);
		}
		out.write("</");
		out.write(node.nodeName);
		out.write(">\n");
	}

	/** Names read from the file first, in their read order, then added names sorted. */
	private static List<String> attributeNames(XMLNode node, Hashtable attrs) {
		List<String> names = new ArrayList<String>();
		for (String name : node.attributeOrder) {
			if (attrs.containsKey(name)) {
				names.add(name);
			}
		}
		List<String> added = new ArrayList<String>();
		for (Iterator it = attrs.keySet().iterator(); it.hasNext();) {
			String name = String.valueOf(it.next());
			if (!names.contains(name)) {
				added.add(name);
			}
		}
		Collections.sort(added);
		names.addAll(added);
		return names;
	}

	private static String escape(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append(attribute ? "&quot;" : "\"");
				break;
			case '\n':
				sb.append(attribute ? "&#10;" : "\n");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
				sb.append(attribute ? "&#9;" : "\t");
				break;
			default:
				// characters XML 1.0 cannot carry are dropped
				if (c >= 0x20 || c == '\n' || c == '\t') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
