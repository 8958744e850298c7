/*
 * Holds a base URI and turns a location into an XmlBeans object through SOAPUtils.
 */
package com.calvodex.eum.soap;

import java.net.URL;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Loads XML schema definitions from a URL.
 */
class SchemaLoader
{
    private String baseURI;


    public SchemaLoader(String baseURI)
    {
        this.baseURI = baseURI;
    }

    public XmlObject loadXmlObject(String path, XmlOptions options) throws Exception
    {

        // The path goes to URL unchanged and is not resolved against baseURI, so it must already
        // be absolute; a relative one throws MalformedURLException.
        return SOAPUtils.createXmlObject(new URL(path), options);
    }


    /**
     * @return the baseURI
     */
    public String getBaseURI()
    {
        return baseURI;
    }

}
