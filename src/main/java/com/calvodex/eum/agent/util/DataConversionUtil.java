package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Serialises DOM documents: to a string without the XML declaration (so it can be placed inside a
 * larger report), or to a UTF-8 file with the declaration. Errors are logged, not thrown.
 */
public class DataConversionUtil {

	private static final String module = "AGENT";

	private static Transformer newTransformer(boolean declaration) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// The string form leaves out the declaration so that it can be embedded in another XML
		// text.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
		return transformer;
	}

	/** The document as XML text without declaration; "" if it cannot be serialised. */
	public static String xmlToString(Document doc) {
		if (doc == null) {
			return "";
		}
		try {
			StringWriter writer = new StringWriter();
			// A new Transformer is made for each call, because a Transformer must not be shared
			// between threads.
			newTransformer(false).transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			EUMLog.log(module, "[ DataConversionUtil ] Unable to convert the document to text : " + e);
			return "";
		}
	}

	/** Writes the document to fileName (replacing it) as UTF-8 XML. */
	public static void xmlToFile(Document doc, String fileName) {
		if (doc == null || fileName == null) {
			return;
		}
		OutputStream out = null;
		try {
			File f = new File(fileName);
			if (f.getParentFile() != null) {
				// If mkdirs fails, the FileOutputStream below throws and the failure is logged.
				f.getParentFile().mkdirs();
			}
			// An existing file is truncated here, so a transform that fails later leaves it partly
			// written.
			out = new FileOutputStream(f);
			newTransformer(true).transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			EUMLog.log(module, "[ DataConversionUtil ] Unable to write the document to " + fileName + " : " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
