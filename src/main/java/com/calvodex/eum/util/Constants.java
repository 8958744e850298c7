/*
 * Holds the agent's startup settings and its shared codes. A static initializer reads two optional
 * property files from the conf folder under the eum.home system property. Values found there
 * override three mutable defaults, and then logging is set up for the real-browser agent. The
 * getters and setters below read and write the same static fields the initializer fills.
 * Everything else is fixed numeric or string codes for errors, states, commands and monitor types,
 * and these are compared by value elsewhere.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Logger;

/**
 * All members are static and used through the class name. The JVM runs the initializer once, on
 * first active use, such as reading a non-final field or calling a method. Reading a compile-time
 * constant such as URL or HTTP_ERROR does not trigger it, because those values are copied into the
 * calling class when it is compiled.
 */
public class Constants {
	
    /**
     * Defaults to true. It is replaced only when geckoprops.conf exists and defines the key.
     * Boolean.parseBoolean treats any value other than "true" (ignoring case) as false, so "yes"
     * turns it off.
     */
    public static boolean useQueueManagerForRealBrowser = true;
    
    /**
     * Stays 9999 unless urlsubagent.conf sets subagent.port or setSubAgentPort is called.
     */
    private static int subagentPort = 9999;
    /**
     * These two initializers must stay above the static block. Java runs static initializers in
     * text order, so an initializer placed after the block would overwrite the values read from
     * the files.
     */
    private static boolean isSubagentRequired = true;
    
    static {
        // Two separate Properties objects keep the files' keys apart, so a key in one file has no
        // effect on reads from the other.
        java.util.Properties prop = new java.util.Properties();
        java.util.Properties subagentProperties = new java.util.Properties();
        // The streams are declared outside the try so the finally block can close whichever ones
        // were opened. A null stream means its file was absent or was never reached.
        FileInputStream in = null;
        FileInputStream sabagentPIn = null;
        try {
            // If eum.home is unset, string concatenation turns the null into the text "null". The
            // path then becomes relative to the working directory, and the defaults stay unless
            // such a file happens to exist there.
            File gecko = new File(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"geckoprops.conf");
            // A missing file is not treated as an error; the defaults are simply kept.
            if(gecko.exists()) {
                in = new FileInputStream(gecko);
    
                prop.load(in);
                
                // The null check keeps the default when the key is absent, instead of letting
                // parseBoolean(null) return false.
                if(prop.getProperty("useQueueManagerForRealBrowser") != null){
                	useQueueManagerForRealBrowser = Boolean.parseBoolean(prop.getProperty("useQueueManagerForRealBrowser"));
                }
            }
            
            // This read sits in the same try as the first file. An exception while loading
            // geckoprops.conf therefore skips this file, and the port and flag keep their
            // defaults.
            File subagentP = new File(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"urlsubagent.conf");
            if(subagentP.exists()) {
                sabagentPIn = new FileInputStream(subagentP);
                subagentProperties.load(sabagentPIn);
                if(subagentProperties.getProperty("subagent.port") != null){
                	// Passes the current value, 9999 unless already changed, to Util.parseInt
                	// along with the text from the file.
                	subagentPort = Util.parseInt(subagentProperties.getProperty("subagent.port"), subagentPort);
                }
                
                // Uses get rather than getProperty for the presence test. Properties.load stores
                // only String values, so both see the same keys here.
                if(subagentProperties.get("isSubagentRequired") != null){
                	// Boolean.valueOf(String) gives true only for "true" in any case, so a value
                	// of "1" turns the subagent off.
                	isSubagentRequired = (Boolean.valueOf(subagentProperties.getProperty("isSubagentRequired")));
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed file, is only printed to standard error. Class
            // initialization continues with whatever values were assigned before the failure.
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed in one try. The null guards skip files that were never
                // opened.
                if(in != null) in.close();
                if(sabagentPIn != null) sabagentPIn.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        
        // This is a separate try, so logging is still attempted after a configuration failure, and
        // a logging failure cannot abort class initialization.
        try {
            // The null test runs before equals to avoid a NullPointerException when the property
            // is unset. The match is case-sensitive, so "TRUE" does not enable logging.
            if(System.getProperty("realBrowserAgent") != null && System.getProperty("realBrowserAgent").equals("true")) {
                // Runs before REALBROWSER_LOGS further down is assigned, because static
                // initializers run in text order.
                EUMLog.initializeLog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the port from the file, the 9999 default, or the last value given to
     * setSubAgentPort. The first call triggers class initialization, so the files are read before
     * this returns.
     */
    public static int getSubAgentPort() {
        return subagentPort;
    }
    /**
     * Replaces the port for the rest of the JVM's life. There is no range check, so 0 or a
     * negative number is stored as given.
     */
    public static void setSubAgentPort(final int port) {
        subagentPort = port;
    }
    /**
     * Overrides the isSubagentRequired value read from urlsubagent.conf. The field is read back
     * through isSubagentRequired().
     */
    public static void setSubagentRequired(final boolean isSubagentRequired) {
        Constants.isSubagentRequired = isSubagentRequired;
    }
    public static boolean isSubagentRequired() {
        return isSubagentRequired;
    }
    
	/**
	 * This is a compile-time constant, so its text is copied into classes that use it. Changing it
	 * means recompiling those classes, and the same holds for every final primitive or String
	 * literal below.
	 */
	public static final String ERROR_MSG_SEPARATOR = "_sep_";
	// Agent Availability Codes - Sync with S247.
	public static final int UNAVAILABLE = 0;
	public static final int AVAILABLE = 1;
	public static final int TROUBLE = 2;

	/**
	 * 3001 and 3002 fall outside the 5xxx error blocks and the 0 to 2 availability codes, so the
	 * three groups cannot collide.
	 */
	public static final int CONFIG_NOT_IN_SYNC = 3001;
	public static final int AGENT_TIMEOUT = 3002;
	/**
	 * These six counters are mutable, start at zero, and are not changed anywhere in this class.
	 * They are plain static fields with no locking, so threads that share them need their own
	 * synchronization.
	 */
	public static int smtpDataCollectorCount = 0;
	public static int smtpWorkerThreadCount = 0;
	public static int popDataCollectorCount = 0;
	public static int popWorkerThreadCount = 0;
	public static int imapDataCollectorCount = 0;
	public static int imapWorkerThreadCount = 0;

	// Error Codes - Sync with S247.
	public static final int DC_GENERIC_EXCEPTION = 1000;
	/**
	 * The error codes are grouped by hundreds: 51xx for collector-side failures (5101 to 5114) and
	 * 52xx for resource and client failures (5201 to 5209).
	 */
	public static final int HTTP_ERROR = 1001;
	public static final int DC_EXCEPTION_ERR = 5101;
	public static final int DC_PROTOCOL_ERR = 5102;
	public static final int DC_STACKOVERFLOW_ERR = 5103;
	public static final int DC_RUNTIME_ERR = 5104;
	public static final int IP_BLOCKED_IN_DC = 5105;
	public static final int DC_MACHINE_DOWN = 5106;
	public static final int ONLY_POST_ALLOWED_DC = 5107;
	public static final int DC_LOCATION_DOWN = 5108;
	public static final int DC_LOCATION_OVERLOADED = 5109;
	public static final int DC_TARGET_SERVER_FAILED_TO_RESPOND = 5110;
	public static final int DC_SINGLE_CLIENT_CONN_MANAGER = 5111;
	public static final int DC_ADAPTER_DETACHED = 5112;
	public static final int DC_CONNECTION_POOL_SHUTDOWN = 5113;
	public static final int NO_RESPONSE_FROM_DC = 5114;

	public static final int DC_NAMING_ERROR = 5201;
	public static final int DC_BUFFER_SPACE_NOT_AVAILABLE = 5202;
	public static final int DC_UNCATCHED_ERRORS = 5203;
	public static final int DC_HTTPRESPONSE_EXP = 5204;
	public static final int DC_TOO_MANY_OPEN_FILES = 5205;
	public static final int DC_READ_FROM_CLOSED_STREAM = 5206;
	public static final int DC_PROXY_FAILURE = 5207;
	public static final int DC_HTTPCLIENT_ERROR = 5208;
	public static final int DC_URL_CONIFIGURATION_ERR = 5209;
	
	
	
	/**
	 * A consecutive block from 12501 to 12526 for page-load failures. A new entry in this group
	 * would take 12527.
	 */
	public static final int WPA_ERR_UNABLETOLOAD =  12501;
	public static final int WPA_ERR_ADDRESSRESTRICTED = 12502 ;
	public static final int WPA_ERR_SERVRNOTFOUND = 12503 ;
	public static final int WPA_ERR_FILENOTFOUND = 12504 ;
	public static final int WPA_ERR_OOPS = 12505 ;
	public static final int WPA_ERR_INVALIDADDRESS = 12506 ;
	public static final int WPA_ERR_CONXINTERUPTED = 12507  ;
	public static final int WPA_ERR_DOCEXPIRED = 12508 ;
	public static final int WPA_ERR_OFFLINEMODE = 12509 ;
	public static final int WPA_ERR_CONTENTERROR = 12510 ;
	public static final int WPA_ERR_UNSAFEFILETYPE = 12511 ;
	public static final int WPA_ERR_CONXRESET = 12512  ;
	public static final int WPA_ERR_CONXTIMEOUT = 12513 ;
	public static final int WPA_ERR_ADDRESSMISUNDERSTOOD = 12514 ;
	public static final int WPA_ERR_PROXYREFUSECONX = 12515 ;
	public static final int WPA_ERR_UNABLETOFINDPROXY = 12516;
	public static final int WPA_ERR_PAGENOTREDIRECTING = 12517  ;
	public static final int WPA_ERR_UNEXPECTEDRESP = 12518  ;
	public static final int WPA_ERR_SUSPECTATTACK = 12519  ;
	public static final int WPA_ERR_SUSPECTFORGERY = 12520 ;
	public static final int WPA_ERR_BLOCKEDBYCONTENTPOLICY = 12521 ;
	public static final int WPA_ERR_CORRUPTEDCONTENT = 12522 ;
	public static final int WPA_ERR_REPORTTHISERROR = 12523 ;
	public static final int WPA_ERR_REMOTEXUL = 12524 ;
	public static final int WPA_ERR_UNABLESECURECONX = 12525 ;
	public static final int WPA_ERR_SECURECONXFAILED = 12526 ;

	//// Mapping s247 errorcodes for sslagent ///////
	public static final int DC_CONNECT_ERR = 5301;
	/**
	 * The network failure block runs from 5301 to 5319. Several of these values are reused below
	 * as real-browser and connection-error codes.
	 */
	public static final int DC_INTERUPTEDIO_ERR = 5302;
	public static final int DC_DESTINATION_NOT_REACHABLE = 5303;
	public static final int DC_EOF_ERR = 5304;
	public static final int DC_HOST_UNREACHABLE = 5305;
	public static final int DC_DOMAIN_UNREACHABLE = 5306;
	public static final int DC_CONNECTION_RESET = 5307;
	public static final int DC_TIMEOUT = 5308;
	public static final int DC_CONNECTION_REFUSED = 5309;
	public static final int DC_PEER_NOTAUTHENTICATED = 5310;
	public static final int DC_NETWORK_UNREACHABLE = 5311;
	public static final int DC_URL_NETWORK_ERR = 5312;
	public static final int DC_CONNECT_TIMEOUT = 5313;
	public static final int DC_NETWORK_ERROR = 5314;
	public static final int DC_RETRY_THIS = 5315;
	public static final int DC_HTTP_ERR = 5316;
	public static final int DC_URL_RESPONSE_ERR = 5317;
	public static final int DC_NOROUTE_TO_HOST = 5318;
	public static final int DC_READ_TIMEOUT = 5319;

	// IPV6 connection manager errors
	public static final int DC_IPV6_CONNECT_ERR = 5341;
	/**
	 * The IPv6 variants start at 5341, leaving room above the 5319 end of the block before them.
	 */
	public static final int DC_NOT_AN_IPV6_DOMAIN = 5342;
	public static final int DC_IPV6_CONNECT_WPA_ERR = 5343;

	/**
	 * Built from seven of the codes above, giving "5301|5302|5307|5308|5309|5313|5319". Every
	 * operand is a constant, so the string is a compile-time constant too. Test membership by
	 * splitting on "|", because contains("530") would also match.
	 */
	public final static String S247_NEWLOCATION_CONX_ERRORCODES = DC_CONNECT_ERR + "|" + DC_INTERUPTEDIO_ERR + "|"
			+ DC_CONNECTION_RESET + "|" + DC_TIMEOUT + "|" + DC_CONNECTION_REFUSED + "|" + DC_CONNECT_TIMEOUT + "|"
			+ DC_READ_TIMEOUT;
	/**
	 * 5320 sits just after the 5301 to 5319 block and also appears in DC_S247_CONNECTION_ERRORS.
	 */
	public final static int PING_100_PERCENT_PACKETLOSS = 5320;

	/**
	 * The 54xx codes cover name resolution failures. 5401 is included in
	 * DC_S247_CONNECTION_ERRORS.
	 */
	public final static int DC_UNKOWNHOST_ERR = 5401;
	public final static int DC_DOMAIN_NOT_EXISTS = 5402;

	/**
	 * The 55xx codes cover mail-protocol outcomes, from authentication (5501, 5502) to quota
	 * (5514).
	 */
	public final static int DC_AUTHENTICATION_REQUIRED = 5501;
	public final static int DC_AUTHENTICATION_FAILED = 5502;
	public final static int DC_RELAYING_DISALLOWED = 5503;
	public final static int DC_SERVICE_UNAVAILABLE = 5504;
	public final static int DC_MAILBOX_LOCKED = 5505;
	public final static int DC_FOLDER_NOTFOUND = 5506;
	public final static int DC_MAIL_NOTFOUND = 5507;
	public final static int POP_NOTENABLED = 5508;
	public final static int IMAP_NOTENABLED = 5509;
	public final static int SMTP_CONNECTION_CLOSED = 5510;
	public final static int DC_ADDRESS_REJECTED = 5511;
	public final static int SMTP_ACCESS_DENIED = 5512;
	public final static int DC_TLS_NOT_ENABLED = 5513;
	public final static int SMTP_DAILY_QUOTA_EXCEEDED = 5514;

	///// queue errors////////////
	public final static int DC_TYPE_NOT_FOUND = 5601;
	/**
	 * The 5601 to 5603 codes cover queue handling. The DNS names that follow are the standard DNS
	 * response codes, each stored as 5603 plus the standard code number. For example, NXDOMAIN
	 * (standard code 3) becomes 5606, and NOTZONE (10) becomes 5613.
	 */
	public final static int DC_UNRECOVERABLE = 5602;
	public final static int DC_QUEUE_FULL = 5603;

	// unable to find dns name and access denied for dns getaddress
	public final static int DC_DNS_FORMAT_ERROR = 5604;
	public final static int DC_DNS_SERVFAIL = 5605;
	public final static int DC_DNS_NXDOMAIN = 5606;
	public final static int DC_DNS_NOTIMP = 5607;
	public final static int DC_DNS_REFUSED = 5608;
	public final static int DC_DNS_YXDOMAIN = 5609;
	public final static int DC_DNS_YXRRSET = 5610;
	public final static int DC_DNS_NXRRSET = 5611;
	public final static int DC_DNS_NOTAUTH = 5612;
	public final static int DC_DNS_NOTZONE = 5613;

	// SSL connection error Code
	public final static int SSL_CONNECT_ERR = 6000;
	/**
	 * The SSL connection and certificate codes run from 6000 to 6009. 6000 also appears in
	 * DC_S247_CONNECTION_ERRORS.
	 */
	public final static int SSL_NOT_SPPORTED = 6001;
	public final static int SSL_HOST_NAME_VERIFY_FAILED = 6002;
	public final static int SSL_HOST_CLOSED = 6003;
	public final static int SSL_PEER_UNVERIFIED = 6004;
	public final static int SSL_CERT_EXPIRED = 6005;
	public final static int SSL_CERT_CONFORM_FAILED = 6006;
	public final static int SSL_CERT_REVOKED = 6007;
	public final static int SSL_CERT_BLACKLISTED = 6008;
	public final static int SSL_CERT_UNTRUSTED = 6009;

	// file transfer errors
	public final static int FTP_DOWNLOAD_FILE_FAILED = 7001;
	/**
	 * The file transfer codes run from 7001 to 7019, with 7009, 7012 and 7013 unassigned in this
	 * class. 7014 and 7017 also appear in DC_S247_CONNECTION_ERRORS.
	 */
	public final static int FTP_REMOTE_FILE_NOTEXISTS = 7002;
	public final static int FTP_REMOTE_FILE_SIZE_EXCEEDS = 7003;
	public final static int FTP_UPLOAD_FILE_FAILED = 7004;
	public final static int FTP_LOCAL_FILE_NOTEXISTS = 7005;
	public final static int FTP_LOCAL_FILE_SIZE_EXCEEDS = 7006;
	public final static int FTP_REMOTE_FOLDER_NOTEXISTS_UPLOAD = 7007;
	public final static int FTP_AUTHENTICATION_FAILED = 7008;
	public final static int FTP_FAILED = 7010;
	public final static int FTP_REMOTE_FOLDER_NOTEXISTS_DOWNLOAD = 7011;
	public final static int FTP_CONNECT_TIMEOUT = 7014;
	public final static int FTP_NOT_RUNNING = 7015;
	public final static int FTP_LOCAL_FOLDER_NOTEXISTS_DOWNLOAD = 7016;
	public final static int FTP_PORT_READ_TIMEOUT = 7017;
	public final static int FTP_SSL_ERROR = 7018;
	public final static int FTP_ERROR_WHILE_OPEN_CHANNEL = 7019;

	// Packet Loss in Ping monitor
	public final static int PING_PACKET_FILTERED = 8001;
	public final static int PING_PACKETS_EXPIRED_IN_TRANSIT = 8002;

	/**
	 * These values are above Integer.MAX_VALUE (2147483647), so they need the long type and the L
	 * suffix. Compare them with longs, since casting to int would wrap them to negative numbers.
	 */
	public static final long GECKO_ERROR_FAILED_CONNECT = 2152398861L;
	public static final long GECKO_ERROR_FAILED_DNS = 2152398878L;
	public static final long GECKO_ERROR_FAILED_TIMEOUT = 2152398862L;

	public static final int HOMEPAGE_RECHECK_DCTIMEOUT = 200;

	/**
	 * Not final, so it can be replaced at runtime. Nothing in this class assigns it beyond this
	 * start value.
	 */
	public static String defaultTimeZone = "";

	/**
	 * Shares the value 9001 with REALBROWSER_TITLE_ASSERTION_FAILED. Read this code together with
	 * the monitor type it came from.
	 */
	public static final int HOMEPAGE_XUL_FAILED_TO_GET_WINDOW = 9001;

	/**
	 * The cloud host and role state codes run from 2001 to 2032. They sit below the 3001 status
	 * codes and away from the 5xxx errors.
	 */
	public static final int WINDOWS_AZURE_STOPPED = 2001;
	public static final int WINDOWS_AZURE_ALLOCATING_NODE = 2002;
	public static final int WINDOWS_AZURE_PREPARING_NODE = 2003;
	public static final int WINDOWS_AZURE_CREATING_HOST = 2004;
	public static final int WINDOWS_AZURE_STARTING_HOST = 2005;
	public static final int WINDOWS_AZURE_FAILED_TO_START_HOST = 2006;
	public static final int WINDOWS_AZURE_INSTALL_ROLE_ON_HOST = 2007;
	public static final int WINDOWS_AZURE_NOT_LOAD_AND_VALIDATE_IMAGE = 2008;
	public static final int WINDOWS_AZURE_INVALID_VHD = 2009;
	public static final int WINDOWS_AZURE_INSTANTIATE_ROLE_ON_HOST = 2010;
	public static final int WINDOWS_AZURE_STARTING_ROLE = 2011;
	public static final int WINDOWS_AZURE_START_ROLE = 2012;
	public static final int WINDOWS_AZURE_INITIALIZE_ROLE = 2013;
	public static final int WINDOWS_AZURE_UNKNOWN_CERTIFICATE_CONFIGURATION = 2014;
	public static final int WINDOWS_AZURE_UNKNOWN_RESOURCE_TYPE = 2015;
	public static final int WINDOWS_AZURE_INVALID_ENDPOINT_ADDRESS = 2016;
	public static final int WINDOWS_AZURE_MISSING_KEY_IN_CERTIFICATE = 2017;
	public static final int WINDOWS_AZURE_MISSING_CERTIFICATE_HTTPS_ENDPOINT = 2018;
	public static final int WINDOWS_AZURE_INVALID_PACKAGE_DEFINITION = 2019;
	public static final int WINDOWS_AZURE_ADMIN_PERMISSION_IN_TRUSTED_ROOT = 2020;
	public static final int WINDOWS_AZURE_INVALID_CERTIFICATE = 2021;
	public static final int WINDOWS_AZURE_WAITING_ROLE_START = 2022;
	public static final int WINDOWS_AZURE_ROLE_PROCESS_NOT_STARTED = 2023;
	public static final int WINDOWS_AZURE_ROLE_ENVIRONMENT_NOT_ACTIVATED = 2024;
	public static final int WINDOWS_AZURE_ROLE_ENCOUNTERED_ERROR = 2025;
	public static final int WINDOWS_AZURE_ROLE_OFFLINE = 2026;
	public static final int WINDOWS_AZURE_ROLE_UNHEALTHY = 2027;
	public static final int WINDOWS_AZURE_ROLE_UNRESPONSIVE = 2028;
	public static final int WINDOWS_AZURE_ROLE_STABILIZE = 2029;
	public static final int WINDOWS_AZURE_ROLE_ONLINE = 2030;
	public static final int WINDOWS_AZURE_READY = 2031;
	public static final int WINDOWS_AZURE_STARTING = 2032;

	/**
	 * The virtual machine host states run from 6100 to 6106, just above the SSL block that ends at
	 * 6009.
	 */
	public static final int XENSERVER_VM_RUNNING = 6100;
	public static final int XENSERVER_VM_HALTED = 6101;
	public static final int XENSERVER_VM_PAUSED = 6102;
	public static final int XENSERVER_VM_SUSPENDED = 6103;
	public static final int XENSERVER_HOST_AUTHENTICATION_FAILED = 6104;
	public static final int XENSERVER_TOOL_NOT_INSTALLED_IN_VM = 6105;
	public static final int XENSERVER_HOST_UNAVAILABLE = 6106;
	
	/**
	 * The real-browser codes mostly run from 9000 to 9017. Three of them, 90024, 90025 and 90026,
	 * have five digits and sit well above that range.
	 */
	public static final int REALBROWSER_GENERIC_EXCEPTION = 9000;
	public static final int REALBROWSER_TITLE_ASSERTION_FAILED = 9001;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_FRAME = 90024;
	public static final int REALBROWSER_UNABLE_TO_EDIT_ELEMENT = 90025;
	public static final int REALBROWSER_TIMED_OUT_PAGE_LOAD = 9004;
	public static final int REALBROWSER_MODAL_DIALOG_PRESENT = 9005;
	public static final int REALBROWSER_ELEMENT_TIMEOUT= 9006;
	public static final int REALBROWSER_ALERT_NOT_PRESENT= 9007;
	public static final int REALBROWSER_STALE_ELEMENT_REFERENCE = 9008;
	public static final int REALBORWSER_UNABLE_TO_LOCATE_WINDOW = 90026;
	public static final int REALBROWSER_NO_SUCH_WINDOW = 9009;
	public static final int REALBROWSER_ELEMENT_NOT_SCROLLABLE = 9010;
	public static final int REALBROWSER_SCRIPT_SYNTAX_ERROR = 9011;
	public static final int REALBROWSER_SCRIPT_TIMEOUT = 9012;
	
	public static final int REALBROWSER_INSTANCE_ERROR = 9013;
	public static final int REALBROWSER_OUT_OF_MEMMORY_ERROR = 9014;
	public static final int HOMEPAGE_INSTANCE_ERROR = 9015;

	public static final int HOMEPAGE_INVALID_PROTOCOL_ERROR = 9016;
	public static final int REALBROWSER_WEB_ELEMENT_DISABLED = 9017;

	/**
	 * These three reuse existing network codes: 5301 is DC_CONNECT_ERR, 5306 is
	 * DC_DOMAIN_UNREACHABLE, and 5314 is DC_NETWORK_ERROR. A browser failure therefore reports the
	 * same number as other monitors.
	 */
	public static final int REALBROWSER_CONNECTION_ERROR = 5301;
	public static final int REALBROWSER_DNS_ERROR = 5306;
	public static final int REALBROWSER_NETWORK_ERROR = 5314;

	/**
	 * HTTP status outcomes for real-browser checks take 5403 to 5407. 5407 is also used by the
	 * next group.
	 */
	public static final int REALBROWSER_HTTP_ERROR_UNAUTHORIZED = 5403;
	public static final int REALBROWSER_HTTP_ERROR_NOTFOUND = 5404;
	public static final int REALBROWSER_HTTP_ERROR_INTERNAL_SERVER_ERROR = 5405;
	public static final int REALBROWSER_HTTP_ERROR_BADREQUEST = 5406;
	public static final int REALBROWSER_HTTP_ERROR_SERVICE_UNAVAILABLE = 5407;

	/**
	 * These eight codes encode two yes/no choices: whether a display name was given, and whether
	 * the URL mismatched. Each group of four runs with-name/with-mismatch, with-name/no-mismatch,
	 * no-name/with-mismatch, no-name/no-mismatch. The not-visible codes are the locate codes plus
	 * 4. For example, an element with no display name and a URL mismatch that is not visible gives
	 * 5409 + 4 = 5413.
	 */
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITH_URL_MISMATCH = 5407;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITH_DISPNAME_WITHOUT_URL_MISMATCH = 5408;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITH_URL_MISMATCH = 5409;
	public static final int REALBROWSER_UNABLE_TO_LOCATE_ELEMENT_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH = 5410;
	public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITH_URL_MISMATCH = 5411;
	public static final int ELEMENT_NOT_VISIBLE_WITH_DISPNAME_WITHOUT_URL_MISMATCH = 5412;
	public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITH_URL_MISMATCH = 5413;
	public static final int ELEMENT_NOT_VISIBLE_WITHOUT_DISPNAME_WITHOUT_URL_MISMATCH = 5414;
	 
	public static final int PROBE_DOWN_ERROR = 8000;

	/**
	 * The virtualization client codes run from 10001 to 10009. 10007 and 10008 are the two vCenter
	 * constants just below.
	 */
	public final static int VMWARE_INVALID_LOGIN = 10001;
	public final static int VMWARE_REMOTE_EXCEPTION = 10002;
	public final static int VMWARE_MALFORMED_URL = 10003;
	public final static int VMWARE_APITYPE_FAILURE = 10004;
	public final static int VMWARE_EXCEPTION_OCCURED = 10005;
	public final static int VMWARE_POWER_OFF = 10006;
	public final static int VMWARE_NOTEXISTS = 10009;
	
	public final static int VCENTER_EXCEPTION_OCCURED = 10007;
	public final static int VCENTER_DATAPARSINGEXCEPTION = 10008;

	// Redis Exceptions

	public final static int REDIS_AUTHENTICATION_FAILURE = 12000;
	/**
	 * Database and cache errors use one hundred-block per product: 12000, 12050, 12100, 12200,
	 * 12300 and 12400. A new product should take an unused block.
	 */
	public final static int REDIS_INVALID_PORT = 12001;
	public final static int REDIS_UNKNOWN_HOST = 12002;
	public final static int REDIS_CONNECTION_REFUSED = 12003;
	public final static int REDIS_SOCKET_TIMEOUT = 12004;
	public final static int REDIS_AUTHORIZATION_FAILURE = 12005;

	// Cassandra Exceptions 
	
	public final static int CASSANDRA_AUTHENTICATION_FAILURE = 12050;
	public final static int CASSANDRA_CONNECTION_REFUSED = 12051;

	// MySQL errors
	public final static int MYSQL_UNKNOWN_HOST = 12100;
	public final static int MYSQL_SERVER_DOWN = 12101;
	public final static int MYSQL_UNKNOWN_DB = 12102;
	public final static int MYSQL_NOT_ALLOWED = 12103;
	public final static int MSQL_ACCESS_DENIED = 12104;
	public final static int MYSQL_NOT_CONNECTED = 12105;
	public final static int MYSQL_SLOWLOG_ACCESSDENIED = 12106;

	// memcache errors 12200
	
	public final static int MEMCACHE_UNKNOWN_HOST = 12200;
	public final static int MEMCACHE_CONNECTION_REFUSED = 12201;
	public final static int MEMCACHE_SOCKET_TIMEOUT = 12202;
	public final static int MEMCACHE_CMD_ERROR = 12203;
	public final static int MEMCACHE_VALUE_NOT_STORED = 12204;
	public final static int MEMCACHE_PERSISTENCE_ERROR = 12205;
	
	
	// Mongo DB errors
	public final static int MONGO_CONNECTION_REFUSED = 12400;
	public final static int MONGO_AUTHENTICATION_FAILURE = 12401;
	public final static int MONGO_SOCKET_TIMEOUT = 12402;
	
	// Postgres DB errors
	public final static int POSTGRES_STATEMENT_ERROR = 12300;
	/**
	 * This block runs from 12300 to 12310. It sits after the 12400 block in the file, but the
	 * order in the file has no effect on the values.
	 */
	public final static int POSTGRES_UNKNOWN_HOST = 12301;
	public final static int POSTGRES_SERVER_DOWN = 12302;
	public final static int POSTGRES_HOST_PORT_ERROR = 12303;
	public final static int POSTGRES_SERVER_NOT_RUNNING = 12304;
	public final static int POSTGRES_ACCESS_DENIED = 12305;
	public final static int POSTGRES_DB_NOTAVAILABLE = 12306;
	public final static int POSTGRES_AUTH_ERROR = 12307;
	public final static int POSTGRES_HBA_AUTH_ERROR = 12308;
	public final static int POSTGRES_PORT_OUT_OF_RANGE = 12309;
	public final static int POSTGRES_TIME_OUT = 12310;

	/**
	 * The cloud API error codes run from 11203 to 11219.
	 */
	public final static int AWS_REBOOTING = 11203;
	public final static int AWS_CREATING = 11204;
	public final static int AWS_INCOMPLETESIGNATURE = 11205;
	public final static int AWS_INVALIDACTION = 11206;
	public final static int AWS_BLOCKED = 11207;
	public final static int AWS_INVALIDPARAMETER = 11208;
	public final static int AWS_PENDINGVERIFICATION = 11209;
	public final static int AWS_MISSINGACTION = 11210;
	public final static int AWS_VALIDATIONERROR = 11211;
	public final static int AWS_THROTTLING = 11212;
	public final static int AWS_AUTHFAILURE = 11213;
	public final static int AWS_INVALIDCLIENTTOKENID = 11214;
	public final static int AWS_UNAUTHORIZEDOPERATION = 11215;
	public final static int AWS_SERVICEUNAVAILABLE = 11216;
	public final static int AWS_INTERNALERROR = 11217;
	public final static int AWS_UNAVAILABLE = 11218;
	public final static int AWS_REQUESTTIMEOUT = 11219;

	/**
	 * These two sit far outside every other range but still below Integer.MAX_VALUE, so an int
	 * holds them.
	 */
	public final static int AWS_DBINSTANCENOTFOUND = 999999998;
	public final static int AWS_COMMONERROR = 999999999;

	/**
	 * The instance lifecycle states run from 11103 to 11106, just below the 11203 API codes.
	 */
	public final static int EC2_SHUTTING_DOWN = 11103;
	public final static int EC2_STOPPING = 11104;
	public final static int EC2_STOPPED = 11105;
	public final static int EC2_TERMINATED = 11106;

	public final static int ADDED     = 0;
	/**
	 * CHANGED has the same value as DELETED, so a switch statement cannot list both as case
	 * labels, because Java rejects duplicate case values.
	 */
	public final static int MODIFIED  = 1;
	public final static int DELETED   = 2;
	public final static int CHANGED   = 2;

	public static final int DEFACEMENT_REFERENCE_FILE_NOT_FOUND = 11001;
	/**
	 * Codes 11001 to 11003 mean the check itself failed, while 11004 and above describe what
	 * changed. Within the added/modified pairs, "added" takes the even value and "modified" the
	 * odd one, for example 11008 and 11009.
	 */
	public static final int DEFACEMENT_PAGE_LOADING_ERROR = 11002;
	public static final int DEFACEMENT_PHANTOM_JS_EXECUTION_FAILURE = 11003;
	
	public static final int DEFACEMENT_TEXT_CONTENT_MODIFIED    = 11004;
	public static final int DEFACEMENT_PAGE_MODIFIED            = 11005;
	public static final int DEFACEMENT_SCRIPT_ADDED             = 11006;
	public static final int DEFACEMENT_SCRIPT_MODIFIED          = 11007;
	public static final int DEFACEMENT_IMG_ADDED                = 11008;
	public static final int DEFACEMENT_IMG_MODIFIED             = 11009;
	public static final int DEFACEMENT_ANCHOR_ADDED             = 11010;
	public static final int DEFACEMENT_ANCHOR_MODIFIED          = 11011;
	public static final int DEFACEMENT_LINK_ADDED               = 11012;
	public static final int DEFACEMENT_LINK_MODIFIED            = 11013;
	public static final int DEFACEMENT_IFRAME_ADDED             = 11014;
	public static final int DEFACEMENT_IFRAME_MODIFIED          = 11015;

	/**
	 * Monitor type names. URL, URL-SEQ and URL-SEQURL all start with "URL", so a startsWith("URL")
	 * test matches all three; compare with equals.
	 */
	public static final String URL = "URL";
	public static final String URLSEQ = "URL-SEQ";
	public static final String URLSEQURL = "URL-SEQURL";
	public static final String DNS = "DNS";
	public static final String SMTP = "SMTP";
	public static final String POP = "POP";
	public static final String IMAP = "IMAP";
	public static final String HOMEPAGE = "HOMEPAGE";
	public static final String PORT = "PORT";
	public static final String PORTPOP = "PORT-POP";
	public static final String PORTSMTP = "PORT-SMTP";
	public static final String PING = "PING";
	public static final String FTP = "FTP";
	public static final String TRACEROUTEMONITOR = "TRACEROUTE";
	public static final String SSL_CERT = "SSL_CERT";
	public static final String REALBROWSER = "REALBROWSER";
	public static final String SCREENSHOT = "SCREENSHOT";
	public static final String SOAP = "SOAP";
	
	public static final String WEBSITEDEFACEMENT = "WEBSITEDEFACEMENT";

	/**
	 * Joins the four single-letter codes below with "|". "T" is contained in "TA", so split on "|"
	 * before testing for the traceroute code.
	 */
	public static final String RCA_FOR_CONNECTION_ERRORS = "P|T|TA|D";
	public static final String RCA_FOR_UNKNOWNHOST_ERRORS = "D";
	public static final String RCA_TRACEROUTE = "T";
	public static final String RCA_TRACEROUTE_ASN = "TA";
	public static final String RCA_PING = "P";
	public static final String RCA_DNS = "D";

	public static final String RCA_FOR_REALBROWSER_JSERRORS = "J";

	public static final int RCA_LOCATION_CHECK = 2;
	
	//FTP Constants
	
	public static final String FTP_PROTOCOLS_FTP = "FTP";
	/**
	 * FTP_PROTOCOLS_SFTP_SSH holds "FTP-SSH", not "SFTP-SSH", so match on the value rather than
	 * the name.
	 */
	public static final String FTP_PROTOCOLS_SFTP = "SFTP";
	public static final String FTP_PROTOCOLS_SFTP_SSH = "FTP-SSH";
	public static final String FTP_PROTOCOLS_FTPS_SSL = "FTPS-SSL";
	public static final String FTP_PROTOCOLS_FTPS_TLS = "FTPS-TLS";
	
	public static final int FTP_MODE_EXPLICIT  = 0;
    /**
     * Explicit/implicit use the same 0 and 1 as the active/passive connection modes below, so the
     * numbers mean something only within their own field.
     */
    public static final int FTP_MODE_IMPLICIT = 1;
	
    
    //IMAP-POP
    
    public static final int TYPE_POP = 1;
	/**
	 * POP is 1 and IMAP is 2. These values overlap with other small codes in the class, so check
	 * them only against each other.
	 */
	public static final int TYPE_IMAP = 2;
	
	/**
	 * Flow of the DC and operations to be performed by the DC
	 */	
	public static final int URL_READ_TIME_OUT = 613;
	public static final int DC_WAITFORNEXTPOLL = 4;
	public static final int DC_COMPLETED = 3;
	public static final int DC_STARTED = 2;
	public static final int DC_EXECUTING = 1;
	public static final int DC_NOTSTARTED = 0;
	/**
	 * Monitor commands are the Strings "3", "4" and "5", not ints, so compare them with equals
	 * against the text.
	 */
	public static final String SUSPEND_MONITOR = "5";
	public static final String ACTIVATE_MONITOR = "4";
	public static final String REMOVE_MONITOR = "3";
	
	/**
	 * Related to agent internal operations through Remoteagent 
	 */
	public static final String DISABLE_AGENT_SERVICE = "DISABLE_AGENT_SERVICE";
	/**
	 * Command names are compared as strings. UPGRADE_PROBE holds "INITIATE_AGENT_UPGRADE", and the
	 * two plugin upgrade commands are the numeric strings "1600" and "1500".
	 */
	public static final String SUSPEND_PROBE = "SUSPEND_PROBE";
	public static final String ACTIVATE_PROBE = "ACTIVATE_PROBE";
	public static final String KILL_PROBE = "KILL_PROBE";
	
	public static final String UPGRADE_PROBE = "INITIATE_AGENT_UPGRADE";
	public static final String VIEW_LOGS = "VIEW_LOGS";
	public static final String REALBROWSER_UPGRADE_PROBE = "1600";
	public static final String NETWORK_UPGRADE_PROBE = "1500";
	public static final String DOWNLOAD_LOGS = "DOWNLOAD_LOGS";
	public static final String POLL_NOW = "POLL_NOW"; 
	
	public static final String PATCH_UPDATE_PROBE = "PATCH_UPDATE_PROBE";
	   
	public static final String WMS_REINITIALIZE = "WMS_REINITIALIZE";
	public static final String ENABLE_MODULE = "ENABLE_MODULE";
	public static final String DISABLE_MODULE = "DISABLE_MODULE";
	public static final String INSTALL_SERVER_MONITOR = "INSTALL_SERVER_MONITOR"; 

	/*
	 * FTP connection Mode constants
	 * 
	 */

	public static final int FTP_CONNECTION_MODE_ACTIVE = 0;
    public static final int FTP_CONNECTION_MODE_PASSIVE = 1;

	public final static String OFFICE_IPS = "203.0.113.1|203.0.113.2|203.0.113.3|203.0.113.4|203.0.113.5|203.0.113.6|203.0.113.7|203.0.113.8|203.0.113.9|203.0.113.10|203.0.113.11|203.0.113.12|203.0.113.13|203.0.113.14|203.0.113.15|203.0.113.16|203.0.113.17|203.0.113.18|203.0.113.19|203.0.113.20|203.0.113.21|172.31.255.2|203.0.113.22|203.0.113.23|127.0.0.1|172.20.7.45|";
	public final static String SITE24X7_GATEWAY_IPS = "203.0.113.24|203.0.113.25";
	public final static String DC2_REQUEST_IPS = "203.0.113.26|203.0.113.27";

	/**
	 * Joins the three address lists with "|". All three parts are constants, so the result is also
	 * a compile-time constant.
	 */
	public static final String REMOTEAGENT_IPS = OFFICE_IPS	+ "|" + SITE24X7_GATEWAY_IPS	+ "|" + DC2_REQUEST_IPS;
	
	public final static String FREEUSER = "FREEUSER";
	/**
	 * EVALUSER holds "EVAL_USER" with an underscore, unlike the field name.
	 */
	public final static String EVALUSER = "EVAL_USER";
	public final static String PEUSER = "PEUSER";
	public final static String ENTUSER = "ENTUSER";
	public final static String PACKAGE_USER="PACKAGE_USER";
	
	public static final String SMTP_DEBUG_EMAILID = "smtp.debug@mail.example";
	
	public static final String URL_PARAM_TYPE_JSON	 = "JSON";
	public static final String URL_PARAM_TYPE_MIME   = "MIME";
	public static final String URL_PARAM_TYPE_DEFAULT= "OTHERS";
	
	public static final int SEQUENCE_SEVERITY_CRITICAL = 0;
	/**
	 * Critical is 0 and non-critical is 1.
	 */
	public static final int SEQUENCE_SEVERITY_NONCRITICAL = 1;
	
	public static final int DC_S247_NETWORK_ERROR = 2104;
	
	/**
	 * A "|" separated list that mixes codes from several blocks above. For example, it contains
	 * 5301 (DC_CONNECT_ERR), 5401 (DC_UNKOWNHOST_ERR), 7014 (FTP_CONNECT_TIMEOUT), 613
	 * (URL_READ_TIME_OUT) and 615 (SSL_CONNECTION_ERROR). Split on "|" to test for a code, since
	 * contains("530") would match several entries.
	 */
	public static final  String DC_S247_CONNECTION_ERRORS ="5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615";
	
	
	/**
	 * These three fields stay null until something assigns them, so readers must handle null.
	 */
	public static String windows_os = null;
	public static String windows_os_version = null;
	public static String windows_cpu_cores = null;
	
	
	/**
	 * This is not a compile-time constant, so it is assigned during class initialization, after
	 * the static block has run. An exception thrown from ObjectHolder here would fail
	 * initialization of the whole class with ExceptionInInitializerError.
	 */
	public static final Logger REALBROWSER_LOGS = ObjectHolder.getInstance().getLogger("REALBROWSERAGENT");
	public static final int REALBROWSER_FIREFOX = 1;
	/**
	 * Browser type selector values, 1 and 2.
	 */
	public static final int REALBROWSER_CHROME = 2;
	
	public static final String HTTP_HEAD = "H";
	/**
	 * The single-letter codes are unique only within their group. "P" is POST here but RCA_PING
	 * above, "D" is DELETE and also RCA_DNS, and "A" is PATCH and also RESPONSE_TYPE_ATTRIBUTE.
	 */
	public static final String HTTP_GET = "G";
	public static final String HTTP_POST = "P";
	public static final String HTTP_PUT = "U";
	public static final String HTTP_DELETE = "D"; 
	public static final String HTTP_PATCH = "A"; 
	public static final String REQUEST_BODY_FORM = "F"; 
	public static final String REQUEST_BODY_TEXT = "T"; 
	public static final String REQUEST_BODY_XML="X";
	public static final String REQUEST_BODY_JSON="J";
	/**
	 * The response type letters "X" and "J" match the request body letters, so the field a value
	 * came from decides its meaning.
	 */
	public static final String RESPONSE_TYPE_XML="X";
	public static final String RESPONSE_TYPE_JSON="J";
	public static final String RESPONSE_TYPE_ATTRIBUTE="A";
	

	public static final String PUBLICKEYFILENAME = "site24x7-agent-public.key";
	public static final String IGNORE_DC = "IDC";
	
	/**
	 * 615 is also listed in DC_S247_CONNECTION_ERRORS.
	 */
	public static final int   SSL_CONNECTION_ERROR =615;

	public static final int PROBE_PLUGIN_DOWN = 0;
	/**
	 * The plugin states use 0 to 2 and 4 to 9. RBM_PLUGIN_DOWNLOADED (8) belongs to the same
	 * sequence despite its different prefix.
	 */
	public static final int PROBE_PLUGIN_UP = 1;
	public static final int PROBE_PLUGIN_STARTING = 2;
	public static final int PROBE_PLUGIN_DOWNLOAD_PROGRESS = 4;
	public static final int PROBE_PLUGIN_DOWNLOAD_FAILED = 5;
	public static final int PROBE_PLUGIN_DISABLED = 6;
	public static final int PROBE_PLUGIN_ENABLED = 7;
	public static final int RBM_PLUGIN_DOWNLOADED=8;
	public static final int PROBE_PLUGIN_UNSUPPORTED = 9;

	/**
	 * The value is "VMWAREVM", not the field name, so compare by value.
	 */
	public static final String VMWARE = "VMWAREVM";
}
