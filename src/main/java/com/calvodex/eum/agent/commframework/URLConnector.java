/*
 * Sends HTTP or HTTPS requests and returns the response body as a string, or a status string such
 * as ERROR or ERROR_CONNECTION_REFUSED when a request fails. The constructor reads a property map
 * that sets the protocol, proxy settings and connect timeout. Setters then adjust the method,
 * Referer and cookie before each send. send chooses sendHttps or sendHttp from the protocol flag.
 * Both read the response headers, keep the latest Set-Cookie in the session field, pass the body
 * to readResponse, and handle 301/302 themselves by calling send again with GET. A shutdown hook
 * sets a flag that makes the error paths log instead of retrying.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.util.EUMLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import java.util.Base64;

public class URLConnector {

    public boolean useProxy = false;
    /**
     * Base64 token sent after "Basic " in the Proxy-Authorization header. init fills it only when
     * useproxy is true and the scheme is Basic; otherwise it stays empty.
     */
    public String encProxyAuth = "";
    public String referer = "";
    public String httpMethod = "GET";
    /**
     * Sent as the Cookie header on every request when non-empty, and overwritten by the last
     * non-empty Set-Cookie header of each response, so one connector carries a single cookie line
     * from call to call.
     */
    public String session = "";
    /**
     * Connect timeout in milliseconds: 60000 is one minute. It can be overridden by
     * connection_timeout in init.
     */
    public int connTimeout = 60000;
    public boolean isHttps = false;

    private String module = "AGENT";
    private String threadName = "URLCONNECTOR";

    /**
     * Set by the shutdown hook. It is read only in the send methods' error handlers, where true
     * makes them log and skip every retry and redirect.
     */
    public boolean shutdown = false;

    /**
     * One-shot flag. readResponse clears it after writing the file, so each saveResponse call
     * affects only the next body read.
     */
    private boolean saveResponse;
    private String responseFile;

    /**
     * In minutes: the refused-connection retry sleeps 2 * 60 * 1000 = 120000 ms.
     */
    private long errorResendWait = 2;

    /**
     * Each instance adds its own JVM shutdown hook before reading the properties, so the hook
     * exists even if init throws.
     */
    public URLConnector(HashMap props, String logName, String t) {
        registerForShutDown();
        module = logName;
        init(props);
        threadName = t;
        LOG("[ New URLCONNECTOR CREATED ] ");
    }

    /**
     * Prefixes each message with the thread name given to the constructor.
     */
    public void LOG(String msg) {
        EUMLog.log(module, threadName + " - " + msg);
    }

    /**
     * Protocol is matched case-insensitively, so "HTTPS" also selects HTTPS; a missing key leaves
     * plain HTTP. useproxy is compared by its string form, so Boolean.TRUE and "true" both enable
     * the proxy. A non-numeric connection_timeout makes parseInt throw out of the constructor.
     */
    public void init(HashMap props) {
        if (getProperty(props, "protocol") != null && getProperty(props, "protocol").equalsIgnoreCase("https")) {
            isHttps = true;
        }
        if (props.get("useproxy") != null && (props.get("useproxy") + "").equalsIgnoreCase("true")) {
            useProxy = true;
            String proxyHost = getProperty(props, "proxy_host");
            String proxyPort = getProperty(props, "proxy_port");
            String authScheme = getProperty(props, "proxy_authscheme");
            String proxyUser = getProperty(props, "proxy_user");
            String proxyPass = getProperty(props, "proxy_pass");
            // getAuthString also writes the proxy host and port into JVM-wide system properties,
            // so the last connector built with a proxy sets them for all connections.
            encProxyAuth = getAuthString(proxyHost, proxyPort, authScheme, proxyUser, proxyPass);
            // Replaces the JVM-wide default Authenticator, so it applies to every connection in
            // the process, not only this connector's.
            Authenticator.setDefault(new MyAuthenticator(proxyUser, proxyPass));
        }
        if (getProperty(props, "connection_timeout") != null) {
            connTimeout = Integer.parseInt(getProperty(props, "connection_timeout"));
        }
    }

    /**
     * The value is converted by string concatenation, so a key present with a null value returns
     * "null", not null. Only an absent key returns null.
     */
    public String getProperty(HashMap properties, String key) {
        if (properties.containsKey(key)) {
            return properties.get(key) + "";
        } else {
            return null;
        }
    }

    public void setSession(String ses) {
        session = ses;
    }

    public void setMethod(String met) {
        httpMethod = met;
    }

    public void setReferer(String met) {
        referer = met;
    }

    /**
     * The choice comes from isHttps set in init, not from the URL's scheme. Any exception here,
     * such as a malformed URL, returns "ERROR_" followed by the exception message.
     */
    public String send(String u, String data) {
        try {
            URL url = new URL(u);
            if (isHttps) {
                return sendHttps(url, data);
            } else {
                return sendHttp(url, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "ERROR_" + e.getMessage();
        }
    }

    /**
     * To create the HTTPS connection and write the data, if any, to the output
     * stream.
     */
    public String sendHttps(URL url, String data) {
        DataOutputStream wr = null;
        OutputStream ots = null;
        InputStream ins = null;
        int responseCode = 0;
        String response = "";
        String redirectLocation = "";
        try {
            System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol");
            // Null arguments make init use the default key managers, trust managers and random
            // source. The factory is then installed as the static default, so it applies to this
            // connection and to later HTTPS connections in the JVM.
            SSLContext ssl = SSLContext.getInstance("SSL");
            ssl.init(null, null,
                    null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());// default trust managers
            HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(connTimeout);
            // Redirects are switched off both globally and for this connection, so a 301/302 comes
            // back here and is followed manually with a GET to the Location value.
            HttpsURLConnection.setFollowRedirects(false);
            conn.setInstanceFollowRedirects(false);
            if (useProxy) {
                conn.setRequestProperty("Proxy-Authorization", "Basic " + encProxyAuth);
            }
            try {
                if (referer != null && !referer.equalsIgnoreCase("")) {
                    conn.addRequestProperty("Referer", "" + referer);
                }
                if (session != null && !session.equalsIgnoreCase("")) {
                    conn.addRequestProperty("Cookie", "" + session);
                }
                // With empty data, neither the method nor the body is set, so the request goes out
                // as the connection's default GET whatever httpMethod holds. With data, any method
                // writes a body.
                if (!data.equalsIgnoreCase("")) {
                    conn.setRequestMethod(httpMethod);
                    if (httpMethod.equalsIgnoreCase("POST")) {
                        // writeBytes writes one byte for each char, keeping only the low byte, so
                        // data.length() matches the number of bytes written.
                        conn.setRequestProperty("Content-Length", "" + data.length());
                        conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    }
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    ots = conn.getOutputStream();
                    wr = new DataOutputStream(ots);
                    wr.writeBytes(data);
                    wr.flush();
                    wr.close();
                    wr = null;
                }
                // For error statuses (400 and above) HttpURLConnection throws here, which sends
                // control to the catch block below.
                ins = conn.getInputStream();
                String headerName;
                String headerValue;
                String contentLength = "0";
                String contentType = "";
                LOG("************************* Response ************************************");
                // Index 0 is the status line, which has a null key but a value such as "HTTP/1.1
                // 200 OK", so the loop continues. It ends only when both the key and the value are
                // null.
                for (int i = 0;; i++) {
                    headerName = conn.getHeaderFieldKey(i);
                    headerValue = conn.getHeaderField(i);
                    LOG(headerName + " == " + headerValue);
                    if (headerName == null && headerValue == null) {
                        LOG("*************************************************************************");
                        break;
                    }
                    // With several Set-Cookie headers, only the last one is kept.
                    if ("Set-Cookie".equalsIgnoreCase(headerName) && !headerValue.equalsIgnoreCase("")) {
                        session = headerValue;
                    }
                    if ("Location".equalsIgnoreCase(headerName) && !headerValue.equalsIgnoreCase("")) {
                        redirectLocation = headerValue;
                    }
                    if ("Content-Length".equalsIgnoreCase(headerName) && !headerValue.equalsIgnoreCase("")) {
                        contentLength = headerValue;
                    }
                    if ("Content-Type".equalsIgnoreCase(headerName) && !headerValue.equalsIgnoreCase("")) {
                        contentType = headerValue;
                    }
                }
                // The body is read before the status is checked, so a redirect's body is read and
                // then replaced by the redirected response.
                response = readResponse(ins, contentLength);
                responseCode = conn.getResponseCode();
                if (responseCode == 302 || responseCode == 301) {
                    LOG("Redirection....................... ");
                    // redirect request 
                    setMethod("GET");
                    response = send(redirectLocation, "");
                }
            } catch (Exception exp) {
                if (shutdown) {
                    LOG("URLCOnnector : Shut down ");
                } else {
                    response = "ERROR";
                    // A refused connection is retried with the same URL and data after the wait.
                    // Each further refusal nests another call after another wait.
                    if (exp.getMessage().indexOf("Connection refused") > -1) {
                        responseCode = 3333;
                        response = "ERROR_CONNECTION_REFUSED";
                        LOG("[ CONNECTION REFUSED to url : " + url + " ][ Wait for " + errorResendWait + " mins and resending the request ]");
                         Thread.sleep(errorResendWait*60*1000);
                        response = sendHttps(url, data);
                    } else {
                        try {
                            // The failed connection still reports its status code, so a 301/302 or
                            // 505 can be recovered from here.
                            responseCode = conn.getResponseCode();
                            if (responseCode == 302 || responseCode == 301) {
                                LOG("Redirection....................... ");
                                response = "REDIRECTION";
                                // redirect request 
                                setMethod("GET");
                                // A single space makes the data non-empty, so the redirected
                                // request goes through the branch that sets the method and writes
                                // that one-byte body.
                                response = send(redirectLocation, " ");
                            } else if (responseCode == 505) {
                                LOG("Http Version Not Support Resending the request ....................... ");
                                response = "REDIRECTION";
                                // An HTTP version failure is retried through sendHttp, which skips
                                // the SSL setup steps above.
                                response = sendHttp(url, data);
                            }
                        } catch (Exception re) {
                            re.printStackTrace();
                        }
                    }
                    exp.printStackTrace();

                }
            }
        } catch (Exception e) {
            // Reached by failures outside the inner try (SSL setup, opening or casting the
            // connection) and by an interrupted sleep in the retry path.
            response = "ERROR";
            e.printStackTrace();
        } finally {
            try {
                // wr is non-null here only if the write failed before its own close, so the stream
                // is closed once in either case.
                if (wr != null) {
                    wr.close();
                    wr = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * To create the connection and write the data to the output stream. If GET
     * method - sends no data, if POST method - sends data.
     */
    public String sendHttp(URL url, String data) {
        int responseCode = 0;
        InputStream ins = null;
        OutputStream ots = null;
        DataOutputStream wr = null;
        String response = "";
        String redirectLocation = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connTimeout);
            HttpURLConnection.setFollowRedirects(false);
            conn.setInstanceFollowRedirects(false);
            // Unlike the HTTPS path, the method is set before the data check, so an empty-data
            // call still uses httpMethod.
            conn.setRequestMethod(httpMethod);
            if (useProxy) {
                conn.setRequestProperty("Proxy-Authorization", "Basic " + encProxyAuth);
            }
            try {
                if (referer != null && !referer.equalsIgnoreCase("")) {
                    conn.addRequestProperty("Referer", "" + referer);
                }
                if (session != null && !session.equalsIgnoreCase("")) {
                    conn.addRequestProperty("Cookie", "" + session);
                }
                // Only POST writes a body. Other methods given data switch on output but send
                // nothing.
                if (!data.equalsIgnoreCase("")) {
                    conn.setRequestMethod(httpMethod);
                    if (httpMethod.equalsIgnoreCase("POST")) {
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Length", "" + data.length());
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;");
                        conn.setRequestProperty("Content-Language", "en-US");
                    }
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    if (httpMethod.equalsIgnoreCase("POST")) {
                        ots = conn.getOutputStream();
                        wr = new DataOutputStream(ots);
                        wr.writeBytes(data);
                        wr.flush();
                        wr.close();
                        wr = null;
                    }
                }
                ins = conn.getInputStream();
                String headerName, headerValue;
                String contentLength = "0";
                String contentType = "";
                String headerStr = "";
                for (int i = 0;; i++) {
                    headerName = conn.getHeaderFieldKey(i);
                    headerValue = conn.getHeaderField(i);
                    // Collects every header for the log, including a final "null : null" entry
                    // from the index that ends the loop.
                    headerStr += "\n" + headerName + " : " + headerValue;
                    if (headerName == null && headerValue == null) {
                        break;
                    }
                    if ("Set-Cookie".equalsIgnoreCase(headerName) && !headerValue.equalsIgnoreCase("")) {
                        session = headerValue;
                    }
                    if ("Location".equalsIgnoreCase(headerName) && !headerValue.equalsIgnoreCase("")) {
                        redirectLocation = headerValue;
                    }
                    if ("Content-Length".equalsIgnoreCase(headerName) && !headerValue.equalsIgnoreCase("")) {
                        contentLength = headerValue;
                    }
                    if ("Content-Type".equalsIgnoreCase(headerName) && !headerValue.equalsIgnoreCase("")) {
                        contentType = headerValue;
                    }
                }
                LOG("\n----------------------START--------------------------------------"
                        + "\nURL  : " + url + "\n--------------------------------END---------------------------"
                        + "\nResponse Header : " + headerStr);
                response = readResponse(ins, contentLength);
                responseCode = conn.getResponseCode();
                if (responseCode == 302 || responseCode == 301) {
                    LOG("Redirection....................... ");
                    // redirect request 
                    setMethod("GET");
                    // The second argument is an empty string, so the redirected GET carries no
                    // body.
                    response = send(redirectLocation, "");
                }
            } catch (Exception exp) {
                if (shutdown) {
                    LOG("URLCOnnector : Shut down ");
                } else {
                    response = "ERROR";
                    if (exp.getMessage().indexOf("Connection refused") > -1) {
                        responseCode = 3333;
                        response = "ERROR_CONNECTION_REFUSED";
                        LOG("[ CONNECTION REFUSED to url : " + url + " ][ Wait for " + errorResendWait + " mins and resending the request ]");
                        // A refused connection is retried with the same URL and data after the
                        // wait. Each further refusal nests another call after another wait.
                        Thread.sleep(errorResendWait*60*1000);
                        response = sendHttp(url, data);
                    } else {

                        try {
                            // The failed connection still reports its status code, so a 301/302 or
                            // 505 can be recovered from here.
                            responseCode = conn.getResponseCode();
                            if (responseCode == 302 || responseCode == 301) {
                                LOG("Redirection....................... ");
                                response = "REDIRECTION";
                                // redirect request 
                                setMethod("GET");
                                response = send(redirectLocation, " ");
                            } else if (responseCode == 505) {
                                LOG("Http Version Not Support Resending the request ....................... ");
                                response = "REDIRECTION";
                                // An HTTP version failure is retried on the same URL through this
                                // method.
                                response = sendHttp(url, data);
                            }
                        } catch (Exception re) {
                            re.printStackTrace();

                        }
                    }
                    exp.printStackTrace();
                }
                try {
                    // Runs after every error branch above, including the shutdown case. On a
                    // refused connection, getResponseCode throws again, but responseCode is
                    // already 3333, so the retried result is kept instead of being replaced by
                    // "ERROR".
                    responseCode = conn.getResponseCode();
                    if (responseCode == 302 || responseCode == 301) {
                        LOG("Redirection....................... ");
                        response = "REDIRECTION";
                        // redirect request 
                        setMethod("GET");
                        response = send(redirectLocation, " ");
                    }
                } catch (Exception re) {
                    if (responseCode != 3333) {
                        response = "ERROR";
                    }
                    re.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Catches failures outside the inner try, such as opening the connection or an
            // interrupted sleep, and logs their message.
            response = "ERROR";
            LOG(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (wr != null) {
                    wr.close();
                    wr = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LOG("[CONNECTOR ] [ END HTTP REQUEST ] " + url+"**************");
        return response;
    }

    /**
     * To read the response from input stream
     */
    public String readResponse(InputStream ins, String contentLen) {
        String response = "";
        boolean largeFile = saveResponse;
        int conLen = 0;
        try {
            conLen = Integer.parseInt(contentLen);
            if (conLen > 2000) {
                largeFile = true;
            }
        } catch (Exception e) {
        }
        BufferedReader rd;
        FileOutputStream fo = null;
        try {
            if (largeFile) {
                byte[] buffer = new byte[1024];
                int numBytesRead = -1;
                int prevByteLen = 0;
                byte[] temp = null;
                byte[] responseBytes = null;
                int bytesRead = 0;
                // Reads until conLen bytes arrive. When conLen is 0 or less, which happens only if
                // saveResponse forced byte mode, it reads until the stream ends.
                while (conLen > bytesRead || conLen <= 0) {
                    try {
                        numBytesRead = ins.read(buffer, 0, buffer.length);
                        if (numBytesRead != -1) {
                            bytesRead += numBytesRead;
                            if (responseBytes == null) {
                                responseBytes = new byte[numBytesRead];
                            }
                            // Each chunk copies the whole buffer into a new array. For 4096 bytes
                            // read in 1024-byte chunks, the arrays grow to 1024, 2048, 3072 and
                            // 4096 bytes.
                            int totalLen = prevByteLen + numBytesRead;
                            temp = new byte[totalLen];
                            System.arraycopy(responseBytes, 0, temp, 0, prevByteLen);
                            System.arraycopy(buffer, 0, temp, prevByteLen, numBytesRead);
                            prevByteLen = totalLen;
                            responseBytes = temp;
                            LOG("Bytes Read : " + numBytesRead);
                            LOG("Total Bytes Read : " + totalLen);
                        } else {
                            // stream ended before Content-Length bytes arrived
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                if (saveResponse) {
                    // The flag is cleared before the file is written, so later reads return text
                    // even if writing fails.
                    saveResponse = false;
                    File f = new File(responseFile);
                    // Any existing file is deleted first, so the append-mode stream starts on an
                    // empty file and holds only this response.
                    if (f.exists()) {
                        f.delete();
                    }
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                    fo = new FileOutputStream(f, true);
                    fo.write(responseBytes);
                    fo.close();
                    // The caller receives this fixed marker string, not the downloaded bytes.
                    response = "<APP><AGENT DOWNLOAD=\"SUCECSS\"></AGENT></APP>";
                } else {
                    // Uses the platform default charset. If no bytes arrived, responseBytes is
                    // still null, and the resulting exception makes the method return
                    // ERROR_READ_RESPONSE.
                    response = new String(responseBytes);
                }
            } else {
                rd = null;
                try {
                    // readLine drops line terminators and the lines are joined without separators,
                    // so a body of "a\nb" becomes "ab".
                    rd = new BufferedReader(new InputStreamReader(ins));
                    String line = "";
                    while ((line = rd.readLine()) != null) {
                        response += line;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (rd != null) {
                        try {
                            rd.close();;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            response = "ERROR_READ_RESPONSE";
            e.printStackTrace();
        } finally {
            try {
                if (fo != null) {
                    fo.close();
                }
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Takes effect on the next readResponse that runs; readResponse clears the flag again after
     * writing the file.
     */
    public void saveResponse(boolean save, String filePath) {
        saveResponse = save;
        responseFile = filePath;
    }

    /**
     * Writes the proxy host and port for both http and https into JVM-wide system properties; null
     * values become empty strings. A null scheme defaults to Basic, and any other scheme returns
     * an empty token. For example, user "u" and password "p" give "u:p", which encodes to "dTpw".
     */
    public String getAuthString(String proxyHost, String proxyPort, String authScheme, String proxyUser, String proxyPass) {
        String authStr = "";
        if (proxyHost == null) {
            proxyHost = "";
        }
        if (proxyPort == null) {
            proxyPort = "";
        }
        if (authScheme == null) {
            authScheme = "BASIC";
        }
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort + "");
        System.setProperty("https.proxyHost", proxyHost);
        System.setProperty("https.proxyPort", proxyPort + "");
        if (authScheme.equalsIgnoreCase("Basic")) {
            String password = proxyUser + ":" + proxyPass;
            authStr = Base64.getEncoder().encodeToString(password.getBytes());
        }
        return authStr;
    }

    class MyTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    class MyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String urlHostName, SSLSession session) {
            return false;
        }
    }

    /**
     * Supplies the proxy credentials whenever Java's networking asks the default Authenticator;
     * init installs it for the whole JVM.
     */
    class MyAuthenticator extends Authenticator {

        String proxyUser;
        String proxyPass;

        public MyAuthenticator(String pU, String pP) {
            proxyUser = pU;
            proxyPass = pP;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
        }
    }

    /**
     * Interrupts the thread that calls this method (the hook thread when run from the hook), then
     * sets the flag.
     */
    public void shutDown() {
        try {
            Thread.currentThread().interrupt();
            shutdown = true;
        } catch (Exception e) {
        }
    }

    public void registerForShutDown() {
        // The hook sets the flag before calling shutDown. An in-flight send then takes its error
        // path without retrying once its connection fails.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    shutdown = true;
                    shutDown();
                    LOG("URLConnector Shutdown hook");
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });

    }

    public static void main(String args[]) {
    }
}
