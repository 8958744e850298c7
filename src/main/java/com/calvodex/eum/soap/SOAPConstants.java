/*
 * Shared constants for SOAP and WSDL handling: the schema, WSDL, WADL and SOAP 1.1 and 1.2
 * namespaces, the SOAP version labels, HTTP header names and MIME types, available to any class
 * that implements or references the interface.
 */
package com.calvodex.eum.soap;

import java.io.File;

public interface SOAPConstants
{
    String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    String XML_NS = "http://www.w3.org/2000/xmlns/";

    String WSDL11_NS = "http://schemas.xmlsoap.org/wsdl/";

    String SOAP_ENCODING_NS = "http://schemas.xmlsoap.org/soap/encoding/";

    String SOAP11_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    String SOAP_HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";
    String SOAP_HTTP_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    String SOAP12_HTTP_BINDING_NS = "http://www.w3.org/2003/05/soap/bindings/HTTP/";

    String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    String XSI_NS_2000 = "http://www.w3.org/2000/XMLSchema-instance";

    String SOAP12_ENVELOPE_NS = "http://www.w3.org/2003/05/soap-envelope";

    String WADL10_NS = "http://research.sun.com/wadl/2006/10";
    String WADL11_NS = "http://wadl.dev.java.net/2009/02";

    String SOAP_MICROSOFT_TCP = "http://schemas.microsoft.com/wse/2003/06/tcp";

    /**
     * Evaluated once when the interface is initialized, so eum.home must be set before first use;
     * if it is unset, the path starts with the text null. It ends in a separator, so a file name
     * can be appended directly.
     */
    String XSDS_PATH = System.getProperty("eum.home") + File.separator + "soap" + File.separator + "xsds" + File.separator;
    

    String SOAP_1_1 = "SOAP 1.1";
    String SOAP_1_2 = "SOAP 1.2";



    /**
     * SOAP 1.1 sends the action as its own header, while SOAP 1.2 carries it as an action=
     * parameter inside Content-Type, separated by PROP_DELIMITER.
     */
    String PROP_SOAP_ACTION_11 = "SOAPAction";
    String PROP_SOAP_ACTION_12 = "action=";

    String PROP_CONTENT_TYPE = "Content-Type";
    String PROP_CONTENT_LENGTH = "Content-Length";

    String PROP_AUTH = "Authorization";
    String PROP_PROXY_AUTH = "Proxy-Authorization";

    String PROP_PROXY_CONN = "Proxy-Connection";
    String PROP_KEEP_ALIVE = "Keep-Alive";

    String PROP_BASIC_AUTH = "Basic";

    String PROP_DELIMITER = "; ";

    String MIMETYPE_TEXT_HTML = "text/html";
    String MIMETYPE_TEXT_PLAIN = "text/plain";
    String MIMETYPE_TEXT_XML = "text/xml";
    /**
     * application/soap+xml is the SOAP 1.2 media type, and text/xml is the one used with SOAP 1.1.
     */
    String MIMETYPE_APPLICATION_XML = "application/soap+xml";


}
