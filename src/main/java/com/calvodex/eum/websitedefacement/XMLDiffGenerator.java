/*
 * Compares a control DOM with a test DOM using XMLUnit and records the changes that matter here:
 * tracked elements whose href or src points to an absolute URL outside the configured domains,
 * script elements with changed or added inline content, and changed or added non-blank text. The
 * constructor computes the difference list once; findModifiedElements and findModifiedTextContent
 * each walk it and append Properties records to the two lists the getters return. Both walkers
 * share testXPathList and controlXPathList: any later difference whose XPath starts with a
 * recorded path is skipped. Running findModifiedElements first therefore stops text inside an
 * already reported element from being reported again. setDomainList must be called before either
 * walker, because isNewDomain reads the list when it runs.
 */
package com.calvodex.eum.websitedefacement;

import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.ElementNameAndAttributeQualifier;
import org.custommonkey.xmlunit.NodeDetail;
import org.custommonkey.xmlunit.XMLUnit;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDiffGenerator {


    private static Logger logger = Logger.getLogger("URL");
    private Document controlXMLDoc = null;
    private Document testXMLDoc = null;
    private List<Difference> xmlDifferences = null;
    /**
     * Tag names that findModifiedElements reports when an element of that name is added or renamed
     * in the test document.
     */
    private ArrayList<String> elementList = new ArrayList<>(Arrays.asList("a","link","img","script","iframe"));
    /**
     * Attribute names whose added or changed values are checked against the domain list.
     */
    private ArrayList<String> attributeList = new ArrayList<>(Arrays.asList("href","src"));
    /**
     * Empty until setDomainList is called, and with no entries every absolute or protocol-relative
     * URL counts as a new domain.
     */
    private String[] domainList = new String[0];
    /**
     * XPath prefixes already reported, one list per document, used by isAlreadyAdded and
     * isAlreadyAddedControlXML to skip differences inside an already reported node.
     */
    private ArrayList<String> controlXPathList = new ArrayList<>();
    private ArrayList<String> testXPathList = new ArrayList<>();
    /**
     * Each record holds controlNode, testNode and type, and element records also hold nodeName.
     * Type 0 has controlNode "-", or unchanged script markup, and type 1 carries the changed
     * control counterpart. The type is stored as an Integer, so Properties.getProperty returns
     * null for it and readers must use get.
     */
    private ArrayList<Properties> modifiedElementDetails=new ArrayList<>();
    private ArrayList<Properties> modifiedTextDetails=new ArrayList<>();


    /**
     * Constructor
     * @param controlXMLDoc
     * @param testXMLDoc
     */

    public XMLDiffGenerator(Document controlXMLDoc,Document testXMLDoc)
    {
        this.controlXMLDoc = controlXMLDoc;
        this.testXMLDoc = testXMLDoc;
        // Differences are computed eagerly, so both documents must be fully built before
        // construction, and the result is null if XMLUnit throws.
        this.xmlDifferences = getAllDifferences();
    }

    /**
     * Getting all differences between 2 documents
     * @return xmlDifferences
     */

    private List<Difference> getAllDifferences(){
        List<Difference> xmlDifferences = null;
        try {
            // This is a static XMLUnit setting, so it also changes whitespace handling for any
            // other XMLUnit comparison in the same JVM.
            XMLUnit.setNormalizeWhitespace(true);
            Diff diffObj = new Diff(controlXMLDoc, testXMLDoc);
            DetailedDiff detailedDiffObj = new DetailedDiff(diffObj);
            // Control and test elements are paired by tag name plus attribute values, so an
            // element whose URL attribute changed may be reported as an unmatched node rather than
            // as a value difference.
            detailedDiffObj.overrideElementQualifier(new ElementNameAndAttributeQualifier());
            xmlDifferences = detailedDiffObj.getAllDifferences();
        } catch (Exception ex) {
            // On failure the list stays null. findModifiedTextContent checks for that, and
            // findModifiedElements does not.
            logger.log(Level.INFO, "Exception while generating differences " + Util.getStackTrace(ex));
        }
        return xmlDifferences;
    }

    /**
     * Setting Domain list
     */

    public void setDomainList(String[] domainList){
        this.domainList = domainList;
    }

    /**
     * Finding Modified Elements.
     */

    public void findModifiedElements() {
        for(int i=0; i<xmlDifferences.size(); i++){
            Difference curDiff =  xmlDifferences.get(i);
            int difference_ID = curDiff.getId();
            NodeDetail controlNode = curDiff.getControlNodeDetail();
            NodeDetail testNode = curDiff.getTestNodeDetail();
            String testNodeValue = testNode.getValue();
            String controlNodeXPath = controlNode.getXpathLocation();
            String testNodeXPath = testNode.getXpathLocation();
            String controlElement = "";
            String testElement = "";
            Properties element = new Properties();
            // Each case reads the difference id and decides from it how to interpret the two
            // NodeDetail values and XPaths.
            switch (difference_ID) {
                case 2:
                    controlElement = controlNode.getNode().getNodeName().trim();
                    testElement = testNode.getNode().getNodeName().trim();
                    // Here the test value is an attribute name, and the difference is kept only
                    // when both sides are the same element and the attribute is href or src. The
                    // owning element must also link to a new domain or be a script with inline
                    // content.
                    if (!isAlreadyAdded(testNodeXPath) && !isAlreadyAddedControlXML(controlNodeXPath) && controlElement.equals(testElement) && testNodeValue != null && attributeList.contains(testNodeValue) && isElementModified(testNode.getNode())) {
                        element.put("controlNode","-");
                        element.put("type",0);
                        element.put("testNode",getNodeDetails(testNode.getNode()));
                        element.put("nodeName",testElement);
                        modifiedElementDetails.add(element);
                        // Drops "/@attr" from the XPath, e.g. "/html[1]/body[1]/a[1]/@href"
                        // becomes "/html[1]/body[1]/a[1]", so the whole element is marked as
                        // reported.
                        String XPath = testNodeXPath.substring(0,testNodeXPath.lastIndexOf("@")-1);
                        testXPathList.add(XPath);
                    }
                    break;

                case 3:
                    // In this case both nodes are Attr nodes, so the owning elements are compared
                    // rather than the attributes themselves.
                    controlElement = ((Attr)controlNode.getNode()).getOwnerElement().getNodeName();
                    testElement = ((Attr)testNode.getNode()).getOwnerElement().getNodeName();
                    // Takes the attribute name from the text after the last "@", e.g. "src" from
                    // ".../img[2]/@src".
                    String attrName = testNodeXPath.substring(testNodeXPath.lastIndexOf("@")+1,testNodeXPath.length());
                    // Only the changed value itself is tested with isNewDomain, so a switch from
                    // one allowed domain to another is not reported.
                    if (!isAlreadyAdded(testNodeXPath) && !isAlreadyAddedControlXML(controlNodeXPath) && controlElement.equals(testElement) && attributeList.contains(attrName) && isNewDomain(testNodeValue)){
                        element.put("controlNode", getNodeDetails(((Attr)controlNode.getNode()).getOwnerElement()));
                        element.put("testNode",getNodeDetails(((Attr)testNode.getNode()).getOwnerElement()));
                        element.put("nodeName",testElement);
                        element.put("type",1);
                        modifiedElementDetails.add(element);
                        String XPath = testNodeXPath.substring(0,testNodeXPath.lastIndexOf('@')-1);
                        testXPathList.add(XPath);
                        XPath = controlNodeXPath.substring(0,controlNodeXPath.lastIndexOf('@')-1);
                        controlXPathList.add(XPath);
                    }
                    break;

                case 22:
                    // The test value is a tag name here, and the literal "null" string is excluded
                    // alongside a real null.
                    if (testNodeValue!=null && !testNodeValue.equals("null") && elementList.contains(testNodeValue) && !isAlreadyAdded(testNodeXPath) && isElementModified(testNode.getNode())){
                        element.put("controlNode","-");
                        element.put("testNode",getNodeDetails(testNode.getNode()));
                        element.put("nodeName",testNodeValue);
                        element.put("type",0);
                        modifiedElementDetails.add(element);
                        testXPathList.add(testNodeXPath);
                    }
                    break;

                case 17:
                    // Only a test value of "1" is reported in this block. Afterwards the case
                    // falls through, and the isAlreadyAdded check below then skips a node this
                    // block has just recorded.
                    if (testNodeValue.equals("1")) {
                        if (!isAlreadyAdded(testNodeXPath) && isElementModified(testNode.getNode())) {
                            element.put("controlNode","-");
                            element.put("testNode",getNodeDetails(testNode.getNode()));
                            element.put("nodeName",testNode.getNode().getNodeName());
                            element.put("type",0);
                            modifiedElementDetails.add(element);
                            testXPathList.add(testNodeXPath);
                        }
                    }
                    // falls through to case 10

                case 10:
                    // In this case the test value is a tag name, so only the tracked element names
                    // are reported.
                    if (!isAlreadyAdded(testNodeXPath) && elementList.contains(testNodeValue) && isElementModified(testNode.getNode())) {
                        element.put("controlNode","-");
                        element.put("testNode",getNodeDetails(testNode.getNode()));
                        element.put("nodeName",testNodeValue);
                        element.put("type",0);
                        modifiedElementDetails.add(element);
                        testXPathList.add(testNodeXPath);
                    }
                    break;

                case 19:
                    controlElement = controlNode.getNode().getNodeName();
                    testElement = testNode.getNode().getNodeName();
                    // Only script elements qualify, so a different child count under any other
                    // element is ignored here.
                    if (controlElement.equals(testElement)) {
                        if (testElement.equals("script")) {
                            if (!isAlreadyAdded(testNodeXPath) && !isAlreadyAddedControlXML(controlNodeXPath) && isElementModified(testNode.getNode())){
                                // If the control script also has a foreign src or inline content
                                // it is reported as a replacement (type 1) and its path is locked.
                                // Otherwise it is still shown, but as type 0, and its path stays
                                // open.
                                if(isElementModified(controlNode.getNode())){
                                    element.put("controlNode",getNodeDetails(controlNode.getNode()));
                                    element.put("type",1);
                                    controlXPathList.add(controlNodeXPath);
                                }
                                else {
                                    element.put("controlNode",getNodeDetails(controlNode.getNode()));
                                    element.put("type",0);
                                }
                                element.put("testNode",getNodeDetails(testNode.getNode()));
                                element.put("nodeName",testElement);
                                modifiedElementDetails.add(element);
                                testXPathList.add(testNodeXPath);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }
    /**
     * Renders a node as markup by recursing through its children. Only element and text nodes
     * produce output, so comments and CDATA vanish. On an exception the partial string built so
     * far is returned.
     */
    private String getNodeDetails(Node element){
        StringBuilder nodeDetails = new StringBuilder();
        try{
            if(element!=null) {
                if (element.getNodeType() == Node.ELEMENT_NODE) {
                    String nodename = element.getNodeName();
                    nodeDetails.append("<" + nodename);
                    NamedNodeMap attributes_list = element.getAttributes();
                    Node attribute;
                    if(attributes_list!=null) {
                        for (int i = 0; i < attributes_list.getLength(); i++) {
                            attribute = attributes_list.item(i);
                            // Attribute values are inserted as they are, without escaping quotes
                            // or ampersands, so the output is for display and is not guaranteed to
                            // parse.
                            nodeDetails.append(" " + attribute.getNodeName() + "=\"" + attribute.getNodeValue() + "\"");
                        }
                    }
                    NodeList childNodeList=element.getChildNodes();
                    // An element with no children is written as self-closing, e.g. <script
                    // src="x"/>, even where HTML would need an end tag.
                    if(childNodeList.getLength()==0){
                        nodeDetails.append("/>");
                    }
                    else {
                        nodeDetails.append(">");
                        for (int j=0;j<childNodeList.getLength();j++) {
                            nodeDetails.append(getNodeDetails(childNodeList.item(j)));
                        }
                        nodeDetails.append("</"+nodename+">");
                    }
                }
                else if(element.getNodeType()==Node.TEXT_NODE){
                    nodeDetails.append(element.getNodeValue());
                }
            }
        }catch (Exception ex) {
            logger.log(Level.INFO, "Exception while constructing Node " + Util.getStackTrace(ex));
        }
        return nodeDetails.toString();
    }

    /**
     * Finding Text Content modifications.
     */

    public void findModifiedTextContent(){
        // A null list means the diff failed in the constructor, and then no text records are
        // produced.
        if(xmlDifferences!= null){
            for(int i=0; i<xmlDifferences.size(); i++) {
                Difference curDiff =  xmlDifferences.get(i);
                int difference_ID = curDiff.getId();
                NodeDetail controlNode = curDiff.getControlNodeDetail();
                NodeDetail testNode = curDiff.getTestNodeDetail();
                String controlValue = controlNode.getValue();
                String testNodeValue = testNode.getValue();
                String controlNodeXPath = controlNode.getXpathLocation();
                String testNodeXPath = testNode.getXpathLocation();
                Properties element = new Properties();
                switch (difference_ID) {
                    case 17:
                        // Only a test value of "3" is handled, and the text of the test node is
                        // trimmed before the blank check.
                        if (testNodeValue.equals("3")) {
                            if (!isAlreadyAdded(testNodeXPath)) {
                                String textValue = StringUtils.trim(testNode.getNode().getNodeValue());
                                String parentNode = testNode.getNode().getParentNode().getNodeName();
                                if (!StringUtils.isBlank(textValue) && !parentNode.equals("style")) {
                                    // Text inside a script is reported as the whole script
                                    // element, in the element list, while text inside style is
                                    // ignored entirely.
                                    if (parentNode.equals("script")) {
                                        element.put("controlNode", "-");
                                        element.put("testNode", getNodeDetails(testNode.getNode().getParentNode()));
                                        element.put("nodeName", "script");
                                        element.put("type", 0);
                                        modifiedElementDetails.add(element);
                                        // Cuts the text step off the XPath, e.g.
                                        // "/html[1]/body[1]/script[1]/text()[1]" becomes
                                        // "/html[1]/body[1]/script[1]", so later differences in
                                        // that script are skipped.
                                        String XPath = testNodeXPath.substring(0,testNodeXPath.lastIndexOf("/"));
                                        testXPathList.add(XPath);
                                    } else {
                                        element.put("controlNode", "-");
                                        element.put("testNode", textValue);
                                        element.put("type", 0);
                                        modifiedTextDetails.add(element);
                                        testXPathList.add(testNodeXPath);
                                    }
                                }
                            }
                        }
                        break;

                    case 22:
                        // Here the test value is the node name, and only a "#text" node is treated
                        // as added text.
                        if (testNodeValue != null && testNodeValue.equals("#text") && !isAlreadyAdded(testNodeXPath)) {
                            String textValue = StringUtils.trim(testNode.getNode().getNodeValue());
                            String parentNode = testNode.getNode().getParentNode().getNodeName();
                            if (!StringUtils.isBlank(textValue) && !parentNode.equals("style")) {
                                if (parentNode.equals("script")) {
                                    String XPath = testNodeXPath.substring(0,testNodeXPath.lastIndexOf("/"));
                                    element.put("controlNode", "-");
                                    element.put("testNode", getNodeDetails(testNode.getNode().getParentNode()));
                                    element.put("nodeName", "script");
                                    element.put("type", 0);
                                    modifiedElementDetails.add(element);
                                    testXPathList.add(XPath);
                                } else {
                                    element.put("controlNode", "-");
                                    element.put("testNode", textValue);
                                    element.put("type", 0);
                                    modifiedTextDetails.add(element);
                                    testXPathList.add(testNodeXPath);
                                }
                            }
                        }
                        break;

                    case 14:
                        // The parent name is read before the guard, so this case assumes the test
                        // node is attached to a parent.
                        String parentNode = testNode.getNode().getParentNode().getNodeName();
                        // Both old and new text must be non-blank and neither side may lie under a
                        // reported path, so text that only appears or only disappears is not
                        // handled here.
                        if (!StringUtils.isBlank(testNodeValue) && !isAlreadyAdded(testNodeXPath) && !StringUtils.isBlank(controlValue) && !isAlreadyAddedControlXML(controlNodeXPath) && !parentNode.equals("style")) {
                            if (parentNode.equals("script")) {
                                element.put("controlNode", getNodeDetails(controlNode.getNode().getParentNode()));
                                element.put("testNode", getNodeDetails(testNode.getNode().getParentNode()));
                                element.put("nodeName", "script");
                                element.put("type", 1);
                                modifiedElementDetails.add(element);
                                String XPath = testNodeXPath.substring(0,testNodeXPath.lastIndexOf("/"));
                                testXPathList.add(XPath);
                                XPath = controlNodeXPath.substring(0,controlNodeXPath.lastIndexOf("/"));
                                controlXPathList.add(XPath);
                            } else {
                                // Outside scripts the raw, untrimmed values are stored as they
                                // are, and both XPaths are locked.
                                element.put("controlNode", controlValue);
                                element.put("testNode", testNodeValue);
                                element.put("type", 1);
                                modifiedTextDetails.add(element);
                                testXPathList.add(testNodeXPath);
                                controlXPathList.add(controlNodeXPath);
                            }
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }


    	/*Getters */

    public ArrayList<Properties> getModifiedElementDetails(){
        // Returns the live list, so records added by a later walker call appear in it and callers
        // can modify it.
        return modifiedElementDetails;
    }

    public ArrayList<Properties> getModifiedTextDetails(){
        return modifiedTextDetails;
    }

    /**
     * Checks whether the node's href/src points to a new domain,
     * or whether a script element has inline content.
     * @param node
     * @return
     */

    private Boolean isElementModified(Node node){
        Boolean modified = Boolean.FALSE;
        // The tag name decides which attribute is inspected, href for a and link, and src for img,
        // script and iframe. Any other tag looks up an empty name, which matches no attribute, so
        // it is reported only if it is a script.
        String elementName = node.getNodeName().trim();
        String attrName = "";
        if(elementName.equals("a") || elementName.equals("link")){
            attrName = "href";
        }
        else if(elementName.equals("img") || elementName.equals("script") || elementName.equals("iframe")){
            attrName = "src";
        }
        NamedNodeMap attributeList = node.getAttributes();
        Node attribute;
        if(attributeList!=null){
            attribute = attributeList.getNamedItem(attrName);
            if(attribute!=null){
                String attrValue = attribute.getNodeValue();
                if(isNewDomain(attrValue)){
                    modified = Boolean.TRUE;
                }
                else{
                    modified = Boolean.FALSE;
                }
            }
            else{
                modified = Boolean.FALSE;
            }
        }
        else {
            modified = Boolean.FALSE;
        }
        // A script counts as modified even with a same-domain src or none when it has any child
        // node, e.g. inline code.
        if(elementName.equals("script")) {
            if (!modified) {
                if(node.getChildNodes().getLength()>0)
                    modified = Boolean.TRUE;
            }
        }
        return modified;
    }


    /**
     * Checks whether the test XPath lies under an already recorded test XPath.
     * @param testNodeXpath
     * @return
     */

    private Boolean isAlreadyAdded(String testNodeXpath) {
        for(int i=0; i<testXPathList.size();i++){
            String xPath = testXPathList.get(i);
            // Prefix matching means a recorded "/html[1]/body[1]/div[1]" also covers
            // "/html[1]/body[1]/div[1]/p[2]/text()[1]".
            if(testNodeXpath.startsWith(xPath)){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the control XPath lies under an already recorded control XPath.
     * @param controlNodeXpath
     * @return
     */

    private Boolean isAlreadyAddedControlXML(String controlNodeXpath) {
        for(int i=0; i<controlXPathList.size();i++){
            String xPath = controlXPathList.get(i);
            if(controlNodeXpath.startsWith(xPath)){
                return true;
            }
        }
        return false;
    }

    /**
     * Method which return true if domainName is an absolute URL not starting with any entry of the domain list
     * @param domainName
     * @return
     */

    private Boolean isNewDomain(String domainName){
        // Relative URLs such as "/img/a.png" are never new. Only http, https and protocol-relative
        // "//" values go on to the domain check.
        if(domainName.startsWith("https://") || domainName.startsWith("http://") || domainName.startsWith("//")) {
            for (String domain : domainList) {
                if (!StringUtils.isBlank(domain)) {
                    if (domainName.startsWith(domain) && (domain.endsWith("/") || domainName.length() == domain.length() || "/?#:".indexOf(domainName.charAt(domain.length())) >= 0))
                        return false;
                }
            }
            // No entry matched, so the URL is treated as a new domain, and the same result comes
            // from an empty domain list.
            return true;

        }
        else {
            return false;
        }
    }
}
