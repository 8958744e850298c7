package com.calvodex.eum.dns.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.Properties;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * usage : 
 * giving NSname will return support Properties containing ip & additional name
 */
public class NSResolver {

	public static Cache cache = null;
	public static NSResolver nsResolver = null;
	public static final String MODULE = "COMMONDC";

	/**
	 * Lazy init with no locking: two threads entering together can each build a resolver and a
	 * Cache, and the later assignment replaces the earlier one.
	 */
	public static NSResolver getInstance() {
		if (nsResolver == null) {
			nsResolver = new NSResolver();
			cache = new Cache();
			// -1 asks dnsjava for an unbounded max cache TTL, so answers stored here are not
			// expired by age.
			cache.setMaxCache(-1); // -1 means cache is preserved permanently => (INTEGER.MAX)
		}
		return nsResolver;
	}
	
	/**
	 * helping method to obtain parent domain name
	 * @param host
	 * @return the host name without its first label
	 */
	public String getDomainName(String host) {
		String[] tokens = host.split("\\.");
		String domain = "";
		for (int i = 1; i < tokens.length; i++) {
			domain = domain + "." + tokens[i];
		}
		if (domain.length() > 0) {
			domain = domain.substring(1, domain.length());
		}
		return domain;
	}
	
	/**
	 * method resolved an hostname to its correspond nsRecord and returns the additionalName
	 * and its IP address inside Properties inside ArrayList
	 * each Properties holds the keys "additionalname" and "ip"
	 * @param hostname
	 * @return
	 */
	public ArrayList<Properties> resolve(String hostname){
		return this.resolve(hostname, false);
	}
	
	public ArrayList<Properties> resolve(String hostname, boolean retry) {
		ArrayList<Properties> list = new ArrayList<Properties>();
		try {
		Lookup nslookup = new Lookup(hostname, Type.NS);
		nslookup.setCache(cache);
		Record[] records = nslookup.run();
		if (records != null) {
				for (int i = 0; i < records.length; i++) {
					Properties props = new Properties();
					NSRecord ar = (NSRecord) records[i];
					String additionalName = ar.getAdditionalName().toString();
					// Drops the trailing root dot of the absolute name, e.g. "ns1.example.com." to
					// "ns1.example.com".
					additionalName = additionalName.substring(0,additionalName.length() - 1);
					props.setProperty("additionalname", additionalName);

					Lookup alookup = new Lookup(ar.getAdditionalName(), Type.A);
					alookup.setCache(cache);
					Record[] nsrecord = alookup.run();
					// Only the first A record is used; if the A lookup returns null this name
					// server is skipped and the loop continues with the next one.
					if (nsrecord == null || nsrecord.length == 0) {
						continue;
					}
					ARecord arecord = (ARecord) nsrecord[0];
					String ip = arecord.getAddress().getHostAddress();
					// getHostAddress() gives the bare IP text without any host name part.
					props.setProperty("ip", ip);
					list.add(props);
				}
			}else{
				EUMLog.log(MODULE, "NSResolver("+hostname+") : No Records Found");
			}
		} catch (Exception e) {
			EUMLog.log(MODULE,
			           "NSResolver("+hostname+") : Exception : " + e);
			EUMLog.log(MODULE,Util.getStackTrace(e));
		}
		EUMLog.log(MODULE,
		           "NSResolver("+hostname+") : " + list);
		// One retry only: the parent domain is tried with retry=true, so recursion stops after a
		// single level.
		if(list.isEmpty() && !retry){
			String domain = getDomainName(hostname);
			EUMLog.log(MODULE," list is empty , hence trying with parent domain name : "+domain);
			list = resolve(domain, true);
		}
		return list;
	}
}
