package com.calvodex.eum.soap;

import java.net.URL;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * XML helpers of the SOAP package.
 */
class SOAPUtils
{
    /**
     * Parses the XML document at the URL with the given options.
     */
    static XmlObject createXmlObject(URL url, XmlOptions options) throws Exception
    {
        // Fetches and parses in one call; any read or parse failure goes to the caller.
        return XmlObject.Factory.parse(url, options);
    }
}
