/*
 * Base for reading NVRAM defaults from an XML document: keeps the document and a fresh XPath,
 * which reset() returns to its initial state for reuse.
 */
package com.pelravex.hba.vda;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

abstract class NvRamDefaults
{
    protected Document document;
    protected XPath xPath;

    public NvRamDefaults(Document doc) {
        super();
        this.document = doc;
        XPathFactory xFactory = XPathFactory.newInstance();
        this.xPath = xFactory.newXPath();
    }
    
    protected void reset()
    {
        xPath.reset();
    }

}
