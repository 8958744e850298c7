/*
 * Holds one app's base path and a map from each method name to its attribute map (attribute name
 * to value). getMethod and getMethodSize report the method keys in HashMap iteration order.
 */
package com.calvodex.eum.alarmcentral.utilities;

import java.util.HashMap;
import java.util.Iterator;

public class Attributes {

	String path;
	HashMap<String, HashMap> hm =new HashMap<String, HashMap>();
	 Attributes(){
		
		
	}
	public void setPath(String newpath){
		this.path=newpath;
		
	}
	/**
	 * Putting an existing method name replaces its earlier attribute map.
	 */
	public void mapAttributes(String method,HashMap hmap){
		hm.put(method, hmap);
		
		
	}
	public String getPath(){
		return path;
	}
	
	public String[] getMethod(){
		String[] method =new String[hm.keySet().size()];
		Iterator<String> itr = hm.keySet().iterator();
		int i=0;
		while(itr.hasNext()){
			
			method[i]=itr.next().toString();
			
			i++;
		}
		
		return method;
	}
	public int getMethodSize(){
		return hm.keySet().size();
	}
	public HashMap getAttributes(String key){
		
		return hm.get(key);
	}
	
	}
