package com.calvodex.eum.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DataFormatConvertor implementation to parse text string and
 * convert it into EUM understand format (XML)
 */
public class TextToXMLParser implements DataFormatConvertor {

    /**
     * This is overwritten on each convertData call. It makes one instance unsafe for concurrent
     * conversions.
     */
    private Document doc = null;

    @Override
    public Properties convertData(Properties p) {
        try {
            // These results are discarded. The source and target formats do not affect parsing.
            p.getProperty("SourceFormat");
            p.getProperty("TargetFormat");
            String sourceData = p.getProperty("SourceData");
            String line = null;
            Element elt = null;
            int indexOfEqualSign = -1;
            String var = null, value = null;
            boolean insideTable = false, childResource = false;
            ArrayList columnNamesList = null;
            // A missing SourceData property makes this throw. The catch block then marks the
            // operation FAILED.
            StringReader sr = new StringReader(sourceData);
            BufferedReader br = new BufferedReader(sr);

            // create the XML doc where parsed data is put
            doc = getNewDocument();
            elt = doc.createElement("DC");

            // for tag names like TableName, TraceRoute, MailAccounts etc
            String tableNodeName = null;
            doc.appendChild(elt);

            while ((line = br.readLine()) != null) {
                // A "<--table NAME starts-->" marker opens a section. The line after it is
                // consumed at once as the pipe-separated header, so it never becomes a row.
                if (line.startsWith("<--table") && line.endsWith("starts-->")) {
                    insideTable = true;

                    tableNodeName = getXMLNodeNameFromTextString("table", line);
                    // Parse and get the header here
                    // tableNodeName is not needed for getting the header
                    columnNamesList = parseHeader(br);
                    continue;
                } else if (line.startsWith("<--table") && line.endsWith("ends-->")) {
                    insideTable = false;
                    continue;
                } else if (line.startsWith("<--childresource") && line.endsWith("starts-->")) {
                    tableNodeName = getXMLNodeNameFromTextString("childresource", line);
                    insideTable = true;
                    childResource = true;
                    // Parse and get the header here
                    columnNamesList = parseHeader(br);
                    continue;
                } else if (line.startsWith("<--childresource") && line.endsWith("ends-->")) {
                    insideTable = false;
                    childResource = false;
                    continue;
                }

                if (insideTable) {
                    // createElement throws if tableNodeName is not a valid XML name. The whole
                    // conversion then fails with the partial document.
                    Element row = doc.createElement(tableNodeName);
                    parseRowInTable(row, columnNamesList, line, childResource, p);
                    elt.appendChild(row);
                } else {
                    // do the parsing in the format var = value , eg: Time =
                    // 1215414487000 so that
                    // this can be added as an attribute
                    indexOfEqualSign = line.indexOf("=");
                    // Lines outside a table that have no "=" are skipped silently.
                    if (indexOfEqualSign == -1) continue;
                    var = line.substring(0, indexOfEqualSign).trim();
                    // Parentheses are removed so names like "Time(ms)" can be used as attribute
                    // names. A repeated name overwrites the earlier value on DC.
                    var = var.replaceAll("\\(", "");
                    var = var.replaceAll("\\)", "");

                    value = line.substring(indexOfEqualSign + 1);

                    elt.setAttribute(var, value);
                }

            }
            // now add ct attribute to all children of Document element
            // if the DC element has ct attribute

            if (doc.getDocumentElement().hasAttribute("ct")) {
                String collectionTime = doc.getDocumentElement().getAttribute("ct");
                NodeList nonChildList = doc.getDocumentElement().getChildNodes();
                int length = nonChildList.getLength();
                for (int i = 0; i < length; i++) {
                    if (nonChildList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element ele = (Element) nonChildList.item(i);
                        if (!ele.hasAttribute("childResource")) {
                            ele.setAttribute("ct", collectionTime);
                            ele.setAttribute("cid", Util.getChildId(ele.getNodeName(), ele, p));
                        }
                    }
                }
            }

            p.setProperty("OperationStatus", "SUCCESS");
        } catch (Exception e) {
            e.printStackTrace();
            p.setProperty("OperationStatus", "FAILED");
        }
        // This runs even after a failure, serializing whatever was built so far. If doc is null,
        // the transform error is caught and the string is empty.
        p.put("xmlResponse", getXMLResponseAsString(doc));

        printResultXML(doc);

        return p;
    }

    /**
     * Serializes with four-space indentation. Errors are printed and a possibly partial string is
     * returned.
     */
    private String getXMLResponseAsString(Document doc) {
        StringWriter sw = new StringWriter();
        try {
            // Use a Transformer for output
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Transforms an XML document into an indented string, which is discarded
     *
     * @param doc the document to transform
     */
    private void printResultXML(Document doc) {
        try {
            // Use a Transformer for output
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a Document where parsed results are put
     *
     * @return the DOMDocument
     */
    public Document getNewDocument() {
        // Returns null when parser configuration fails. convertData then throws and reports
        // FAILED.
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.newDocument();
            return doc;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This functions handles monitor names like M7:WEB PAGE THR and converts
     * them into M7:WEBPAGETHR
     *
     * @param tableOrChild table/childresource
     * @param startLine    The start of the table / child resource section in text
     * @return node name that can be used as XML tag name
     */
    public String getXMLNodeNameFromTextString(String tableOrChild, String startLine) {
        // The name starts after "<--" plus the keyword plus one space. For example "<--table
        // M7:WEB PAGE THR starts-->" gives "M7:WEBPAGETHR" once slashes and whitespace are
        // removed.
        String nodeName = startLine.substring(tableOrChild.length() + 3, startLine
                .lastIndexOf("starts-->"));
        // remove spaces before and after text
        nodeName = nodeName.trim();
        // replace spaces to zap in names like M7: dsfs fdsfs dffs
        nodeName = nodeName.replace('/', ' ');
        nodeName = nodeName.replaceAll("\\s", "");
        return nodeName;
    }

    /**
     * Parses the header line and converts the string to array of tokens based
     * on pipe(|) character
     *
     * @param br The bufferedreader on string
     * @return the arraylist of parsed tokens
     */
    public ArrayList parseHeader(BufferedReader br) {
        ArrayList list = new ArrayList();
        try {
            // If the stream ends right after a start marker, headerLine is null. The exception is
            // caught and an empty list is returned, so no columns are set on later rows.
            String headerLine = br.readLine();
            // split drops trailing empty strings, so a header ending in "|" yields fewer columns.
            String[] headers = headerLine.split("\\|");
            int length = headers.length;
            // replace spaces to zap in names like ip lan: dsfs fdsfs dffs
            for (int i = 0; i < length; i++) {
                headers[i] = headers[i].replace('/', ' ');
                headers[i] = headers[i].replaceAll("\\s", ""); // remove all spaces
                headers[i] = headers[i].replaceAll("@", ""); // remove @
                headers[i] = headers[i].replaceAll("-", ""); // remove -
                headers[i] = headers[i].replaceAll("/", ""); // remove /
                headers[i] = headers[i].replaceAll("\\\\", ""); // remove \

            }
            Collections.addAll(list, headers);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Each row in table is an XML node , and the attribute values of this node
     * are the column values of each row
     *
     * @param rowElt        The Element corresponding to each row
     * @param colList       The List of attribute names for each row
     * @param row           The string containing row values in the table
     * @param childResource whether the row belongs to a child resource section
     * @param p             properties Object.
     */
    public void parseRowInTable(Element rowElt, ArrayList colList, String row, boolean childResource, Properties p) {
        try {
            //split by |
            String[] colValues = row.split("\\|");
            // The header drives the loop. A row with fewer cells than the header throws
            // ArrayIndexOutOfBounds, which is caught, so that row keeps only the attributes set
            // before it.
            int length = colList.size();
            for (int i = 0; i < length; i++) {
                // Empty header names mark columns that are skipped, for example between "||".
                if (colList.get(i).toString().length() == 0) continue;
                rowElt.setAttribute(colList.get(i).toString(), colValues[i].trim());
                if (childResource) {
                    rowElt.setAttribute("childResource", "true");
                    // The mid is recomputed after every column, so its final value is based on all
                    // the attributes set by then.
                    rowElt.setAttribute("mid", Util.getChildId(rowElt.getNodeName(), rowElt, p));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        TextToXMLParser ttxp = new TextToXMLParser();
        try {

            File f = new File("f:\\esx.txt");
            FileReader fr = new FileReader(f);
            int fileLength = Long.valueOf(f.length()).intValue();

            BufferedReader br = new BufferedReader(fr, fileLength);

            char[] fileCharContent = new char[fileLength];

            br.read(fileCharContent, 0, fileLength);

            String fileContent = new String(fileCharContent);
            Properties p = new Properties();
            p.setProperty("SourceFormat", "text");
            p.setProperty("TargetFormat", "XML");
            p.setProperty("SourceData", fileContent);
            p = ttxp.convertData(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
