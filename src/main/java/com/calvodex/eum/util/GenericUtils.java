package com.calvodex.eum.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.http.conn.util.InetAddressUtils;

public class GenericUtils {

	/**
	 * Sorts in place with IPv6 first.
	 */
	public static void sortInetAddressess(Object inetAddrList){
		sortInetAddressess(inetAddrList, true);
	}

	/**
	 * While sorting with elements of type InetAddress,  a InetADdress
	 * is taken as IPv6 if its HostAddress is inside InetAddressUtils.isIPv6Address(),
	 * all other HostAddress are taken as IPv4, that includes Host name
	 *
	 * @param inetAddrList Can be either List<InetAddress> or InetAddress[]
	 * @param ipv6First If set as true puts IPv6 before IPv4,else IPv4 before IPv6
	 */
	public static void sortInetAddressess(Object inetAddrList, boolean ipv6First){
		// Scores IPv6 as 1 and everything else, host names included, as 0, so sorting groups
		// addresses by family only.
		class IACompartor implements Comparator<InetAddress>{

			@Override
			public int compare(InetAddress o1, InetAddress o2) {

				int o1Score = 0;
				int o2Score = 0;

				if(InetAddressUtils.isIPv6Address(o1.getHostAddress()))
					o1Score = 1;
				if(InetAddressUtils.isIPv6Address(o2.getHostAddress()))
					o2Score = 1;

				// Only ties give 0; the sorts are stable, so order inside each family is kept.
				return (o1Score == o2Score ? 0: (o1Score < o2Score ? -1: 1));
			}

		}

		// Reversing the comparator moves score 1, the IPv6 entries, to the front.
		if(ipv6First){
			// Anything that is not a List is cast to InetAddress[]; other types throw
			// ClassCastException.
			if(inetAddrList instanceof List){
				Collections.sort((List<InetAddress>)inetAddrList, Collections.reverseOrder(new IACompartor()));
			}
			else{
				Arrays.sort((InetAddress[])inetAddrList, Collections.reverseOrder(new IACompartor()));
			}
		}
		else{
			if(inetAddrList instanceof List){
				Collections.sort((List<InetAddress>)inetAddrList, new IACompartor());
			}
			else{
				Arrays.sort((InetAddress[])inetAddrList, new IACompartor());
			}
		}
	}

	/**
	 * Resolves the host and returns its addresses as a list
	 * @param host
	 * @return list of resolved addresses
	 * @throws UnknownHostException
	 */
	public static List<InetAddress> resolveHostReturnAsList(String host) throws UnknownHostException{
		InetAddress[] inetAddresses = resolveHost(host);
		List<InetAddress> inetAddressesList = new ArrayList<InetAddress>();
		// Copied into an ArrayList so callers get a list they can grow, unlike the fixed-size
		// Arrays.asList view.
		inetAddressesList.addAll(Arrays.asList(inetAddresses));
		return inetAddressesList;
	}

	/**
	 *
	 * @param host
	 * @return array with minimum of one element
	 * @throws UnknownHostException
	 */
	public static InetAddress[] resolveHost(String host) throws UnknownHostException{
		InetAddress[] inetAddresses = InetAddress.getAllByName(host);
		return inetAddresses;
	}


	/**
	 * Returns IPv6 addresses
	 * @param inetAddr
	 * @return IPv6 addresses or empty array
	 */
	public static InetAddress[] getOnlyIPv6InetAddressess(InetAddress[] inetAddr){
		List<InetAddress> inet6List = new ArrayList<InetAddress>();
		for (InetAddress ia : inetAddr) {
			//If host name comes as param in the argument, it is taken as IPv4.
			if(InetAddressUtils.isIPv6Address(ia.getHostAddress()))
				inet6List.add(ia);
		}
		return inet6List.toArray(new InetAddress[inet6List.size()]);
	}

	/**
	 * Returns IPv6 addresses
	 * @param inetAddr
	 * @return IPv6 addresses (can be empty list)
	 */
	public static List<InetAddress> getOnlyIPv6InetAddressess(List<InetAddress> inetAddr){
		List<InetAddress> inet6List = new ArrayList<InetAddress>();
		for (InetAddress ia : inetAddr) {
			//If host name comes as param in the argument, it is taken as IPv4.
			if(InetAddressUtils.isIPv6Address(ia.getHostAddress()))
				inet6List.add(ia);
		}
		return inet6List;
	}

	/**
	 * Returns IPv4 addresses
	 * @param inetAddr
	 * @return IPv4 addresses (can be empty array)
	 */
	public static InetAddress[] getOnlyIPv4InetAddressess(InetAddress[] inetAddr){
		List<InetAddress> inet4List = new ArrayList<InetAddress>();
		for (InetAddress ia : inetAddr) {
			// Host addresses that are neither IPv4 nor IPv6 are left out of both filtered results.
			if(InetAddressUtils.isIPv4Address(ia.getHostAddress()))
				inet4List.add(ia);
		}
		return inet4List.toArray(new InetAddress[inet4List.size()]);
	}

	/**
	 * Returns IPv4 addresses
	 * @param inetAddr
	 * @return IPv4 addresses (can be empty list)
	 */
	public static List<InetAddress> getOnlyIPv4InetAddressess(List<InetAddress> inetAddr){
		List<InetAddress> inet4List = new ArrayList<InetAddress>();
		for (InetAddress ia : inetAddr) {
			if(InetAddressUtils.isIPv4Address(ia.getHostAddress()))
				inet4List.add(ia);
		}
		return inet4List;
	}

	public static void printIPAddr(InetAddress[] addresses, Log log){
		log.debug("List of IPs="+Arrays.asList(addresses) );
	}
}
