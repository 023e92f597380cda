/*
 * Reads RAID defaults from the XML document kept by NvRamDefaults. The constructor compiles one
 * XPath expression per setting, each selecting the text under a child of //nvram/raid. Every
 * getter evaluates its expression against that document at call time, so later edits to the
 * document show up in the results. Any XPathExpressionException, whether at compile or evaluation
 * time, is rethrown as an IOException carrying the original as cause.
 */
package com.pelravex.hba.vda;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

class RaidNvRamDefaults
    extends
        NvRamDefaults
{
    private XPathExpression defaultLevelNameExp;
    private XPathExpression defaultBlockSizeExp;
    private XPathExpression defaultInterleaveExp;
    private XPathExpression rebuildPriorityExp;
    private XPathExpression speedReadExp;
    private XPathExpression autoRebuildExp;
    private XPathExpression prefetchExp;
    private XPathExpression overprovisionExp;
    private XPathExpression minOverprovisionExp;
    private XPathExpression maxOverprovisionExp;

    /**
     * A malformed expression fails the whole constructor, so a built instance has all ten
     * expressions compiled.
     */
    public RaidNvRamDefaults(Document doc)
        throws IOException
    {
        super(doc);
        
        try
        {
            defaultLevelNameExp = xPath.compile("//nvram/raid/lvlname/text()");
            defaultBlockSizeExp = xPath.compile("//nvram/raid/blocksize/text()");
            defaultInterleaveExp = xPath.compile("//nvram/raid/defaultinterleave/text()");
            rebuildPriorityExp = xPath.compile("//nvram/raid/rebuildpriority/text()");
            speedReadExp = xPath.compile("//nvram/raid/speedread/text()");
            autoRebuildExp = xPath.compile("//nvram/raid/autorebuild/text()");
            prefetchExp = xPath.compile("//nvram/raid/hdparameter/text()");
            // The SSD overprovision percentages.
            overprovisionExp = xPath.compile("//nvram/raid/overprovision/text()");
            // The minimum and maximum are read separately; nothing here checks that the default
            // lies between them.
            minOverprovisionExp = xPath.compile("//nvram/raid/minoverprovision/text()");
            maxOverprovisionExp = xPath.compile("//nvram/raid/maxoverprovision/text()");
        }
        catch(XPathExpressionException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }

    /**
     * Evaluates as a string, so the text of the first matching node comes back as it is, with no
     * number conversion.
     */
    public String getDefaultLevelName() throws IOException
    {
        try
        {
            return defaultLevelNameExp.evaluate(document);
        }
        catch(XPathExpressionException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }

    /**
     * In this and the other numeric getters, an XPath NUMBER result is a Double that is NaN when
     * the node is absent or not numeric. intValue turns NaN into 0 and drops any fraction, so
     * 512.9 becomes 512.
     */
    public Number getDefaultBlockSize() throws IOException
    {
        try
        {
            Object val = defaultBlockSizeExp.evaluate(document, XPathConstants.NUMBER);
            return ((Number)val).intValue();
        }
        catch(XPathExpressionException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }            
    }
    
    /**
     * The stored value is multiplied by 512, so 128 yields 65536. Values above 4194303 overflow
     * int: 4194304 gives -2147483648.
     */
    public Number getDefaultInterleave() throws IOException
    {
        Number n = null;
        try
        {
            n = (Number) defaultInterleaveExp.evaluate(document, XPathConstants.NUMBER);
        }
        catch(XPathExpressionException e)
        { 
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        
        return (n.intValue() * 512);
    }
    
    public Number getRebuildPriority() throws IOException
    {
        Number n = null;
        try
        {
            n = (Number) rebuildPriorityExp.evaluate(document, XPathConstants.NUMBER);
        }
        catch(XPathExpressionException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        
        return n.intValue();
    }
    
    /**
     * Reads the hdparameter element; no element named prefetch is consulted.
     */
    public Number getPrefetch() throws IOException
    {
        Number n = null;
        try
        {
            n = (Number) prefetchExp.evaluate(document, XPathConstants.NUMBER);
        }
        catch(XPathExpressionException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        
        return n.intValue();
    }
    
    public Number getSpeedRead() throws IOException
    {
        Number n = null;
        try
        {
            n = (Number) speedReadExp.evaluate(document, XPathConstants.NUMBER);
        }
        catch(XPathExpressionException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        
        return n.intValue();
    }
    
    public Number getAutoRebuild() throws IOException
    {
        Number n = null;
        try
        {
            n = (Number) autoRebuildExp.evaluate(document, XPathConstants.NUMBER);
        }
        catch(XPathExpressionException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        
        return n.intValue();
    }

    /**
     * The default percentage of an SSD member kept free; 0 when the document has none, as with the
     * other numeric getters.
     */
    public int getOverprovision() throws IOException
    {
        return getInt(overprovisionExp);
    }

    public int getMinOverprovision() throws IOException
    {
        return getInt(minOverprovisionExp);
    }

    public int getMaxOverprovision() throws IOException
    {
        return getInt(maxOverprovisionExp);
    }

    /**
     * Shared by the overprovision getters; it returns a primitive int and follows the same
     * NaN-to-0 and truncation rule.
     */
    private int getInt(XPathExpression exp) throws IOException
    {
        try
        {
            return ((Number) exp.evaluate(document, XPathConstants.NUMBER)).intValue();
        }
        catch(XPathExpressionException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }
}
