/*
 * Loads a per-OS command catalogue from conf/HostResource.xml once, through a singleton, and
 * serves all later lookups from in-memory tables. Each top-level OS element contributes a protocol
 * class name, a category-to-command map and its reverse, category descriptions, and, for each
 * category, a list of EntityObject parse definitions. Parsing happens only during construction. A
 * read or parse failure is printed and leaves the tables empty or partly filled. getProtocolClass
 * turns an OS name into a PerformDataCollectionIfc: it first looks the configured class name up in
 * protocolVsClassObj, and otherwise instantiates the class by reflection and initializes it with
 * the XML path.
 */
package com.calvodex.eum.servermonitor.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.PerformDataCollectionIfc;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HostResourceCommandSet
{
  /**
   * Parsed DOM of the command file; assigned in loadCommandList and read only by
   * initializeCommands.
   */
  private Document rootDoc= null;
  /**
   * Maps OS ID to a table of category ID and command. The next field holds the reverse, command to
   * category ID, per OS.
   */
  private Hashtable<String,Properties> osVsCatCmd= null;
  private Hashtable<String,Properties> osVsCmdCat= null;
  private Properties osVsProtocolClassName= null;
  private Properties osVsInitialCmd= null;
  /**
   * Keyed by protocol class name; consulted by getProtocolClass before reflection builds a new
   * instance.
   */
  private Hashtable protocolVsClassObj= null;
  /**
   * Keys are the OS ID, a hyphen and the category ID; for example, "Linux" and a category "Disk"
   * give "Linux-Disk". getEntitiyObjectsForOsAndCategory builds the same key for lookups.
   */
  private Hashtable<String,Vector<EntityObject>> entityObjects= null;
  /**
   * Maps OS ID to a table of category ID and a Properties holding that category's description.
   * loadCommandList replaces this initial table when loading starts.
   */
  private Hashtable allCategory= new Hashtable();
  /**
   * Relative path, so it resolves against the process working directory; it is also handed to each
   * protocol instance under the key XmlFile.
   */
  private String xmlName= "conf"+File.separator+"HostResource.xml";

  /**
   * The static initializer builds the instance when the class is initialized, so the XML file is
   * read during the first use of the class, such as the first getInstance call.
   */
  private static HostResourceCommandSet hrUtil= getInstance();

  private HostResourceCommandSet()
  {
    loadCommandList();
  }

  /**
   * Returns the instance built by the static initializer; the null branch creates one only if that
   * field is still unset.
   */
  public static HostResourceCommandSet getInstance()
  {
    if (hrUtil == null)
    {
      hrUtil = new HostResourceCommandSet();
    }
    return hrUtil;
  }

  private void loadCommandList()
  {
    FileInputStream fs= null;
    try
    {
        // The tables are created before the file is opened. A missing or invalid file therefore
        // leaves empty, non-null tables, and the getters return null instead of throwing
        // NullPointerException.
        entityObjects= new Hashtable<String,Vector<EntityObject>>();
        osVsProtocolClassName= new Properties();
        osVsCatCmd= new Hashtable<String,Properties>();
        allCategory= new Hashtable();
        osVsInitialCmd= new Properties();
        protocolVsClassObj= new Hashtable();
        osVsCmdCat= new Hashtable<String,Properties>();
      File xmlFile = new File(xmlName);
      fs= new FileInputStream(xmlFile);
      InputSource isi = new InputSource(fs);
      // Giving the source a system ID lets the parser resolve relative references, such as a DTD
      // path, against the XML file's own location.
      isi.setSystemId(xmlFile.toURL().toString());
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Validation is on, so the file is checked against the DTD it declares.
      dbf.setValidating(true);
      DocumentBuilder db= dbf.newDocumentBuilder();
      rootDoc= db.parse(isi);
      initializeCommands();
    }
    catch (Exception exc)
    {
      // Any failure is only printed; construction still completes and the singleton is returned
      // with whatever tables were filled.
      exc.printStackTrace();
    }
    finally
    {
        try
        {
            // fs is still null if opening the file failed, so only an opened stream is closed.
            if (fs != null)
            {
                fs.close();
            }
        }
        catch (Exception exc)
        {
          exc.printStackTrace();
        }
    }
  }

  private void initializeCommands()
  {
    Element root= rootDoc.getDocumentElement();
    // Only element children are read below; the node-type checks skip whitespace text between
    // elements.
    root.normalize();
    NodeList osTypes= root.getChildNodes();
    String osName= null,protocolClass= null,initialCmd= null;
    Element osElement= null;
    for (int i= 0; i < osTypes.getLength(); i++)
    {
      Node osNode= osTypes.item(i);
      if (osNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Properties catVsCmd= new Properties();
        Properties cmdVsCat= new Properties();
        osElement= (Element)osNode;
        // Each top-level element child is one OS block, and its ID attribute becomes the key in
        // every per-OS table.
        osName= osElement.getAttribute("ID");
        protocolClass= osElement.getAttribute("protocolClass");
        initialCmd= osElement.getAttribute("initialCommand");
        NodeList thisOSParams= osElement.getChildNodes();
        Hashtable hashCatId= new Hashtable();
        // Each element child of an OS block is a category. The description table, both command
        // maps and the entity list are all filled from that same element.
        for (int k= 0; k < thisOSParams.getLength(); k++)
        {
          Node collectData= thisOSParams.item(k);
          if (collectData.getNodeType() == Node.ELEMENT_NODE)
          {
            Element categoryElement= (Element)collectData;
            formAllCategorys(categoryElement,osName,hashCatId);
            String command= categoryElement.getAttribute("command");
            String categoryId= categoryElement.getAttribute("ID");
            // A repeated category ID overwrites the earlier command. A command shared by two
            // categories maps back to whichever category is read last.
            catVsCmd.setProperty(categoryId,command);
            cmdVsCat.setProperty(command,categoryId);
            formEntityObjectWithThisCategory(categoryElement,osName);
          }
        }
        allCategory.put(osName,hashCatId);
        osVsProtocolClassName.setProperty(osName,protocolClass);
        // getAttribute yields an empty string, not null, for an absent attribute, so an OS without
        // initialCommand stores an empty string here.
        if (initialCmd != null)
        {
          osVsInitialCmd.setProperty(osName,initialCmd);
          initialCmd= null;
        }
        // Both maps are stored after all of this OS's categories are read; a repeated OS ID
        // replaces the earlier tables.
        osVsCatCmd.put(osName,catVsCmd);
        osVsCmdCat.put(osName,cmdVsCat);
      }
    }
  }

  private void formAllCategorys(Element catEle,String osName,Hashtable osHash)
  {
    Properties props= new Properties();
    props.setProperty("description",catEle.getAttribute("description"));
    osHash.put(catEle.getAttribute("ID"),props);
  }

  private void formEntityObjectWithThisCategory(Element catElement,String osId)
  {
    String categoryId= catElement.getAttribute("ID");
    // Boolean.valueOf is true only for "true" in any letter case; an absent value or any other
    // text gives false.
    boolean parseAll= (Boolean.valueOf(catElement.getAttribute("parseAll"))).booleanValue();
    int linesToSkip = 0;
    try
    {
    	String tmpLinesToSkip = catElement.getAttribute("ignoreLines");
    	// An absent ignoreLines attribute reads as empty and leaves 0. A non-numeric value is
    	// printed and also leaves 0. The value applies to every entity in this category.
    	if( tmpLinesToSkip != null && !tmpLinesToSkip.isEmpty())
    	{
    	  linesToSkip = Integer.parseInt( catElement.getAttribute("ignoreLines") );

    	}
    }
    catch( NumberFormatException ex )
    {
    	ex.printStackTrace();
    }
    NodeList entityList= catElement.getChildNodes();
    Vector<EntityObject> entityObjectsList= new Vector<EntityObject>();
    for (int i= 0; i < entityList.getLength(); i++)
    {
      Node entityNode= entityList.item(i);
      if (entityNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element entityElement= (Element)entityNode;
        String entityId= entityElement.getAttribute("ID");
        EntityObject entityObj= null;
        if (entityId != null)
        {
          // Each entity element becomes one EntityObject. It carries the category-level settings
          // (category ID, parseAll, lines to skip) plus its own attributes.
          entityObj= new EntityObject(entityId,categoryId,parseAll);
          entityObj.setLinesToSkip(linesToSkip);
          String storeValue= entityElement.getAttribute("storeValue");
          if (storeValue != null)
          {
            entityObj.setStoreValue(storeValue);
          }
          String units= entityElement.getAttribute("units");
          if (units != null)
          {
            entityObj.setUnits(units);
          }
          String threshold= entityElement.getAttribute("threshold");
          if (threshold != null)
          {
            entityObj.setThresholdName(threshold);
          }
          String applyThresholdOver= entityElement.getAttribute("applyThresholdOver");
          if (applyThresholdOver != null)
          {
            entityObj.setApplyThresholdOver(applyThresholdOver);
          }
          entityElement.getAttribute("severity");
          String comparePreValue= entityElement.getAttribute("comparePreValue");
          if (comparePreValue != null)
          {
            // Boolean.valueOf maps missing or non-"true" text to false, here and for storeHistory
            // below.
            entityObj.setComparePreValue(Boolean.valueOf(comparePreValue));
          }
          String storeHistory= entityElement.getAttribute("storeHistory");
          if (storeHistory != null)
          {
            entityObj.setStoreHistory(Boolean.valueOf(storeHistory));
          }
          String description= entityElement.getAttribute("description");
          if (description != null)
          {
            entityObj.setDescription(description);
          }
          NodeList parseNodeList= entityElement.getChildNodes();
          for (int j= 0; j < parseNodeList.getLength(); j++)
          {
            Node parseNode= parseNodeList.item(j);
            if (parseNode.getNodeType() == Node.ELEMENT_NODE)
            {
              Element parseElement= (Element)parseNode;
              // Each child of an entity describes one named field, located by line and token
              // numbers; -1 stands for an absent or non-numeric attribute.
              String parseName= parseElement.getAttribute("name");
              boolean isEntityName= (Boolean.valueOf(parseElement.getAttribute("isEntityName"))).booleanValue();
              String lineStr= parseElement.getAttribute("line");
              String tokenStr= parseElement.getAttribute("token");
              if (parseName != null)
              {
                int line= -1;
                int token= -1;
                // Both numbers share one try block. With line "2" and token "x", the line becomes
                // 2 and the token stays -1.
                try
                {
                  if (lineStr != null && !lineStr.isEmpty())
                  {
                    line= Integer.parseInt(lineStr);
                  }
                  if (tokenStr != null && !tokenStr.isEmpty())
                  {
                    token= Integer.parseInt(tokenStr);
                  }
                }
                catch (NumberFormatException nfe)
                {
                  nfe.printStackTrace();
                }
                entityObj.addToAllLists(parseName,line,token);
                // Only the first field marked isEntityName sets the entity name and token. Later
                // marked fields are still added to the lists.
                if (isEntityName && entityObj.getEntityName() == null)
                {
                  entityObj.setEntityName(parseName);
                  entityObj.setEntityToken(token);
                }
              }
              // Option elements under a field attach an expression and/or an ignoreCharsFrom value
              // to that field name; empty values are not stored.
              NodeList optionNodeList= parseElement.getChildNodes();
              for (int k= 0; k < optionNodeList.getLength(); k++)
              {
                Node optionNode= optionNodeList.item(k);
                if (optionNode.getNodeType() == Node.ELEMENT_NODE)
                {
                  Element optionElement= (Element)optionNode;
                  String expression= optionElement.getAttribute("expression");
                  String ignoreCharsFrom= optionElement.getAttribute("ignoreCharsFrom");
                  if (expression != null && !expression.isEmpty())
                  {
                    entityObj.setParseOption(parseName,"expression",expression);
                  }
                  if (ignoreCharsFrom != null && !ignoreCharsFrom.isEmpty())
                  {
                    entityObj.setParseOption(parseName,"ignoreCharsFrom",ignoreCharsFrom);
                  }
                }
              }
            }
          }
          entityObjectsList.add(entityObj);
        }
      }
    }
    // A category with no entity elements still stores an empty Vector, so a lookup for it returns
    // an empty list rather than null.
    entityObjects.put(osId + "-" + categoryId,entityObjectsList);
  }

  /**
   * Returns the stored table itself, so changes made by a caller are seen by every later caller;
   * returns null for an unknown OS.
   */
  public Properties getCategoryIdVsCmdForOs(String os)
  {
    return osVsCatCmd.get(os);
  }

  public Properties getCmdVsCatId(String os)
  {
    return osVsCmdCat.get(os);
  }

  /**
   * The key must be built exactly as during loading: OS, "-", category ID.
   */
  public Vector<EntityObject> getEntitiyObjectsForOsAndCategory(String os,String categoryId)
  {
    return entityObjects.get(os + "-" + categoryId);
  }

  public String getProtocolClassName(String os)
  {
    return osVsProtocolClassName.getProperty(os);
  }

  /**
   * Returns null for an OS without a configured class; otherwise returns the entry from
   * protocolVsClassObj or a new reflective instance.
   */
  public PerformDataCollectionIfc getProtocolClass(String os)
  {
    String className= getProtocolClassName(os);
    if (className == null)
    {
      return null;
    }
    PerformDataCollectionIfc pdc= (PerformDataCollectionIfc)protocolVsClassObj.get(className);
    if (pdc != null)
    {
      return pdc;
    }
    return getProtocolNewInstance(className);
  }

  private PerformDataCollectionIfc getProtocolNewInstance(String className)
  {
    PerformDataCollectionIfc pfdc= null;
    try
    {
      // Class.forName plus newInstance requires a public no-argument constructor. The new object
      // is then initialized with the command file path under XmlFile.
      pfdc= (PerformDataCollectionIfc)Class.forName(className).newInstance();
      Properties props= new Properties();
      props.setProperty("XmlFile",xmlName);
      pfdc.initialize(props);
    }
    catch (Exception exc)
    {
      // If construction failed, null is returned. If only initialize threw, the instance already
      // created is returned.
      exc.printStackTrace();
    }
    return pfdc;
  }

  public String getInitialCommand()
  {
    return null;
  }
}
