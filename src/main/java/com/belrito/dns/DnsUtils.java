package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * This class provides interface for different DNS query methods. 
 */
public class DnsUtils {
	public static final String TAG = "DnsUtils";
	
	public static final int RTV_Undefined = -1;
	
	/** The A RR type */
	public static final int RTV_A = 1;
	/** The AAAA RR type */
	public static final int RTV_AAAA = 28;
	
	/** The SRV RR type */
	public static final int RTV_SRV = 33;
	/** The NAPTR RR type */
	public static final int RTV_NAPTR = 35;
		
	public static native void initialize();
	public static native boolean startDaemon();
	public static native boolean stopDaemon();
	
	/** Returns the local network addresses, each followed by the name of its interface. 
	 */
	public static String[] getIPAddresses() {
		ArrayList<String> ipList = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface nic = (NetworkInterface) interfaces.nextElement();
				Enumeration<InetAddress> addresses = nic.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress) addresses.nextElement();
					ipList.add(inetAddress.getHostAddress().toString() + " / " + nic.getName());
				}
			}
		} catch (SocketException e) {
			Logger.v(TAG, "CONN_MGR Local address getIPAddresses failed");
			e.printStackTrace();
		}
		// Never null: on SocketException the addresses gathered before the failure are still
		// returned, possibly none.
		return ipList.toArray(new String[ipList.size()]);		
	}
		
	public static void printIPAddresses(String[] allIPs) {
		for (String s : allIPs) {
			Logger.v(TAG, "CONN_MGR Local address: " + s);
		}
	}
	
	/**
	 * Resolve DNS queries for NAPTR and SRV types. 
	 * It returns multidimensional array: rows for every found RR record, and 
	 * columns for each attribute of the RR record (5 for SRV, 2 for NAPTR). 
	 * 
	 * @param recordType RR type.
	 * @param host DNS name for resolution.
	 * @return result multidimensional array or null.
	 */
	public static String[][] resolveDNSHost(int recordType, String host) {
		if (TextUtils.isEmpty(host)) {
			Logger.v(TAG, "DNS_MGR empty host, type: " + recordType);
			return null;
		}
		
		// The step defaults to 2 columns for NAPTR, and SRV raises it to 5. Only these two types
		// get past the switch; any other type returns null before a lookup.
		int
		step = 2,
		q = 0,
		t = RTV_Undefined;
		
		switch(recordType) {
			case RTV_SRV:
				step = 5;
				t = RTV_SRV;
				break;
				
			case RTV_NAPTR:
				t = RTV_NAPTR;
				break;
				
			default:
				Logger.v(TAG, "DNS_MGR bad type: " + recordType);
				return null;
		}

		String[][] result = null;
		try {
			Lookup l = new Lookup(host, t);
			Record[] records = l.run();
			// a result code of 0 means the lookup succeeded
			if (l.getResult() == 0) {
				int recCnt = records.length;
				// One row per record: SRV rows hold target, priority, weight, port and TTL; NAPTR
				// rows hold replacement and service.
				result = new String[recCnt][step];
				q = 0;
				for (Record x : records) {
					String[] tmp = new String[step];
					switch(t) {
						case RTV_SRV :
							SRVRecord srv = (SRVRecord) x;
							
							tmp[0] = srv.getTarget().toString(); 
							tmp[1] = Long.toString(srv.getPriority());
							tmp[2] = Long.toString(srv.getWeight());
							tmp[3] = Long.toString(srv.getPort());
							tmp[4] = Long.toString(srv.getTTL());
							
							break;
							
						case RTV_NAPTR :
							NAPTRRecord naptr = (NAPTRRecord) x;
							
							tmp[0] = naptr.getReplacement().toString();
							tmp[1] = naptr.getService().toString();
							
							break;
					}
					result[q] = tmp;
					q++;
				}
			} else {
				Logger.e(TAG, "DNS_MGR Bad result: " + l.getResult() + ", error: " + l.getErrorString());
			}
		} catch (Exception e) {
			Logger.e(TAG, "DNS_MGR " + e.getMessage());
		}
		
		return result;
	}

	static {
		// Loaded in this order when the class initializes, before any native method here can run.
		System.loadLibrary("UCLoggerCore");
		System.loadLibrary("UCUtilsCore");
		System.loadLibrary("DNS");
		// Set at class initialization, so it is in place before resolveDNSHost builds any Lookup.
		System.setProperty( "dnsjava.options", "verbose=true" );
	}
}
