/*
 * Loads configuration once, when the class is loaded: OEM overrides, EUMServer.properties, and a
 * localized key-to-text table chosen from the server country and language, and it also passes the
 * thread-pool settings on to ObjectHolder. getString looks a key up in the OEM properties first,
 * then in the localized table, and otherwise returns the key itself. The other helpers format
 * dates, numbers and byte sizes through one shared NumberFormat.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class FormatUtil {
	
	/**
	 * Shared by all formatting methods; each formatBytesTo method sets 1 to 2 fraction digits for
	 * its call and then sets them back to 0, so formatNumber prints whole numbers.
	 */
	private static NumberFormat numberFormat = NumberFormat.getInstance();
	public static HashMap keyVsValue=new HashMap();
	
	public static String country="US";
	
	public static String language="en";
	
	public static String file_country_language = "EnglishToNative.properties";
	
	public static Properties oEMProps = new Properties();
	public static Properties prop=new Properties();
	static {
		// Runs at class load, so every path is built from whatever the eum.home system property
		// holds at that moment.
		loadProps();
	}
	
	
	public static void loadProps() {
		FormatUtil.oEMProps=Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"OEM.properties");
		if(FormatUtil.oEMProps==null){
			FormatUtil.oEMProps=new Properties();
		}
		FormatUtil.prop=Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"EUMServer.properties");
		
		// Any agent.threadpool value other than "false", in any case, turns the pool on; if the
		// key is absent, ObjectHolder is left unchanged.
		if(FormatUtil.prop!=null && FormatUtil.prop.containsKey("agent.threadpool")) 
		{
			try{
				if(FormatUtil.prop.containsKey("agent.version")){
				}
				String needed=""+FormatUtil.prop.getProperty("agent.threadpool");
				if(needed!=null && needed.equalsIgnoreCase("false"))
				{
					ObjectHolder.getInstance().setThreadPollNeeded(false);
				}
				else{
					ObjectHolder.getInstance().setThreadPollNeeded(true);
				}	
			}
			catch(Exception e)
			{
				ObjectHolder.getInstance().setThreadPollNeeded(true);
			}
		}
		if(FormatUtil.prop!=null && FormatUtil.prop.containsKey("agent.threadpoolsize")) 
		{
			// An agent.threadpoolsize value that does not parse as an int falls back to 100.
			int threadSize=100;
			try{
				threadSize=Integer.parseInt(""+FormatUtil.prop.getProperty("agent.threadpoolsize"));
			}
			catch(Exception e)
			{
				threadSize=100;	
			}
			ObjectHolder.getInstance().setThreadPoolSize(threadSize);	
		}
		// Both keys must be present. US with en maps to the base file; for example language fr and
		// country FR give EnglishToNative_fr_FR.properties.
		if(FormatUtil.prop!=null && FormatUtil.prop.containsKey("eum.server.country") && FormatUtil.prop.containsKey("eum.server.language")) {
			country=FormatUtil.prop.getProperty("eum.server.country");
			language=FormatUtil.prop.getProperty("eum.server.language");
			if((country != null) && (language != null)){
				if(country.equals("US") && language.equals("en"))file_country_language="EnglishToNative.properties";
				else file_country_language="EnglishToNative_"+language+"_"+country+".properties";
			}	
		}
		// The file is looked up under html/ plus the lower-cased country, for example html/fr/. If
		// it is missing, the English table in html/en is used instead. putAll merges into
		// keyVsValue, so calling loadProps again adds keys and keeps the old ones.
		File f=new File(System.getProperty("eum.home")+File.separator+"html"+File.separator+country.toLowerCase()+File.separator+file_country_language);
		if(f.exists()){
			FormatUtil.keyVsValue.putAll(Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"html"+File.separator+country.toLowerCase()+File.separator+file_country_language));
		}else{
			file_country_language="EnglishToNative.properties";
			Properties p =Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"html"+File.separator+"en"+File.separator+file_country_language);
			if(p!=null){
				keyVsValue.putAll(p);
			}
		}
	}
	
	/**
	 * Precedence is OEM.properties, then the localized table, then the key itself, so an unknown
	 * key is shown as its own text.
	 */
	public static String getString(String i18nKey) {
		if(FormatUtil.oEMProps.containsKey(i18nKey)){
			return (String)FormatUtil.oEMProps.get(i18nKey);
		}
		if(FormatUtil.keyVsValue.containsKey(i18nKey)){
			return (String)FormatUtil.keyVsValue.get(i18nKey);
		}
		return i18nKey;
	}
	
	
	public static String getString(String i18nKey, Object[] replaceableParams)
	{
		// The looked-up text is a MessageFormat pattern; for example "Hello {0}" with {"Bob"}
		// gives "Hello Bob".
		return MessageFormat.format(getString(i18nKey), replaceableParams);
	}

	/**
	 * val must be epoch milliseconds as text. Text that does not parse is returned unchanged, and
	 * null returns null.
	 */
	public static String formatDT(String val){
		if(val == null){
			return val;
		}
		try{
			val = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(Long.parseLong(val)));
		}catch(Exception e){}
		
		return val;
	}

	public static String formatNumber(long val)
	{
		try{
			return numberFormat.format(val);
		}catch(Exception e){}
		return String.valueOf(val);
	}	
	
	/**
	 * Returns null for null. Text that does not parse as a long is returned as it is; otherwise
	 * the number is grouped in the default locale.
	 */
	public static String formatNumber(Object val){
		String retStr = "";
		if(val == null){
			return null;
		}
		retStr = val.toString();
		try{
			retStr = numberFormat.format(Long.parseLong(val.toString()));
		}catch(Exception e){}
		return retStr;
	}

	public static String formatBytesToKB(String val){
		if(val == null){
			return val;
		}
		String retStr = val;
		try{
			numberFormat.setMinimumFractionDigits(1);
			numberFormat.setMaximumFractionDigits(2);
			// Divides by 1024; for example "1536" gives 1.5 in the default locale.
			val = numberFormat.format(Double.parseDouble(val) / 1024);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);
		}catch(Exception e){}
		return val;
	}

	public static String formatBytesToMB(String val){
		if(val == null){
			return val;
		}
		String retStr = val;
		try{
			numberFormat.setMinimumFractionDigits(1);
			numberFormat.setMaximumFractionDigits(2);
			// 1048576 is 1024 times 1024.
			val = numberFormat.format(Double.parseDouble(val) / 1048576);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);
		}catch(Exception e){}
		return val;
	}
	public static String roundOff(double d){
		return roundOff(d, 2);
	}
	public static String roundOff(double d, int numbersAfterDecimals){
		// new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below
		// that value, rounds to 2.67 and not 2.68.
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(numbersAfterDecimals, BigDecimal.ROUND_HALF_UP);
		return bd.toString();
	}
	public static String formatBytesToGB(String val){
		if(val == null){
			return val;
		}
		String retStr = val;
		try{
			numberFormat.setMinimumFractionDigits(1);
			numberFormat.setMaximumFractionDigits(2);
			// 1073741824 is 1024 to the third power.
			val = numberFormat.format(Double.parseDouble(val) / 1073741824);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);
		}catch(Exception e){}
		return val;
	}
	
	public static String getOEMString(String key){
		if(oEMProps.containsKey(key)){
			return oEMProps.getProperty(key);
		}else{
			// getString checks oEMProps again and then falls back to the localized table or the
			// key itself.
			return getString(key);
		}
		
	}
	
	public static String getProductName(){
		if(oEMProps.containsKey("product.name")){
			return oEMProps.getProperty("product.name");
		}else{
			return getString("product.name");
		}
	}
	
	public static String getSupportMailId(){
		if(oEMProps.containsKey("support.mail")){
			return oEMProps.getProperty("support.mail");
		}else{
			return getString("support.mail");
		}
	}
	public static String getProductVersion(){
		// Reads EUMServer.properties, which loadProps loaded; the method returns an empty string
		// when the key is absent.
		if(prop.containsKey("agent.version")){
			return prop.getProperty("agent.version");
		}else{
			return "";
		}
	}
	public static String getBuildNumber(){
		if(prop.containsKey("agent.buildnumber")){
			return prop.getProperty("agent.buildnumber");
		}else{
			return "";
		}
	}
	public static void main(String[] args) {
	}
	
	/**
	 * Replaces each non-overlapping match from left to right; for example "a.b.c" with "." and "/"
	 * gives "a/b/c".
	 */
	public static String findReplace(String source,String find,String replace)
	{		
		String des="";
		
		while(source.indexOf(find)!=-1)
		{
			des=des+source.substring(0,source.indexOf(find));
			des=des+replace;
			source=source.substring(source.indexOf(find)+find.length());
		}
		des=des+source;
		
		return des;
	}


	public static String getContentsAsString(String fileNameArg) throws IOException
	{
		RandomAccessFile rda = null;
		try
		{
			rda = new RandomAccessFile(fileNameArg, "r");
			// The whole file is read into memory and decoded with the platform default charset.
			byte[] bt = new byte[(int)rda.length()];
			rda.readFully(bt);

			return new String(bt);
		} finally 
		{
			// Errors from close are ignored, so they do not replace the result or the exception
			// from the read.
			if (rda != null)
			{
				try
				{
					rda.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
}
