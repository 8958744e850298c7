/*
 * Checks the TLS certificate served at a host and port and reports availability, an error code and
 * certificate details. The caller passes a config table to startDatacollection, or to discover,
 * which also flags the run as discovery. The settings are copied into fields, and then one of two
 * paths runs. One path sends the settings to a local sub-agent process over a socket and returns
 * its map. The other connects directly or through a proxy CONNECT tunnel, handshakes with a trust
 * manager that accepts any chain, then checks the peer chain for hostname match, expiry,
 * blacklisted SHA-1 thumbprints and, if enabled, trust. The attempt is retried on SNI failure and
 * then once per protocol. Each step writes the shared availability, errorcode and response_time
 * fields, so the last failing step sets the reported code. Nothing resets these fields, the chain
 * array or the retry counter, so each instance carries the state of one run.
 */
package com.calvodex.eum.sslceritificate.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives the framework its entry point through DiscoveryInterface.discover; the monitoring path
 * calls startDatacollection directly on a fresh instance.
 */
public class SSLCertificateDataCollector implements DiscoveryInterface{
	
	/**
	 * Used for static-initialisation errors, for the sub-agent path and, in the ObjectHolder
	 * branch, for the buffered run log written at the end.
	 */
	private static Logger logger = Logger.getLogger("SSL_CERT");

    /**
     * Tag under which EUMLog records the buffered run log and the sub-agent response.
     */
    String module = "COMMONDC";

    private String domain; // The address or the hostname of the service we are requesting the SSL Certificate from, example: foo.example

    private Long port = 443L; // The port we are requesting the SSL Certificate from

    private Long timeout = 30L; // The time in seconds before the connection attempt times out

    /**
     * Taken from config key "mid"; when that key is absent, setConfDetails concatenates null with
     * "" and stores the four-letter text null.
     */
    private String monitorid = null;

    private String locid = null;

    /**
     * Set to true only when the config contains the key isProxyNeeded with a true value; it
     * selects the CONNECT tunnel path in doDataCollection.
     */
    private boolean isProxyNeeded = false;
    
    /**
     * When true, the hostname check is skipped and isHostNameMatched keeps its default of true.
     */
    private boolean ignoreHostNameError = false;

    /**
     * setConfDetails defaults this to true, so the OCSP chain check runs only when the config sets
     * "ignoreTrust" to false.
     */
    private boolean ignoreTrust;

    /**
     * Together with isSubAgentFlow false and Constants.isSubagentRequired() true, this sends
     * collection to the sub-agent; if any of the three conditions fails, collection stays in this
     * process.
     */
    private boolean enableBouncyCastle = false;

    private boolean isSubAgentFlow = false;

    /**
     * Read timeout in seconds for the sub-agent socket, multiplied by 1000 to give 60000 ms.
     */
    private int socketTimeout = 60;

    /**
     * Epoch milliseconds of the leaf certificate's notBefore; it stays null until a chain is read,
     * and the XML then shows it as null.
     */
    private Long certBeforeDate = null;

    private Long certAfterDate = null;

    /**
     * Reference instant for the days-left calculation, taken from the config or from the clock at
     * setup.
     */
    private Long userCurrentTime = null;

    /**
     * RFC 2253 name string from X500Principal.getName(); getNameFromCert later pulls CN, O and OU
     * values out of it.
     */
    private String certSubject = null;

    private String certIssuer = null;

    private Long certDaysLeft = null;

    private String certSignAlg = null;

    private String certThumbprint = null;
    
    /**
     * Defaults to true, so a run that skips the check or fails before reaching it reports a match.
     */
    private boolean isHostNameMatched = true;

    /**
     * Starts as an empty map and is returned as it is when collection throws before
     * getReponseInMap runs.
     */
    private HashMap<String, Object> responsemap = new HashMap<String, Object>();
    
    /**
     * Receives one JSON object per peer certificate in the order the session returns them, leaf
     * first; the field is final and never cleared.
     */
    private final JSONArray certChain = new JSONArray();

    /**
     * Milliseconds from connect start to handshake end; every failure path resets it to 0.
     */
    private long response_time = 0;

    private long collectionTime = 0;

    /**
     * Set to 1 after a completed handshake; any later certificate problem sets it back to 0.
     */
    private int availability = 0;

    /**
     * 0 means success; each failure branch overwrites it, so the last step that fails decides the
     * reported code.
     */
    private int errorcode = 0;

    /**
     * The proxy fields are read only when isProxyNeeded is true in the config; otherwise they keep
     * these defaults.
     */
    private String proxyHost = "";

    private int proxyPort = 80;

    private String proxyUserName = "";

    private String proxyPassword = "";

    /**
     * With the default empty path, new File("") does not exist, so getFactory builds a context
     * without client keys.
     */
    private String ksFile = "";

    private String ksPass = "";

    private String ksType = "";

    private Hashtable receivedConfig = null;

    // Properties for certification failure retry
    private boolean retryCheck = Boolean.TRUE;

    private boolean ioExcepRetry = Boolean.TRUE;

    /**
     * Seconds to sleep between protocol retries; the default of 2 gives Thread.sleep(2000).
     */
    private int retryDelay = 2;

    /**
     * Replaced by Util.getApmErrKey(errorcode) whenever a run ends with a nonzero code.
     */
    private String script_message = "Success";

    /**
     * Buffer for setLogger; it is written out once, in the finally block of startDatacollection.
     */
    private final StringBuilder logs = new StringBuilder();

    /**
     * Enabled together on the first attempt; the retry loop then tries them one at a time in this
     * order, indexed by checkCount.
     */
    private String[] ssl_protocols = {"TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"};

    /**
     * When the config supplies ssl_protocol, every attempt enables only this protocol; the retry
     * loop overwrites it, and the XML reports the last value.
     */
    private String usedProtocol = null;

    /**
     * Set by an unrecognized_name protocol error and cleared by any completed handshake; while
     * true, sockets are created from a resolved InetAddress.
     */
    private Boolean sniRetry = Boolean.FALSE;
    
    /**
     * Set only by discover; it adds discovery="true" to the XML and is forwarded to the sub-agent.
     */
    private boolean isDiscovery = false;

    /**
     * Next index into ssl_protocols for the retry loop; since it is never reset, at most four
     * retries happen per instance.
     */
    private int checkCount = 0;

    /**
     * True means the socket offers all of ssl_protocols; it becomes false once a single protocol
     * is pinned.
     */
    private Boolean initialCheck = Boolean.TRUE;

    private boolean printlogs = Boolean.FALSE;

    /**
     * IP address of the domain as resolved after collection, used only for the MO config block of
     * the XML.
     */
    private String resolvedip = "";

    /**
     * From config key moConfig; when true, the XML carries an UPDATE-MO-CONFIG block built from
     * resolvedip.
     */
    private boolean isMOConfigNeeded = false;
    
    /**
     * Default JVM trust manager.
     */
    public static final X509TrustManager DEFAULT_TRUST_MANAGER;
    
    /**
     * Obviously insecure trust manager.
     */
    public static final X509TrustManager INSECURE_TRUST_MANAGER = new X509TrustManager() {
        // Returns without throwing, so every client chain passes.
        public void checkClientTrusted(X509Certificate[] cert, String s)
            throws CertificateException {
        }
        
        // Returns without throwing, so any server chain completes the handshake; trust is judged
        // later, only when ignoreTrust is false, by OCSP_TRUST_MANAGER.
        public void checkServerTrusted(X509Certificate[] cert, String s)
            throws CertificateException {
        }
        
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    };
    
    /**
     * Trust manager used to verify the peer certificate chain.
     */
    public static final X509TrustManager OCSP_TRUST_MANAGER = new OCSPTrustManager();
    
    
    /**
     * The fingerprints of peer certificates that are reported as blacklisted.
     */
    private static final List<String> BLACKLIST;
    
    static {
        // Load default CA trust
        X509TrustManager trustManager = null;
        // Passing a null KeyStore to TrustManagerFactory.init makes it load the JVM's default
        // trust store.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = null;
            factory.init(keyStore);
            // If the factory returns more than one X509TrustManager, the loop keeps the last one.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                }
            }
            // Throwing from a static initialiser makes class initialisation fail, so the class
            // cannot be used at all when no default trust manager exists.
            if (trustManager == null) {
                logger.log(Level.SEVERE,
                    "Could not find an instance of X509TrustManager.");
                // Did not find any instance of X509TrustManager.
                throw new RuntimeException(
                    "Could not find an instance of X509TrustManager.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                "Error while getting default X509TrustManager.");
            throw new RuntimeException(
                "Error while getting default X509TrustManager.",
                e);
        }
        DEFAULT_TRUST_MANAGER = trustManager;
        
        // Initialize certificate blacklist
        final ArrayList<String> blacklist = new ArrayList<String>();
        // The file path is built from the eum.home system property; the file must hold a JSON
        // array of thumbprint strings.
        try {
            final String filePath = System.getProperty("eum.home") +
                File.separator + "conf" +
                File.separator + "sslcertificateblacklist.json";
            // FileEntity with EntityUtils.toString reads the whole file into one string for
            // JSONArray to parse.
            final FileEntity fileEntity = new FileEntity(
                new File(filePath),
                ContentType.APPLICATION_JSON);
            // Parse JSON Array
            final JSONArray jsonBlacklist =
                new JSONArray(EntityUtils.toString(fileEntity));
            for (int i = 0; i < jsonBlacklist.length(); i++) {
                blacklist.add(jsonBlacklist.getString(i));
            }
        } catch (Exception e) {
            // A missing or malformed file is only logged; entries added before the failure remain
            // in the list.
            logger.log(Level.WARNING,
                "Parsing blacklist file failed.\n" + e);
        } finally {
            // Assigned in finally, so BLACKLIST is always set, possibly empty, and cannot be
            // modified.
            BLACKLIST = Collections.unmodifiableList(blacklist);
        }
    }
	
    
    /**
     * Marks the run as discovery before taking the same path as a monitoring run, which changes
     * only the XML and the sub-agent parameters.
     */
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Connects to the configured host (directly or through a proxy tunnel), performs the
     * SSL handshake and collects the certificate details, recording the error code on failure.
     */
    private void doDataCollection() {

        SSLSocketFactory factory = null;
        SSLSocket socket = null;
        Socket tunnel = null;
        try {
            // getFactory runs inside the try, so a keystore load failure ends up in the generic
            // Exception branch with code 5101.
            factory = getFactory();

            long startTime = System.currentTimeMillis();

            setLogger(Level.INFO, "(SSL_CERT) Connection started for DOMAIN=" + domain + ", PORT=" + port + ", TIMEOUT=" + timeout + ", collTime=" + collectionTime);
            // The tunnel connect timeout is the timeout in seconds times 1000; 30 gives 30000 ms.
            // TLS is layered over the tunnel with autoClose true, so closing the SSL socket also
            // closes the tunnel.
            if (isProxyNeeded) {
                setProxyInfo();
                tunnel = new Socket();
                tunnel.connect(new InetSocketAddress(proxyHost, proxyPort), timeout.intValue() * 1000);
                doTunnelHandshake(tunnel, domain, port.intValue());
                socket = (SSLSocket) factory.createSocket(tunnel, domain, port.intValue(), true);
            } else if(sniRetry) {
                socket = (SSLSocket) factory.createSocket(InetAddress.getByName(domain), port.intValue());

            } else {
                socket = (SSLSocket) factory.createSocket(domain, port.intValue());
            }

            // The first attempt offers all four protocols; later attempts offer only usedProtocol,
            // which must then be non-null.
            if(initialCheck) {
                socket.setEnabledProtocols(ssl_protocols);
            } else {
                socket.setEnabledProtocols(new String[]{usedProtocol});
            }


            setLogger(Level.INFO, "protocol used : " + Arrays.asList(socket.getEnabledProtocols()));

            // The read timeout is twice the connect timeout: a timeout of 30 seconds gives 60000
            // ms.
            socket.setSoTimeout(timeout.intValue() * 2 * 1000);
            // Every supported cipher suite is enabled so that servers offering only older suites
            // can still complete the handshake.
            socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
            socket.startHandshake();
            // Reaching this point means the handshake completed; clearing retryCheck and sniRetry
            // stops startDatacollection from running further attempts.
            availability = 1;
            response_time = (System.currentTimeMillis()) - startTime;
            errorcode = 0;
            retryCheck = Boolean.FALSE;
            sniRetry = Boolean.FALSE;
            setLogger(Level.INFO, "Connect & Handshake successful .Now, going to get SSL Certificate(s) for DOMAIN=" + domain + ", PORT=" + port + ", TIMEOUT=" + timeout + ", collTime=" + collectionTime);
            // Runs after availability is set to 1, so certificate problems found here can lower it
            // again to 0.
            setCertificateDetails(socket.getSession());
        } catch (SSLHandshakeException e) {

            // SSLHandshakeException and SSLProtocolException are caught before SSLException
            // because they are its subclasses. The 6003 and 6006 cases depend on the exact JSSE
            // message text, and any other handshake failure falls through to 6000.
            if (e.getMessage().contains("Remote host closed connection during handshake") || e.getMessage().contains("Remote host terminated the handshake")) {
                availability = 0;
                response_time = 0;
                errorcode = 6003;
                setLogger(Level.INFO, "In SSLException is : "+e+"--collTime--"+collectionTime);
            }else if(e.getMessage().contains("Certificates does not conform to algorithm constraints") || e.getMessage().contains("Certificates do not conform to algorithm constraints")){
                availability = 0;
                response_time = 0;
                errorcode = 6006;
                setLogger(Level.INFO, "In SSLException is : "+e+"--collTime--"+collectionTime);
            } else {
                availability = 0;
                response_time = 0;
                errorcode = 6000;
                setLogger(Level.INFO, "In SSLException is : "+e+"--collTime--"+collectionTime);
            }
        } catch (SSLProtocolException e) {
            availability = 0;
            response_time = 0;
            errorcode = 6000;
            setLogger(Level.INFO, "In SSLProtocolException is "+e+"--collTime--"+collectionTime);
            // Arms the SNI retry only once; a second unrecognized_name during the retry leaves
            // sniRetry true, which also triggers the protocol retry loop.
            if (e.getMessage().contains("unrecognized_name") && !sniRetry) {
    
                setLogger(Level.INFO, "Unrecognized Name - SNI Failure - Retrying without sending hostname in Connect");
                sniRetry = Boolean.TRUE;
            }
        } catch (SSLException e) {
            // These messages appear when the port answers with something other than TLS, and they
            // are recorded as 6001.
            if (e.getMessage().contains("plaintext connection?") || e.getMessage().contains("Unsupported or unrecognized SSL message")) {

                availability = 0;
                response_time = 0;
                errorcode = 6001;
                setLogger(Level.INFO, "In SSLException is "+e+"--collTime--"+collectionTime);
            } else {

                availability = 0;
                response_time = 0;
                errorcode = 6000;
                setLogger(Level.INFO, "In SSLException is "+e+"--collTime--"+collectionTime);
            }
        } catch (UnknownHostException e) {
           
            availability = 0;
            response_time = 0;
            errorcode = 5401;
            setLogger(Level.INFO, "Returned back in UnKnownHost Exception Block is : "+e+"--collTime--"+collectionTime);
        } catch (ConnectException e) {
            availability = 0;
            response_time = 0;
            errorcode = 5301;
            setLogger(Level.INFO, "Returned back in Connect Exception Block is : "+e+"--collTime--"+collectionTime);
        } catch (InterruptedIOException e) {
            // InterruptedIOException includes SocketTimeoutException, so connect and read timeouts
            // get 5302. This catch must stay above IOException, which would otherwise take them as
            // 5101.
            availability = 0;
            response_time = 0;
            errorcode = 5302;
            setLogger(Level.INFO, "Returned back in InterruptedIOException : "+e+"--collTime--"+collectionTime);
        } catch (IOException e) {
            availability = 0;
            response_time = 0;
            errorcode = 5101;
            setLogger(Level.INFO, "Returned back in IO Exception Block is : "+e+"--collTime--"+collectionTime);
            if(ioExcepRetry)
            {
                ioExcepRetry = Boolean.FALSE;
            }
           
        } catch (Exception e) {
            // Catches anything not matched above, for example keystore or context errors from
            // getFactory.
            availability = 0;
            response_time = 0;
            errorcode = 5101;
            setLogger(Level.INFO, "Returned back in Exception Block is : "+ Util.getStackTrace(e)+"--collTime--"+collectionTime);
        } finally {
            try {
                // The TLS socket is closed first; closing the tunnel separately covers the case
                // where the tunnel was opened but the TLS socket was never created.
                if (socket !=   null) {
                    socket.close();
                }
                if (tunnel != null) {
                    tunnel.close();
                }
            } catch (Exception e) {
                setLogger(Level.INFO, "Exception while closing SocketObject(s) is " + Util.getStackTrace(e));
            }
        }
    }

    /**
     * Opens the tunnel by sending a CONNECT request on the raw socket and accepts the tunnel only
     * when the proxy answers with status 200; on any other answer it throws an IOException, which
     * doDataCollection records as 5101.
     */
    private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
        OutputStream out = tunnel.getOutputStream();

        // A Proxy-Authorization Basic header is always sent; with empty credentials it encodes a
        // lone colon.
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
                + "User-Agent: " + System.getProperty("http.agent", "Java/" + System.getProperty("java.version")) + "\r\n"
                + "Host: " + host + "\r\n"
                + "Proxy-Authorization: " + "Basic " + Base64.getEncoder().encodeToString((proxyUserName + ":" + proxyPassword).getBytes()) + "\r\n";

        msg += "\r\n";

        byte b[];
        try {
            /*
                     * We really do want ASCII7 -- the http protocol doesn't change
                     * with locale.
                     */
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            /*
                     * If ASCII7 isn't there, something serious is wrong, but
                     * Paranoia Is Good (tm)
                     */
            b = msg.getBytes();
        }
        // The request is flushed before reading so that the proxy receives it in full.
        out.write(b);
        out.flush();

        /*
                 * We need to store the reply so we can create a detailed
                 * error message to the user.
                 */
        byte reply[] = new byte[200];
        // Reads one byte at a time until two newlines arrive with only carriage returns between
        // them, which marks the blank line ending the headers. Only the status line is kept, and
        // it is cut off at 200 bytes. For example, with "HTTP/1.1 200 OK\r\nVia: x\r\n\r\n" the
        // kept text is "HTTP/1.1 200 OK". Reading without a buffer leaves the bytes after the
        // headers in the stream for the TLS layer.
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;     /* Done on first newline */

        InputStream in = tunnel.getInputStream();

        while (newlinesSeen < 2) {
            int i = in.read();
            // EOF before the blank line means the proxy closed the connection.
            if (i < 0) {
                setLogger(Level.INFO, "Unexpected EOF from proxy");
                throw new IOException(monitorid + ":Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        /*
                 * Converting the byte array to a string is slightly wasteful
                 * in the case where the connection was successful, but it's
                 * insignificant compared to the network overhead.
                 */
        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }

        /* Accept a 200 status line from both HTTP/1.0 and HTTP/1.1 proxies */

        if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
            // Any status line other than a 200, such as a 407 from the proxy, ends the attempt
            // here.
            setLogger(Level.INFO, "Unable to tunnel through Proxy " + proxyHost + ":" + proxyPort + ".  Proxy returns \"" + replyStr + "\"");
            throw new IOException(monitorid + ":Unable to tunnel through " + proxyHost + ":" + proxyPort + ".  Proxy returns \"" + replyStr + "\"");
        }
    }

    /**
     * Returns "-" when the name is null or contains no CN= part.
     */
    private String getCommonName(String s) {

        String cn = "-";
        try {
            cn = getNameFromCert(s, "CN=");
        } catch (Exception e) {
            e.printStackTrace();
            cn = "-";
        }
        return cn;
    }

    /**
     * Both branches install INSECURE_TRUST_MANAGER, so the handshake never fails on trust. The
     * keystore branch only adds client keys, loading a keystore of type ksType with ksPass as both
     * the store and key password.
     */
    private SSLSocketFactory getFactory() throws Exception {
        File pKeyFile = new File(ksFile);
        SSLContext context;
        if (pKeyFile != null && pKeyFile.exists()) {
            setLogger(Level.INFO, "Keystore File Exist - " + pKeyFile.getPath() + " -- " + pKeyFile.getName() + " = " + new File(".").getAbsolutePath());
            // SUNX509 is the key manager algorithm name provided by the platform's JSSE.
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SUNX509");
            KeyStore keyStore = KeyStore.getInstance(ksType);
            InputStream keyInput = new FileInputStream(pKeyFile);
            keyStore.load(keyInput, ksPass.toCharArray());
            keyInput.close();

            keyManagerFactory.init(keyStore, ksPass.toCharArray());
            context = SSLContext.getInstance("TLS");
            context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{INSECURE_TRUST_MANAGER}, null);
        } else {
            setLogger(Level.INFO, "Keystore File NOT Exist - " + pKeyFile.getPath() + " -- " + pKeyFile.getName() + " = " + new File(".").getAbsolutePath());
            context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{INSECURE_TRUST_MANAGER}, null);
        }
        return context.getSocketFactory();
    }

    /**
     * Formats epoch milliseconds as day, short month and year in the JVM's default time zone and
     * locale; null gives "-".
     */
    private String getFormattedDate(Long t) {
        String d = "-";
        if (t != null) {
            try {
                Date dd = new Date(t.longValue());
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                d = sdf.format(dd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return d;
    }
    /**
     * Returns the value after the last occurrence of pattern, up to the next comma or the end of
     * the string, or "-" when the pattern is absent. For example, "CN=a,O=Bar,C=US" with "O="
     * finds i=5 and k=10 and returns "Bar". For "O=A\,B,C=US", the backslash at index 3 is removed
     * and the search continues to the next comma, giving "A,B". Only one escaped comma is handled
     * this way.
     */
    private String getNameFromCert(String str, String pattern) {

        String on = "-";
        try {
            if (str != null) {
                StringBuffer s = new StringBuffer(str);
                // Searching from the end picks the last matching attribute when a name contains
                // the pattern more than once.
                int i = s.lastIndexOf(pattern, s.length() - 1);
                int k = s.indexOf(",", i);
                if (k > 0 && s.charAt(k - 1) == '\\') {
                    s.deleteCharAt(k - 1);
                    k = s.indexOf(",", k);
                }
                if (i != -1) {
                    // No comma after the match means the value runs to the end of the string.
                    if (k < 0) {
                        k = s.length();
                    }
                    on = s.substring(i + pattern.length(), k);
                }
            }
        } catch (Exception e) {
            setLogger(Level.INFO, "Exception in CreateTest(getNameFromCert)" + e + ",for String=" + str + ",pat=" + pattern);
        }
        return on;
    }

    /**
     * Returns the O= value of a name, or "-".
     */
    private String getOrganznName(String s) {

        String on = "-";
        try {
            on = getNameFromCert(s, "O=");
        } catch (Exception e) {
            e.printStackTrace();
            on = "-";
        }
        return on;
    }

    /**
     * Returns the OU= value of a name, or "-".
     */
    private String getOUnitName(String s) {

        String ou = "-";
        try {
            ou = getNameFromCert(s, "OU=");
        } catch (Exception e) {
            e.printStackTrace();
            ou = "-";
        }
        return ou;
    }

    /**
     * The map carries the raw fields, the domain twice under domain and origHostName, the chain as
     * JSON text, and an XML rendering built at this moment, so it must be called after all result
     * fields are final.
     */
    private HashMap getReponseInMap() {
        HashMap dcresults = new HashMap();
        dcresults.put("monitorid", monitorid);
        dcresults.put("availability", availability);
        dcresults.put("response_time", response_time);
        dcresults.put("collectionTime", collectionTime);
        dcresults.put("domain", domain);
        dcresults.put("origHostName", domain);
        dcresults.put("certBeforeDate", certBeforeDate);
        dcresults.put("certAfterDate", certAfterDate);
        dcresults.put("certSubject", certSubject);
        dcresults.put("certIssuer", certIssuer);
        dcresults.put("certDaysLeft", certDaysLeft);
        dcresults.put("certSignAlg", certSignAlg);
        dcresults.put("certThumbprint", certThumbprint);
        dcresults.put("errorcode", errorcode);
        dcresults.put("isHostNameMatched", isHostNameMatched);
        dcresults.put("xmlResponse", getResponseInXml());
        dcresults.put("certChain", certChain.toString());
        return dcresults;
    }

    /**
     * Builds the DC element from the result fields. Only the subject, issuer, signature algorithm,
     * thumbprint, chain and the CN, O and OU values are XML-escaped, and null fields print as
     * null.
     */
    private String getResponseInXml()
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC ");
        sb.append("mid=\"").append(monitorid).append("\"");
        sb.append(" locid=\"").append(locid).append("\"");
        sb.append(" availability=\"").append(availability).append("\"");
        // The inverse of availability: 1 becomes 0 and 0 becomes 1.
        sb.append(" script_availability=\"").append(availability == 1 ? 0 : 1).append("\"");
        sb.append(" script_responsetime=\"").append(response_time).append("\"");
        sb.append(" error_code=\"").append(errorcode).append("\"");
        sb.append(" script_message=\"").append(script_message).append("\"");
        sb.append(" collectionTime=\"").append(collectionTime).append("\"");
        sb.append(" domain=\"").append(domain).append("\"");
        sb.append(" origHostName=\"").append(domain).append("\"");
        sb.append(" certBeforeDate=\"").append(certBeforeDate).append("\"");
        sb.append(" certAfterDate=\"").append(certAfterDate).append("\"");
        sb.append(" certSubject=\"").append(Util.escapeXML(certSubject)).append("\"");
        sb.append(" certIssuer=\"").append(Util.escapeXML(certIssuer)).append("\"");
        sb.append(" certDaysLeft=\"").append(certDaysLeft).append("\"");
        sb.append(" certSignAlg=\"").append(Util.escapeXML(certSignAlg)).append("\"");
        sb.append(" certThumbprint=\"").append(Util.escapeXML(certThumbprint)).append("\"");
        sb.append(" isHostNameMatched=\"").append(isHostNameMatched).append("\"");
        // Issuer and subject are split again into CN, O and OU through getNameFromCert, each
        // giving "-" when missing.
        sb.append(" certIssuerCN=\"").append(Util.escapeXML(getCommonName(certIssuer))).append("\"");
        sb.append(" certIssuerO=\"").append(Util.escapeXML(getOrganznName(certIssuer))).append("\"");
        sb.append(" certIssuerOU=\"").append(Util.escapeXML(getOUnitName(certIssuer))).append("\"");
        sb.append(" certGetterCN=\"").append(Util.escapeXML(getCommonName(certSubject))).append("\"");
        sb.append(" certGetterO=\"").append(Util.escapeXML(getOrganznName(certSubject))).append("\"");
        sb.append(" certGetterOU=\"").append(Util.escapeXML(getOUnitName(certSubject))).append("\"");
        sb.append(" certIssuedDate=\"").append(getFormattedDate(certBeforeDate)).append("\"");
        sb.append(" certExpiryDate=\"").append(getFormattedDate(certAfterDate)).append("\"");
        sb.append(" ssl_protocol_used=\"").append(usedProtocol).append("\"");
        sb.append(" certChain=\"").append(Util.escapeXML(certChain.toString())).append("\"");
        sb.append(" ct=\"").append(collectionTime).append("\"");
        sb.append(" dcstatus=\"1\"");
        if(isDiscovery) {
            sb.append(" discovery=\"true\"");
        }
        sb.append(" >");
        if(isMOConfigNeeded)
        {
            // Util.getIPvTypes splits the resolved address into lists under the keys ip4 and ip6,
            // and the lists are printed in their toString form.
            Properties ips =  Util.getIPvTypes(resolvedip);
            sb.append("\n<UPDATE-MO-CONFIG>");
            sb.append("\n<PARENT-MO");
            sb.append(" IPv4_ADDRESS=\"").append((ArrayList) ips.get("ip4")).append("\"");
            sb.append(" IPv6_ADDRESS=\"").append((ArrayList) ips.get("ip6")).append("\"");
            sb.append("/>");
            sb.append("\n<CHILD-MO");
            sb.append("/>\n</UPDATE-MO-CONFIG>");
        }

        sb.append(" \n</DC>");

        return sb.toString();
    }

    /**
     * Reads the session's peer chain and fills the summary fields from the first certificate and
     * certChain from every certificate. It lowers availability for a hostname mismatch (6002), an
     * expired certificate (6005), a blacklisted thumbprint (6008), an unverified peer (6004) or an
     * untrusted chain (6009). Later checks overwrite earlier codes, so a leaf that both mismatches
     * and has expired reports 6005.
     */
    private void setCertificateDetails(SSLSession s) {

        X509Certificate certs[] = null;

        try {

            certs = (X509Certificate[]) s.getPeerCertificates();

            setLogger(Level.INFO, "SSL Certificate found---collTime---"+collectionTime);

            // Only the leaf certs[0] is checked against the domain, using its CN entries and DNS
            // subject alternative names.
            if (!ignoreHostNameError) {
                
                setLogger(Level.INFO, "Cert Details :: certSubject=" + certs[0].getSubjectX500Principal().getName() + " , certIssuer=" + certs[0].getIssuerX500Principal().getName()
                    + " ,certBeforeDate=" + certs[0].getNotBefore() + " , certAfterDate=" + certs[0].getNotAfter());
                
                try {
                    new BrowserCompatHostnameVerifier().verify(domain,
                        AbstractVerifier.getCNs(certs[0]), AbstractVerifier.getDNSSubjectAlts(certs[0]));
                } catch (SSLException e) {
                    isHostNameMatched = false;
                }
                setLogger(Level.INFO, "Hostname Verified: " + isHostNameMatched);
            }

            if (!ignoreHostNameError && !isHostNameMatched) {
                availability = 0;
                errorcode = 6002;
            }

            // The expiry and blacklist checks run for every certificate in the chain, so an
            // expired or blacklisted intermediate also fails the run.
            boolean first = true;
            for (X509Certificate cert : certs) {
                JSONObject certDetails = new JSONObject();

                certDetails.put("certBeforeDate", cert.getNotBefore().getTime());
                certDetails.put("certAfterDate", cert.getNotAfter().getTime());
                certDetails.put("certSubject", cert.getSubjectX500Principal().getName());
                certDetails.put("certIssuer", cert.getIssuerX500Principal().getName());

                Long daysLeft = null;
                // Whole days are counted by integer division by 86400000 ms, so 10.5 days left
                // gives 10. Anything under one day gives 0, which is treated as expired below.
                long diff = cert.getNotAfter().getTime() - userCurrentTime;
                if(diff <= 0) {
                    daysLeft = 0L;
                } else {
                    daysLeft = diff / (1000 * 60 * 60 * 24);
                }
                
                certDetails.put("certDaysLeft", daysLeft);

                if(daysLeft <= 0) {
                    availability = 0;
                    response_time = 0;
                    errorcode = 6005;
                    setLogger(Level.INFO, "SSL certificated Expired---collTime---"+collectionTime);
                }
                
                certDetails.put("certSignAlg", cert.getSigAlgName());

                // The thumbprint is the SHA-1 digest of the DER encoding, printed as uppercase
                // hex; the blacklist comparison ignores case.
                MessageDigest shaDigest = MessageDigest.getInstance("SHA-1");
                String thumbprint = DatatypeConverter.printHexBinary(shaDigest.digest(cert.getEncoded()));
                certDetails.put("certThumbprint", thumbprint);
                certChain.put(certDetails);
                
                if(BLACKLIST != null) {
                    for(String item:BLACKLIST) {
                        if(item.equalsIgnoreCase(thumbprint)) {
                            availability = 0;
                            response_time = 0;
                            errorcode = 6008;
                            break;
                        }
                    }
                }
           
                // Only the first certificate, the leaf, feeds the summary fields reported in the
                // map and the XML.
                if(first) {
                    first = false;
                    certBeforeDate = cert.getNotBefore().getTime();
                    certAfterDate = cert.getNotAfter().getTime();

                    certSubject = cert.getSubjectX500Principal().getName();
                    certIssuer = cert.getIssuerX500Principal().getName();

                    certDaysLeft = daysLeft;

                    certSignAlg = cert.getSigAlgName();

                    certThumbprint = thumbprint; 
                }
                
            }

            // The chain trust check runs only when ignoreTrust is false and no earlier check has
            // already failed; the auth type is always passed as RSA.
            if(!ignoreTrust && availability != 0) {
                OCSP_TRUST_MANAGER.checkServerTrusted(certs, "RSA");
            }
        } catch (SSLPeerUnverifiedException e) {
            availability = 0;
            response_time = 0;
            errorcode = 6004;
            setLogger(Level.INFO, "Returned back in SSLPeerUnverifiedException(setCertificateDetails() Method) "+e+"--collTime--"+collectionTime );
        } catch (CertificateException e) {
            availability = 0;
            response_time = 0;
            errorcode = 6009;
            setLogger(Level.INFO, "Certificate chain is not trusted.\n" + e);
        } catch(Exception e) {
            // Other errors are only logged, so availability and errorcode keep whatever values the
            // handshake and earlier checks gave them.
            setLogger(Level.INFO, Util.getStackTrace(e));
        }
    }

    /**
     * Copies the config into fields, with current values or the clock as defaults. Numeric keys
     * are parsed with Long.parseLong and Integer.parseInt, so a non-numeric value throws
     * NumberFormatException out of startDatacollection after its finally block logs.
     */
    private void setConfDetails(Hashtable config) {

        monitorid = Util.getProperty(config, "mid", monitorid + "");
        locid = Util.getProperty(config, "locid", locid + "");
        domain = Util.getProperty(config, "domain", domain);
        port = Long.parseLong(Util.getProperty(config, "port", port + ""));
        timeout = Long.parseLong(Util.getProperty(config, "t", timeout + ""));
        collectionTime = Long.parseLong(Util.getProperty(config, "ct", System.currentTimeMillis() + ""));
        userCurrentTime = Long.parseLong(Util.getProperty(config, "userCurrentTime", System.currentTimeMillis() + ""));
        // Retry defaults to true; doDataCollection clears it on success, so in practice only
        // failed runs retry.
        retryCheck = Boolean.valueOf(Util.getProperty(config, "retry", String.valueOf(Boolean.TRUE)));
        retryDelay = Integer.parseInt(Util.getProperty(config, "retryDelay", retryDelay + ""));

        ksFile = Util.getProperty(config, "ksfile", ksFile);
        ksPass = Util.getProperty(config, "kspass", ksPass);
        ksType = Util.getProperty(config, "kstype", ksType);

        Util.replaceValues(config, "isProxyNeeded");

        // A null result leaves the first attempt offering every protocol.
        usedProtocol = Util.getProperty(config, "ssl_protocol", null);

        ignoreHostNameError = Boolean.valueOf(Util.getProperty(config, "ignoreHostNameError", "false"));

        ignoreTrust = Boolean.valueOf(Util.getProperty(config, "ignoreTrust", "true"));

        enableBouncyCastle = Boolean.valueOf(Util.getProperty(config, "enableBouncyCastle", String.valueOf(Boolean.FALSE)));

        isSubAgentFlow = Boolean.valueOf(Util.getProperty(config, "isSubAgentFlow", String.valueOf(Boolean.FALSE)));

        int logging = Util.parseInt(Util.getProperty(config,"log","0"),0);
        if(logging == 1) {
            printlogs = true;
        }
        
        // The proxy settings are read only when the key exists and parses as true; otherwise
        // isProxyNeeded stays false.
        if(config.containsKey("isProxyNeeded")) {
            isProxyNeeded = Boolean.parseBoolean(Util.getProperty(config, "isProxyNeeded", "false"));
            if (isProxyNeeded) {
                proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
                proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", proxyPort + ""));
                proxyUserName = Util.getProperty(config, "proxyUsername", proxyUserName);
                proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
            }
        } else {
            isProxyNeeded = false;
        }

        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(Boolean.FALSE)));
    }

    /**
     * The level argument is ignored; every message is appended to the buffer on a new line.
     */
    private void setLogger(Level level, String msg) {
        logs.append("\n" + msg);
    }

    // Copy of the given parameters with password values hidden, for logging
    private static Hashtable maskSecrets(Hashtable params) {
        // Copies the table and replaces kspass and proxyPassword with "****", leaving the caller's
        // table unchanged; other keys, including proxyUsername, stay visible.
        if (params == null) {
            return null;
        }
        Hashtable masked = new Hashtable(params);
        for (String key : new String[]{"kspass", "proxyPassword"}) {
            if (masked.containsKey(key)) {
                masked.put(key, "****");
            }
        }
        return masked;
    }

    /**
     * These are process-wide system properties, so the values stay set after this run and can be
     * seen by other HTTPS code in the same JVM.
     */
    private void setProxyInfo() {
        System.getProperties().put("https.proxySet", "true");
        System.getProperties().put("https.proxyHost", proxyHost);
        System.getProperties().put("https.proxyPort", proxyPort);
        System.getProperties().put("https.proxyUser", proxyUserName);
        System.getProperties().put("https.proxyPassword", proxyPassword);
    }

    /**
     * Runs one collection and returns the result map. The buffered log is written in finally, even
     * when setup throws, in which case the map stays empty.
     */
    public HashMap startDatacollection(Hashtable config) {
        try {
            setLogger(Level.INFO, "SSL-DC Config Object=" + maskSecrets(config));
            setLogger(Level.INFO, "SSLCertificateDataCollector::isDedicatedRBMLoc = "+ Constants.isSubagentRequired());
            receivedConfig = config;
            setConfDetails(config);
            // The sub-agent path replaces responsemap with the map the sub-agent returns and skips
            // all local retries and checks.
            if(enableBouncyCastle && !isSubAgentFlow && Constants.isSubagentRequired()) {
                getSubAgentCollectorResponse(config);
            } else {
                if(usedProtocol != null) {
                    initialCheck = Boolean.FALSE;
                }
                doDataCollection();
                // The second attempt runs only when the first set sniRetry, and it uses an
                // InetAddress instead of the host string.
                if(sniRetry) {
                    doDataCollection();

                }
                InetSocketAddress inetSocketAddress = null;
                // InetSocketAddress resolves the name when it is constructed; if resolution fails,
                // getAddress returns null and the exception is caught and logged.
                inetSocketAddress = new InetSocketAddress(domain, Integer.parseInt(port.toString()));
                try {
                    resolvedip = inetSocketAddress.getAddress().getHostAddress();
                } catch(Exception e) {
                    setLogger(Level.INFO, "Exception while getting IP Address for SSL Monitor" + e);
                }
                // Retries pin one protocol per attempt in the order of ssl_protocols. A sleep of
                // retryDelay seconds follows only the codes listed below. Any other code,
                // including 0, ends the loop. For example, if every attempt returns 6000, TLSv1.2,
                // TLSv1.1, TLSv1 and SSLv3 are each tried once, with a sleep after each.
                if ((retryCheck && availability == 0) || sniRetry) {
                    initialCheck = Boolean.FALSE;
                    while (checkCount < ssl_protocols.length) {
                        usedProtocol = ssl_protocols[checkCount];
                        setLogger(Level.INFO, "Going to connect with Protocol = " + usedProtocol + "Retry Count = " + checkCount);
                        doDataCollection();
                        if (errorcode ==  6003 ||
                            errorcode ==  6006 ||
                            errorcode ==  6000 ||
                 	        errorcode ==  5301 ||
                            errorcode ==  5101) {
                            try {
                                Thread.sleep(retryDelay * 1000);
                            }
                            catch (Exception e) {
                                setLogger(Level.INFO, "Exception in thread sleep " + e);
                            }
                        } else {
                            setLogger(Level.INFO, "No Retry is Needed(SSL Monitor) : Available=" + availability + ", Retry=" + retryCheck + "(" + retryDelay + "), ErrorCode=" + errorcode);
                            break;
                        }
                        retryCheck = Boolean.TRUE;
                        checkCount++;
                    }
                }
                // script_message is set here, before the network check below, so a later change to
                // 2104 alters error_code but not script_message.
                if(errorcode != 0) {
                    script_message  = Util.getApmErrKey(errorcode);
                }

                if(ObjectHolder.isSite24x7()) {
                    // String.matches needs the whole code to match one alternative, so 613 matches
                    // but 6130 would not. When a failure with one of these codes coincides with
                    // the network being down, the code becomes 2104.
                    if (availability == 0 && String.valueOf(errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615"))
                    {
                        if (!NetworkSanityChecker.getInstance().isNetworkAvailable())
                        {
                            errorcode = 2104;
                        }                    
                    }
                    else if(!String.valueOf(errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615"))
                    {
                        // Runs for codes outside the list, including 0. If
                        // checkLocalService(domain) returns false, notifyNetworkUp is called.
                        boolean isServiceDown = !NetworkSanityChecker.getInstance().checkLocalService(domain);
                        if(isServiceDown) 
                        {
                            NetworkSanityChecker.getInstance().notifyNetworkUp();
                        }   
                    }   
                }
                
                responsemap = getReponseInMap();
                setLogger(Level.INFO, "(SSL MONITOR) DC FINISHED : RETURNED DETAILS : "+ responsemap);
            }
        } finally {
            // The ObjectHolder check picks the destination of the whole buffered log, which goes
            // out as one entry prefixed with the monitor id.
            if(ObjectHolder.isSite24x7()) {
        	    logger.log(Level.SEVERE,monitorid + " : " + logs.toString());
            } else {
        	    EUMLog.log(module,monitorid + " : " + logs.toString());
            }
        }
        return responsemap;
    }

    /**
     * Sends the current settings to the local sub-agent as a serialised Hashtable and stores the
     * HashMap it sends back in responsemap. On any error, responsemap keeps its previous contents
     * and the error is only logged.
     */
    private void  getSubAgentCollectorResponse(Hashtable config) {
        // For Closing Streams
        FileInputStream fileInputStream = null;
        Socket socket = null;
        BufferedOutputStream bufferedOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ObjectInputStream objectInputStream = null;
        Hashtable<Object, Object> monitorProps = new Hashtable<Object, Object>();
        monitorProps.put("mid", monitorid);
        monitorProps.put("locid", locid);
        monitorProps.put("domain", domain);
        monitorProps.put("port", port);
        monitorProps.put("t", timeout);
        monitorProps.put("ct", collectionTime);
        monitorProps.put("userCurrentTime", userCurrentTime);
        monitorProps.put("retry", retryCheck);
        monitorProps.put("retryDelay", retryDelay);

        monitorProps.put("ksfile", ksFile);
        monitorProps.put("kspass", ksPass);
        monitorProps.put("kstype", ksType);

        // Hashtable refuses null values, so usedProtocol is added only when it is set.
        if(usedProtocol != null) {
            monitorProps.put("ssl_protocol", usedProtocol);
        }

        monitorProps.put("ignoreHostNameError", ignoreHostNameError);

        monitorProps.put("ignoreTrust", ignoreTrust);

        // The proxy values are forwarded from the config exactly as received, not from the parsed
        // fields.
        if(config.containsKey("isProxyNeeded")) {
            monitorProps.put("isProxyNeeded", config.get("isProxyNeeded"));
            monitorProps.put("proxyHost", config.get("proxyHost"));
            monitorProps.put("proxyPort", config.get("proxyPort"));
            monitorProps.put("proxyUsername", config.get("proxyUsername"));
            monitorProps.put("proxyPassword", config.get("proxyPassword"));
        }

        monitorProps.put("log", Util.getProperty(config,"log","0"));

        monitorProps.put("moConfig", isMOConfigNeeded);

        monitorProps.put("mt", config.get("mt"));
        
        monitorProps.put("discovery", isDiscovery);

        logger.log(Level.INFO,"SSLCertificate::SubAgentInputParams::"+maskSecrets(monitorProps));

        // Makes sure the sub-agent is running before connecting to its port.
        startUrlSubAgent();
        
        try {
            // Reads wait at most socketTimeout seconds, after which a SocketTimeoutException ends
            // the exchange through the catch below.
            socket = new Socket("localhost",Constants.getSubAgentPort());
            socket.setSoTimeout(socketTimeout * 1000);
            // Writing to Socket Start
            bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
            objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
            // The Hashtable and its values are sent with Java serialisation, so they must be
            // serialisable on both ends.
            objectOutputStream.writeObject(monitorProps);
            objectOutputStream.flush();
            // Writing to Socket End
            // Reading From Socket Start

            while (true) {
            // Each pass wraps the socket stream in a new ObjectInputStream and reads one object; a
            // null object starts another pass.
            bufferedInputStream = new BufferedInputStream(socket.getInputStream());
            objectInputStream = new ObjectInputStream(bufferedInputStream);
            responsemap = (HashMap) objectInputStream.readObject();
            if (responsemap != null) {
                 break;
            }
            else{
                continue;
                }
            }

            EUMLog.log(module,"[" + config.get("mid") + "] Response received from SubAgentCollector is " + responsemap);
        } catch (Exception e) {
            // A failure here leaves responsemap as it was before the call.
            logger.log(Level.SEVERE,"Exception while getting response from  SubAgent = "+ Util.getStackTrace(e));
        }
        finally {
            logger.log(Level.INFO,"Closing all Input/Output Streams for MonitorId"+config.get("mid"));
            try {
                if (fileInputStream != null) {
                fileInputStream.close();
                }
                if (bufferedInputStream != null) {
                bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
                }
                if (objectOutputStream != null) {
                objectOutputStream.close();
                }
                if (objectInputStream != null) {
                objectInputStream.close();
                }
                if (socket != null) {
                socket.close();
                }
                } catch (IOException e) {
                        logger.log(Level.SEVERE,"SSL-DC:" + config.get("mid") + "Exception while closing sockets and streams" + e.getLocalizedMessage());
                }
            }
    }

    /**
     * Launches the sub-agent script only when Util.checkPort reports the port as available;
     * otherwise the agent is assumed to be running already.
     */
    private void startUrlSubAgent() {
        int subagentPort = Constants.getSubAgentPort();
        boolean portCheck = Util.checkPort(subagentPort);
        if(portCheck) {
            try {
                String separator = "_SEP_";
                // The script lives under the eum.home directory; on one specific install path the
                // extra argument javaAgent is added.
                String subAgentParams = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "startUrlSubAgent.sh";
                if(subAgentParams.contains("AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF")) {
                    subAgentParams = subAgentParams + separator;
                    subAgentParams = subAgentParams + "javaAgent";
                    subAgentParams = subAgentParams + separator;
                }
                // split drops the trailing empty string, so the marked case gives the script path
                // plus "javaAgent", and the unmarked case gives the script path alone.
                String[] parameters = subAgentParams.split(separator);
                logger.log(Level.INFO, "SSLCertificateDataCollector : subAgentParams=====>" + subAgentParams);
                CmdExecutor subAgentExec = new CmdExecutor(parameters,true);
                logger.log(Level.INFO, "SSLCertificateDataCollector : Going to execute startUrlSubAgent.sh for URL-DC");
                subAgentExec.executeTask();
                logger.log(Level.INFO, "SSLCertificateDataCollector : startUrlSubAgent.sh executed successfully");
                // Waits one second so the sub-agent has time to open its port before the caller
                // connects.
                Thread.sleep(1000);
                logger.log(Level.INFO, "SSLCertificateDataCollector : URLSubAgent Started on Port " + subagentPort);
            } catch(Exception e) {
                logger.log(Level.INFO, "SSLCertificateDataCollector : Exception occured while executing SubAgent Script");
                e.printStackTrace();
            }
        } else {
            logger.log(Level.INFO, "SSLCertificateDataCollector : URLSubAgent already running on Port " + subagentPort);
        }
    }
}
