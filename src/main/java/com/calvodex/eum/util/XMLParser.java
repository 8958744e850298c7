/*
 * Turns monitor configuration XML into nested maps, and reads and rewrites an application server
 * XML file. parse picks the monitor nodes. getDetails splits each monitor into its root attributes
 * ("properties") and a configuration table. getChildNodes walks the descendants recursively and
 * folds their attributes and text values into one shared table. updateAPPServer merges
 * caller-supplied attribute tables into server nodes with the same id and writes the file back,
 * while parseAPPServer reads server nodes into a map keyed by host and port. All methods except
 * main catch and print their exceptions instead of throwing them.
 */
package com.calvodex.eum.util;

import com.adventnet.nms.util.XMLDataWriter;
import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class XMLParser{
	
	/*
	 * Parses the XML string and returns the Monitor Details
	 * */
	public static ArrayList  parse( String confXML )
	  {
		// On a parse failure the stack trace is printed and whatever monitors were already added
		// are returned, possibly none.
		ArrayList mons=new ArrayList();
	    try
	    {
			XMLDataReader x=new XMLDataReader(new ByteArrayInputStream(confXML.getBytes()));
			XMLNode node = x.getRootNode();
			// A root named UC is a single monitor; any other root is a wrapper whose children are
			// each one monitor, so a root with three children yields three maps.
			if(node.getNodeName().equals("UC"))
			{
				HashMap idVsDetails= getDetails(node);
				mons.add(idVsDetails);
			}
			else
			{
				Vector cNodes=node.getChildNodes();
				for(int i=0;i<cNodes.size();i++)
				{
					XMLNode mNode=(XMLNode) cNodes.elementAt(i);
					HashMap idVsDetails= getDetails(mNode);
					mons.add(idVsDetails);
				}
			}
	    }catch(Exception e)
	    {
			e.printStackTrace();
		}
		return mons;	
	}	
	
	public static HashMap getDetails(XMLNode node) {
		
		HashMap idVsDetails=new HashMap();
		
		try
	    {
			Hashtable rootNodeProp= node.getAttributeList();
			Vector childNodes=node.getChildNodes();
            Hashtable prop= new Hashtable();
			// A missing mt attribute becomes the text "null" through the concatenation, so it is
			// treated like any other ordinary type.
			String mt=""+rootNodeProp.get("mt");
			// With exactly one child and a type other than URL-SEQ or WEBSITEDEFACEMENT, that
			// child is flattened straight into the configuration; otherwise each child becomes its
			// own table in an ordered "sequence" list.
			if(childNodes.size()==1 && mt!=null && !mt.equals("URL-SEQ") && !mt.equals("WEBSITEDEFACEMENT"))
			{
				XMLNode cNode=(XMLNode) childNodes.elementAt(0);
				Hashtable cprop= new Hashtable();
				Hashtable temp=cNode.getAttributeList();

				cprop= getChildNodes(cNode, cprop);
				if(temp!=null)
					prop.putAll(temp); 
				// Descendant values are added after the child's own attributes, so they win on
				// clashing keys.
				prop.putAll(cprop);
			}
			else
			{	
				ArrayList<Hashtable> cNodesConf=new ArrayList<Hashtable>();
			    for(int i=0;i<childNodes.size();i++)
				{
					Hashtable cprop= new Hashtable();	
					XMLNode cNode=(XMLNode) childNodes.elementAt(i);
					Hashtable temp=cNode.getAttributeList();
					if(temp!=null)
						cprop.putAll(temp);
					cprop= getChildNodes(cNode, cprop);
					cNodesConf.add(cprop);

				}
				if(cNodesConf!=null && cNodesConf.size()>0)
				{
					prop.put("sequence", cNodesConf);
				}

		
			}
			// An empty configuration is left out, so callers may find no "configuration" key.
			if(prop!=null && prop.size()>0)
			idVsDetails.put("configuration", prop);
			if(rootNodeProp!=null)
			idVsDetails.put("properties", rootNodeProp);	
	    }catch(Exception e)
	    {
			e.printStackTrace();
		}
		return idVsDetails;
	}
	
	/**
	 * Fills and returns the same table it is given; recursion passes it down, so all levels share
	 * one flat table and a later node overwrites an earlier key of the same name.
	 */
	public static Hashtable getChildNodes(XMLNode cNode, Hashtable prop)
	{
		try
		{
			int childCount= cNode.getChildCount();
			if(childCount>0)
			{
				Vector ccNodes=cNode.getChildNodes();
	
				for(int j=0;j<childCount;j++)
				{
					XMLNode ccNode=(XMLNode) ccNodes.elementAt(j);
					Hashtable props=ccNode.getAttributeList();
					String nName=ccNode.getNodeName();
					String val=ccNode.getNodeValue();
					
					// PROCESS elements are gathered in a nested map under "PROCESS", keyed by name
					// and argument, so PNAME java with PARG -jar gives key "java_-jar" and value
					// {java, -jar, "-1"}.
					if ("PROCESS".equals(nName)) {
						HashMap processconfig=(HashMap)prop.get("PROCESS");
						if(processconfig==null)  {
							processconfig=new HashMap();
							prop.put("PROCESS", processconfig);
						}
						String procname = (String) props.get("PNAME");
						String procarg = (String) props.get("PARG");
						processconfig.put(procname + "_" + procarg, new String[] { procname, procarg, "-1" });
						
					} else if("DCCOMPONENT".equals(nName)){
						// DCCOMPONENT elements go into a map under "DCCOMPONENTS" keyed by Name;
						// Properties rejects null values, so a component without Default or
						// DefaultPollInterval throws and ends the walk at the outer catch.
						HashMap<String, Properties> dcComponents = (HashMap<String, Properties>)prop.get("DCCOMPONENTS");
						if(dcComponents == null){
							dcComponents = new HashMap<String, Properties>();
							prop.put("DCCOMPONENTS", dcComponents);
						}
						Properties dcProps = new Properties();
						dcProps.put("Default", props.get("Default"));
						dcProps.put("DefaultPollInterval", props.get("DefaultPollInterval"));
						dcProps.put("LastDCTime", props.get("LastDCTime") == null ? "-1" : props.get("LastDCTime"));
						dcComponents.put((String)props.get("Name"), dcProps);
					}
					else{
						if(props!=null)
							  prop.putAll(props);
						// A text value is stored under the element name only when both the name
						// and the value are non-empty.
						if(nName!=null && !nName.equals("") && val!=null && !val.equals(""))
						prop.put(nName, val);						
						if(ccNode.getChildCount()>0)
						{
							prop=	getChildNodes(ccNode, prop);
						} 
					}
				} 
			}
			else
			{
				Hashtable props=cNode.getAttributeList();
				// Leaf node: CHILD_IDS is URL-decoded and parsed into a JSON object that replaces
				// the string in the node's own attribute table; malformed JSON throws before this
				// node's attributes are added.
				if(props!=null && props.containsKey("CHILD_IDS")){
					String childIds = ""+props.get("CHILD_IDS");
					String decoded = URLDecoder.decode(childIds);
					JSONObject json = new JSONObject(decoded);
					props.put("CHILD_IDS", json);
				}
				if(props!=null)
					  prop.putAll(props);
				String nName=cNode.getNodeName();
			    String val=cNode.getNodeValue();
			    if(nName!=null && !nName.equals("") && val!=null && !val.equals(""))
				prop.put(nName, val);
			}
				
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}
	


	public static boolean updateAPPServer(ArrayList<Hashtable> nodes)
	  {
		// The path is relative to the process working directory.
		String confXML="."+File.separator+"conf"+File.separator+"AppServer.xml";
		
		
		try
	    {
			File f= new File(confXML);
			if(!f.exists())
			{
				EUMLog.log("AGENT", "XMLParser.updateAPPServer() : File "+confXML+" not found.");
				return false;
			}
			// The file is read with the reader and node types from the same package as
			// XMLDataWriter, which receives this root node at the end.
			com.adventnet.nms.util.XMLDataReader x=new com.adventnet.nms.util.XMLDataReader(f.getAbsolutePath(),false);
			
			com.adventnet.nms.util.XMLNode node = x.getRootNode();
			
				 node.getAttributeList();
				 Vector childNodes=node.getChildNodes();
				 
				 for(int i=0;i<nodes.size();i++)
		          {
					 Hashtable nodeProp=nodes.get(i);
					 EUMLog.log("AGENT", "[ XMLParser ] Properties from User Installation : "+nodeProp.size());
					 
					 // A missing id becomes the text "null" and is mapped to "0", which is also
					 // written back into the caller's table.
					 String id=""+nodeProp.get("id");
					 if(id==null || id.equals("null") || id.equals(""))
					 {
						 id="0";
						 nodeProp.put("id", "0");
					 }
					 // Merge the given properties into the server node with the same id
					 for(int j=0;j<childNodes.size();j++)
					 {
						
						 com.adventnet.nms.util.XMLNode cNode=(com.adventnet.nms.util.XMLNode) childNodes.elementAt(j);
						 Hashtable props=cNode.getAttributeList();
						 String cId=""+props.get("id");
						 if(cId==null || cId.equals("") || cId.equals("null"))
							 cId="0"; 
						
						 // Only the first node with a matching id is merged, with incoming values
						 // overwriting existing ones; a table that matches no node is ignored and
						 // no node is created.
						 if(id.equals(cId))
						 {
							 props.putAll(nodeProp);
							 cNode.setAttributeList(props);
							 break;
						 }
							 
						 }
				          }
				
				
			
			
			// The constructor writes the whole tree back to the same path; true is returned even
			// if some tables matched nothing.
			new XMLDataWriter(f.getAbsolutePath(), node);         
	        return true;
		    }catch(Exception e)
		    {
				e.printStackTrace();
			}
		return false;
	
	}
	
	

	/*
	 * Parses the APP Server XML file and returns the server properties keyed by host_port
	 * */
	public static HashMap parseAPPServer(String confXML)
	  {
		// Returns null if the file is missing, and a partial map if an exception occurs part way
		// through.
		HashMap idVsDetails=new HashMap();
		try
	    {
			
			File f= new File(confXML);
			if(!f.exists())
				return null;
			XMLDataReader x=new XMLDataReader(f.getAbsolutePath(),false);
			
			XMLNode node = x.getRootNode();
			node.getAttributeList();
			Vector childNodes=node.getChildNodes();
			
			for(int i=0;i<childNodes.size();i++)
			{
				XMLNode cNode=(XMLNode) childNodes.elementAt(i);
				Hashtable prop= cNode.getAttributeList();
				String  host=(String) prop.get("host");
				String port=(String) prop.get("port");
				String password=(String) prop.get("password");
				if(password!=null)
				{
				   // The password is URL-encoded as UTF-8 in place in the node's table, so "a b&c"
				   // is stored as "a+b%26c".
				   password= URLEncoder.encode(password,"UTF-8");
				   prop.put("password", password);
				}
				// A missing host or port shows up as "null" in the key, and a later node with the
				// same host and port replaces the earlier one.
				idVsDetails.put(host+"_"+port, prop);
			}
			
	    }catch(Exception e)
	    {
			e.printStackTrace();
		}
		return idVsDetails;	
	}
	



	/**
	 * Parses a sample URL-SEQ monitor and logs it; because the type is URL-SEQ, its single Url
	 * child ends up as entry 0 of "sequence".
	 */
	public static void main(String[] args)
	{
		String confXML= "<?xml version=\"1.0\" standalone=\"no\"?><UC mid=\"2000000019151\" ut=\"1294207503366\" mt=\"URL-SEQ\" locid=\"1\" http=\"4\" retry=\"true\" retryDelay=\"5\" log=\"true\" isProxyRequired=\"true\" proxyHost=\"proxy-server\" proxyPort=\"80\" proxyUsername=\"proxyuser\" proxyPassword=\"PROXY_PASSWORD\"><Url mid=\"2000000019133\" ut=\"1294207503366\" a=\"http://www.site.example\" m=\"P\" t=\"30\" acc=\"&quot;implementation for instrumenting&quot;&quot;sdsaasd assa&quot;\" ucc=\"&quot;testuser&quot; &quot;implementation for instrumenting&quot;\" md= \"true\" regex= \"implementation\" keyword_case=\"1\" avail_alert=\"2\" unavail_alert=\"2\" ua=\"dddddddd\" regex_alert=\"2\"><PD>name=testuser&amp;pwd=PASSWORD</PD><CH hn=\"ssss_sep_www\" hv=\"ssss_sep_www\" hd=\"_sep_\" /></Url></UC>";
		String module= "";
		ArrayList test= parse(confXML);
		for(int i=0;i<test.size();i++)
		{
			EUMLog.log(module,"Monitor :  "+i);
			HashMap p= (HashMap) test.get(i);
			Hashtable prop=(Hashtable) p.get("properties");
			EUMLog.log(module,"Properties :  "+prop);
			Hashtable con=(Hashtable) p.get("configuration");
			Enumeration en=con.keys();
			while (en.hasMoreElements()) {
				String key="" +en.nextElement();
				// The "sequence" value is a list of tables and is logged one entry per line, while
				// other keys are logged directly.
				if(key.equals("sequence"))
				{
					EUMLog.log(module,"Sequence : ");
					ArrayList se=(ArrayList)con.get(key);
					for(int j=0;j<se.size();j++)
					{
						Hashtable t=(Hashtable)se.get(j);
						EUMLog.log(module,"               "+j+" --> "+t);
					}
				}else
				{
					EUMLog.log(module,key+"= "+con.get(key));
				}
			}
			EUMLog.log(module,"--------------------------------------------------------------");
		}
	}

}
