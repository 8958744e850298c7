/*
 * Holds the parsing settings for one monitored entity: which named values to take from command
 * output, at which line and token, with optional per-name parse options and threshold, severity
 * and history flags. Names, lines and tokens sit in three parallel lists that share a position
 * index, so position i of each describes the same value. addToAllLists is the call that keeps them
 * aligned and counts entries in parseListCount. Options are attached per name only after that name
 * is in the name list.
 */
package com.calvodex.eum.servermonitor.datacollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class EntityObject{
	/**
	 * Option-type codes: setParseOption stores a value under the decimal text of the code, "0" or
	 * "1", so getParseOption must be given the same constant to read it back.
	 */
	static public final int IGNORE_CHARS_FROM = 0;
	static public final int EXPRESSION = 1;

	public EntityObject() {
	}

	public EntityObject(String eid,String ename,boolean parseAll) {
		entityId = eid;
		entityCategory = ename;
		this.parseAll = parseAll;
	}
	String storeValue = null;
	String units = null;
	String thresholdName = null;
	String applyThresholdOver = null;
	String entityCategory = null;

	int linesToSkip = 0;
	boolean comparePreValue = false;
	int severity = -1;
	int entityToken = -1;
	String description = null;
	String entityId = null;
	String entityName = null;

	public void addName(String newName) {
		nameList.add(newName);
	}

	/**
	 * Only the upper bound is checked, so a position past the end gives null, while a negative
	 * position reaches ArrayList.get and throws.
	 */
	public String getName(int position) {
		if (position < nameList.size())
			return (String) nameList.get(position);
		else
			return null;
	}

	public void addLine(String Line) {
		lineList.add(Line);
	}

	/**
	 * The line list can hold Strings from addLine or Integers from addToAllLists, so both are
	 * turned into an int here; a non-numeric String makes parseInt throw NumberFormatException.
	 */
	public int getLine(int position) {
		if (position < lineList.size()) {
			Object line = lineList.get(position);
			if (line instanceof String)
				return Integer.parseInt((String) line);
			return ((Integer) line).intValue();
		} else
			return -1;
	}

	public void addToken(int token) {
		tokenList.add(new Integer(token));
	}

	public int getToken(int position) {
		if (position < tokenList.size())
			return ((Integer) tokenList.get(position)).intValue();
		else
			return -1;
	}

	/**
	 * Returns false, storing nothing, when the name is not yet in the name list or the option type
	 * is neither "ignoreCharsFrom" nor "expression". Setting the same type again for a name
	 * overwrites it; for example "expression" on "cpu" is stored under key "1" in that name's
	 * Properties.
	 */
	public boolean setParseOption(String name, String optionType, String optionValue) {
		int optType;
		if (!nameList.contains(name)) {
			return false;
		}

		if (optionType.equals("ignoreCharsFrom"))
			optType = IGNORE_CHARS_FROM;
		else if (optionType.equals("expression"))
			optType = EXPRESSION;
		else
			return false;
		Properties optionProps = (Properties) optionsList.get(name);
		if (optionProps == null) {
			optionProps = new Properties();
			optionProps.setProperty(Integer.toString(optType), optionValue);
		} else {
			optionProps.setProperty(Integer.toString(optType), optionValue);
		}
		optionsList.put(name, optionProps);
		return true;
	}

	public boolean doesOptionExist(String name) {
		return optionsList.containsKey(name);
	}

	/**
	 * The name must already have options (see doesOptionExist); for a name with none, options is
	 * null and the getProperty call throws NullPointerException.
	 */
	public String getParseOption(String name, int optionType) {
		Properties options = (Properties) optionsList.get(name);
		return options.getProperty(Integer.toString(optionType));
	}

	public Properties getParseOptionList(String name) {
		return (Properties) optionsList.get(name);
	}

	ArrayList nameList = new ArrayList();
	ArrayList lineList = new ArrayList();
	ArrayList tokenList = new ArrayList();
	Hashtable optionsList = new Hashtable();
	int parseListCount = 0;
	boolean parseAll = false;
	boolean storeHistory = false;

	/**
	 * Appends to all three lists at once and counts the entry only while their sizes still match.
	 * If addName was earlier called alone, sizes become for example 2, 1, 1 after this call, so
	 * the count is set to -1 and returned as -1.
	 */
	public int addToAllLists(String name, int line, int token) {
		nameList.add(name);
		lineList.add(new Integer(line));
		tokenList.add(new Integer(token));
		if((nameList.size() == lineList.size())
			&& (nameList.size() == tokenList.size())){
			parseListCount++;
		}else{
			parseListCount = -1;
		}
		return parseListCount;
	}

	private Hashtable parseObjects = new Hashtable();
	private String severityName = null;
	/**
	 * Returns the table held in the field, so changes by the caller and removeParseObject act on
	 * the same object.
	 */
	public Hashtable getAllParseObjects(){
		return parseObjects;
	}

	public void setStoreValue(String storeValue){
		this.storeValue = storeValue;
	}
	
	public String getStoreValue(){
		return storeValue;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getUnits() {
		return units;
	}

	public String getThresholdName(){
		return thresholdName;
	}
	
	public void setThresholdName(String thName){
		this.thresholdName = thName;
	}
	public void setApplyThresholdOver(String expr){
		this.applyThresholdOver = expr;
	}
	
	public String getApplyThresholdOver(){
		return applyThresholdOver;
	}

	public String getCategory(){
		return entityCategory;
	}
	public void setCategory(String category){
		this.entityCategory = category;
	}
	
	public int getLinesToSkip(){
		return linesToSkip;
	}
	
	public void setLinesToSkip(int skip){
		this.linesToSkip = skip;
	}
	
	public boolean getComparePreValue(){
		return this.comparePreValue;
	}
	public void setComparePreValue(boolean cmpPreVal){
		this.comparePreValue = cmpPreVal;
	}
	boolean diffThresholdValue = false;
	
	public boolean getDiffThreshold(){
		return this.diffThresholdValue;
	}
	
	public void setDiffThreshold(boolean diffThVal){
		this.diffThresholdValue = diffThVal;
	}
	
	public int getSeverity(){
		return this.severity;
	}
	public void setSeverity(int severity){
		this.severity = severity;
	}
	
	public void setSeverityName(String sevName){
		this.severityName = sevName;
	}
	
	public String getSeverityName(){
		return this.severityName;
	}

	public int getEntityToken(){
		return this.entityToken;
	}
	public void setEntityToken(int token){
		this.entityToken = token;
	}

	public String getDescription(){
		return this.description;
	}

	public void setDescription(String description){
		this.description = description;
	}
	public String getEntityId(){
		return this.entityId;
	}
	public void setEntityId(String id){
		this.entityId = id;
	}

	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String name){
		this.entityName = name;
	}
	public int getParseListCount(){
		return parseListCount;
	}

	public void setParseListCount(int count){
		this.parseListCount = count;
	}

	public boolean getParseAll(){
		return parseAll;
	}
	public void setParseAll(boolean parseAll){
		this.parseAll = parseAll;
	}
	public boolean getStoreHistory(){
		return storeHistory;
	}
	public void setStoreHistory(boolean stHistory){
		this.storeHistory = stHistory;
	}
	/**
	 * True when both strings are null or both are non-null and equal.
	 */
	private boolean compareString(String str,String str1){
		if((str == null && str1 != null)
			|| (str != null && str1 == null)){
			return false;
		}else if(str != null && str1 != null){
			  if(!str.equals(str1)){
				  return false;
			  }
		  }
		return true;
	}
/**
 * Requires equal sizes, then checks only that each key of the first table is present in the
 * second; the values themselves are not compared.
 */
private boolean compareHashProp(Hashtable prop,Hashtable prop1){
		if((prop == null) && (prop1 == null)){
			return true;
		}else if((prop == null && prop1 != null)
			|| (prop != null && prop1 == null)
			|| (prop.size() != prop1.size())){
			return false;
		}
		String key;
		Object obj,obj1;
		Enumeration en = prop.keys();
		while(en.hasMoreElements()){
			key = (String)en.nextElement();
			obj = prop.get(key);
			obj1 = prop1.get(key);
			if((obj != null || obj1 != null) && 
			(obj == null && obj1 != null 
			||obj != null && obj1 == null)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Lists match when both are null, or have the same size and equal String elements at each
	 * index; elements are cast to String.
	 */
	private boolean compareArrayList(ArrayList prop1,ArrayList prop2){
		if((prop1 == null) && (prop2 == null)){
			return true;
		}else if((prop1 == null && prop2 != null)
			|| (prop1 != null && prop2 == null)
			|| (prop1.size() != prop2.size())){
			return false;
		}
		for(int i = 0;i < prop1.size();i++){
			String str = (String)prop1.get(i);
			String str1 = (String)prop2.get(i);
			if(!str.equals(str1)){
				return false;
			}
		}
		return true;
	}

	public void removeParseObject(String name){
		parseObjects.remove(name);
	}
}
