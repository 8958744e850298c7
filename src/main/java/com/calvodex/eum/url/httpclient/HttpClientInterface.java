/*
 * Declares an HTTP client contract: callers set timeouts, proxy, target credentials, redirection,
 * content reading and default headers through setters, then issue requests that return a Response.
 * Headers, form fields and cookies travel as NVPair arrays, and multipart uploads add
 * MultipartNVPair files.
 */
package com.calvodex.eum.url.httpclient;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Properties;

public interface HttpClientInterface {

    public void setURL (final String url);

    public void setSOTimeOut (final int timeOut);

    public void setProxyDetails (final String proxyHost,final int proxyPort,final String proxyUserName,final String proxyPassword);

    public void setTargetAuthDetails (final String targetUserName,final int targetUserNameB64,final String targetPassword,final String targetPasswordB64);

    public void setConnectionProperties (final Properties properties);

    public void setTimeout (final long timeout);

    public void setHandleRedirection (final boolean handleRedirection);

    public void setRedirectionLimit (final int redirectionLimit);

    public void setReadContent (final boolean readContent);

    public void setDefaultHeaders (final NVPair[] headers);

    /**
     * The Post overloads differ in whether the body is a raw string or name-value pairs and
     * whether cookies are sent.
     */
    public Response Post (final String data,final String url,NVPair [] headers) throws ConnectException, SocketTimeoutException, Exception;

    public Response Post (final String data, final String url,NVPair [] headers, NVPair [] cookies) throws ConnectException, SocketTimeoutException, Exception;

    public Response Post (final String url,NVPair [] data, final NVPair [] headers)throws ConnectException, SocketTimeoutException, Exception;

    public Response Post (final String url, final NVPair[] data, final NVPair [] headers, final NVPair [] cookies) throws ConnectException, SocketTimeoutException, Exception;

    /**
     * Takes the XML body as a string, with the URL first, unlike the string-body Post overloads.
     */
    public Response PostXml (final String url,String xmlData,NVPair [] headers) throws ConnectException, SocketTimeoutException, Exception;

    public Response Head (final String url,final String data,final NVPair [] headers)throws ConnectException, SocketTimeoutException, Exception;

    public Response Get (final String url, String data,final NVPair [] headers)throws ConnectException, SocketTimeoutException, Exception;

    public void shutdown (final String url);
    
    public void setContext (final String s);
        
    /**
     * Unlike the other request methods this declares no checked exceptions, so implementations
     * must catch or wrap them.
     */
    public Response PostMultipart (String url, NVPair[] params, MultipartNVPair[] files, NVPair[] headers);
  

    
}
