/*
 * Builds monitoring-API request URLs for the "APM" and "OPM" apps from XML files under ./conf.
 * xmlReading parses <app>.xml into an Attributes object stored in chm, then calls xmlExtnReading,
 * which parses <app>_Extn.xml into chm_xn and merges it over the base through xmlComparison.
 * getValue walks each DOM tree and builds method entries using the shared fields met (current
 * method name) and hmap (its attribute map), so both are reset before every parse. getURL loads
 * the files on first use when chm is empty, sets a one-minute time window through getTime, and
 * then emits one URL per configured method.
 */
package com.calvodex.eum.alarmcentral.utilities;

import com.calvodex.eum.agent.util.ServerAgentConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ACParser extends Attributes{
	/**
	 * Maps each app name to the Attributes parsed from its base file; getURL reads from this map.
	 */
	public ConcurrentHashMap chm =new ConcurrentHashMap();
	/**
	 * Maps each app name to the Attributes parsed from its _Extn file; these are merged into chm
	 * and never read directly by getURL.
	 */
	public ConcurrentHashMap chm_xn =new ConcurrentHashMap();
	public HashMap hmap=new HashMap();
	/**
	 * The literal %20 between date and time is a URL-encoded space, so the formatted timestamp can
	 * go straight into a query string.
	 */
	public SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
	public SimpleDateFormat edf =new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
	public static ACParser xp=null;
	
	 public String met;
	 public long etime;
	 public long stime;
	 /**
	  * Lazily creates one shared instance on the first call; later calls return the same object
	  * and its loaded maps.
	  */
	 public static ACParser getInstance(){
		  if(xp==null)
			  xp=new ACParser();
		 
		  return xp;
		 }
	
	/**
	 * For every app in chm_xn, a non-null extension path replaces the base path, and each
	 * extension method's attribute map is put into the base object, replacing any base method of
	 * the same name.
	 */
	public void xmlComparison(){
		Iterator itr = chm.keySet().iterator();
		Iterator itr_xn = chm_xn.keySet().iterator();
		while(itr_xn.hasNext()){
		String app = (String)itr_xn.next();
		Attributes obj= (Attributes)chm.get(app);
		Attributes obj_xn = (Attributes)chm_xn.get(app);
		
		if(obj_xn.getPath()!=null && obj.getPath()!=obj_xn.getPath()){
		obj.setPath(obj_xn.getPath());}
		
		Iterator ie=obj_xn.hm.keySet().iterator();
		while(ie.hasNext()){
			String method = ie.next().toString();
			obj.mapAttributes(method, obj_xn.getAttributes(method));
		}
	}
	}
	public void xmlExtnReading(String app){
		DocumentBuilder dBuilder = null;
		try{
			File fXmlFile = new File("."+File.separator+"conf"+File.separator+app+"_Extn"+".xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			
			Attributes obj=new Attributes() {
			};
			
			// met and hmap carry state across getValue's recursion, so they are cleared before
			// parsing; the last method is stored only after the walk ends.
			met=null;
			hmap=new HashMap();
			getValue(doc.getChildNodes(),obj);
			obj.hm.put(met,hmap);
			chm_xn.put(app, obj);
			xmlComparison();
			
			
			}catch(Exception e){
				e.printStackTrace();
			}
		
	}
	
	public void xmlReading(String app){
		DocumentBuilder dBuild = null;
		try{
			File fXmlFile = new File("."+File.separator+"conf"+File.separator+app+".xml");
			DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dBuild = dbF.newDocumentBuilder();
			Document dcmt = dBuild.parse(fXmlFile);
			
			
			Attributes obj=new Attributes() {
			};
			 met=null;
			hmap=new HashMap();
			getValue(dcmt.getChildNodes(),obj);
			obj.mapAttributes(met,hmap);
			chm.put(app, obj);
			xmlExtnReading(app);
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Walks the nodes depth-first. A "path" attribute sets the object's path, a "method" attribute
	 * starts a new method, and every other attribute is added to the current method's map. For
	 * example, <a method="m1" limit="5"/> followed by <a method="m2"/> stores m1 with {limit=5}
	 * when m2 is seen.
	 */
	public void getValue(NodeList nl,Attributes obj){
		
		int length= nl.getLength();
		Node no;
		
	for(int i=0;i<length;i++){
		Node temp=nl.item(i);
		
		
		if(temp.hasAttributes()){
			
			NamedNodeMap nodeMap = temp.getAttributes();
			for(int j=0;j<nodeMap.getLength();j++){
			 no = nodeMap.item(j);
			
			if(no.getNodeName()=="path"){
				
				obj.setPath(no.getNodeValue());
				
				}
			else if(no.getNodeName() == "method"){
				
				// a new method starts; store the attributes collected for the previous one
				if((met!=null)&&(!obj.hm.containsKey(met))){
					obj.mapAttributes(met, hmap);
					
					hmap=new HashMap();
					
					met=no.getNodeValue();}
				else{met=no.getNodeValue();}
				
				
				}else{
					
					hmap.put(no.getNodeName(), no.getNodeValue());
					
					}
			}
			
			
		}
			if(temp.hasChildNodes()){
				
				// Recursion visits children after the node's own attributes, so a nested element's
				// method follows its parent's.
				getValue(temp.getChildNodes(),obj);
			}
			
		}
	}
	public void readXml(){
		String[] appList = new String[] {"APM","OPM"};
		int listSize = appList.length;
		for(int i=0; i<listSize; i++){
			String app =appList[i];
			xmlReading(app);
		}
	}
	
	public ArrayList<String> getURL(String app,String apikey,String urlstr){
		getTime();
		ArrayList urllist =new ArrayList();
		// Both config files are read only when nothing is cached yet; a later getURL reuses the
		// loaded maps.
		if(chm.isEmpty()){
			readXml();
		}
		
		Attributes obj =(Attributes)chm.get(app);
		int size = obj.getMethodSize();
		String[] method =new String[size];
		urlstr+=obj.getPath();
		method=obj.getMethod();
		
		for(int count=0;count<size;count++){
			String mthd=method[count];
			String temp=urlstr+mthd;
			String attr;
			if(app.equalsIgnoreCase("OPM")){
				temp=temp+"?"+"apiKey="+apikey;}else{
					temp=temp+"?"+"apikey="+apikey;
				}
			
			HashMap hashmap =new HashMap();
			hashmap=obj.getAttributes(mthd);
			Iterator ir=hashmap.keySet().iterator();
			while(ir.hasNext()){
				attr = ir.next().toString();
				// fromTime and toTime become formatted timestamps, time becomes the raw start
				// millis, and any other attribute is copied as its configured value.
				if(attr=="fromTime"){
				temp=temp+"&"+attr+"="+sdf.format(stime);
				
				
				}
				else if(attr=="toTime"){
					temp=temp+"&"+attr+"="+edf.format(etime);}
				else if(attr=="time"){
					temp=temp+"&"+attr+"="+stime;
				}else{
					temp=temp+"&"+attr+"="+hashmap.get(attr).toString();
				}
			}
			
			urllist.add(temp);
			
		}
		return urllist;
	}
	 /**
	  * Sets the window to the last 60 seconds. etime is now and stime is 60000 ms earlier, and
	  * both formatters use the agent's configured time zone.
	  */
	 public void getTime(){
		 TimeZone tz =TimeZone.getTimeZone(ServerAgentConstants.getAgentTimeZone());
			sdf.setTimeZone(tz);
			edf.setTimeZone(tz);
			etime=System.currentTimeMillis();
			stime=etime-60000;
	 }
	
	
	}
