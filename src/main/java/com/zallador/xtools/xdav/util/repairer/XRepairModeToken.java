/*
 * Holds the repairer's policy for open transactions, a code 0, 1 or 2 for wait, error or rollback,
 * together with a wait timeout in milliseconds, and its XML form. One constructor parses a token
 * document from a stream into these values. The others take the values and build the matching
 * document. The parsed or built document is kept and returned or serialized on request, so the
 * fields and the document describe the same settings only as far as each constructor makes them
 * agree.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.util.ClassName;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Defines the properties of the repair mode to read XML document.<br>
 * The XML document has the following structure:
 *<pre> 
 *      &lt;repairmodetoken&gt;
 *      &lt;parameter name="onOpenTA"&gt;onOpenTA&lt;/parameter&gt;
 *      &lt;parameter name="waitTimeout"&gt;waitTimeout&lt;/parameter&gt;
 *      &lt;/repairmodetoken&gt;
 *</pre>
 *  where the corresponding files <code>RepairModeToken.xml</code> have the following content:
 *<pre>
 *      &lt;repairmodetoken&gt;
 *      &lt;parameter name="onOpenTA"&gt;wait&lt;/parameter&gt;
 *      &lt;parameter name="waitTimeout"&gt;60000&lt;/parameter&gt;
 *      &lt;/repairmodetoken&gt;
 *      OR
 *      &lt;repairmodetoken&gt;
 *      &lt;parameter name="onOpenTA"&gt;error&lt;/parameter&gt;
 *      &lt;/repairmodetoken&gt;
 *      OR
 *      &lt;repairmodetoken&gt;
 *      &lt;parameter name="onOpenTA"&gt;rollback&lt;/parameter&gt;
 *      &lt;/repairmodetoken&gt;
 *</pre>
 * 
 */
public class XRepairModeToken implements XGlobals {  
    /** Logger */
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    /**
     * The plain class name derived from LOGNAME.
     */
    private static final String CLASSNAME = (new ClassName(LOGNAME)).getPlainName();
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);
    
    /**
    * The root tag
    */
    private static final String REPAIRMODETOKEN = "repairmodetoken";
    /**
    * The parameter tag
    */
    private static final String PARAMETER = "parameter";
    /**
    * The name attribute
    */
    private static final String NAME = "name";
    /** 
    * The onOpenTA attribute
    */
    private static final String ON_OPEN_TA = "onOpenTA";
    /** 
    * The waitTimeout attribute
    */
    private static final String WAIT_TIMEOUT = "waitTimeout";
    /** 
    * Wait on open transaction
    */
    private static final String WAIT_ON_TA = "wait";
    /**
    * Error on open transaction
    */
    private static final String ERROR_ON_TA = "error";
    /**
    * Rollback open transactions
    */
    private static final String ROLLBACK_ON_TA = "rollback";
    
    /** 
    * Whether the settings are persistent.
    */
    private static final boolean PERSISTENT = true;

    /** 
    * File name of the repair mode token.
    */
    public static final String REPAIR_MODE_TOKEN = "RepairModeToken.xml";
    
    /** Instance of the XML-document */
    private Document doc = null;
    
    /** Describes how open transactions should be behave. The default is wait (0). */
    private int onOpenTA = 0;
    /** Describes the waiting time in milli seconds. The default value is:
     *  <code>60000</code> == 1 minute.
     */
    private long waitTimeout=60000;
    
    /**
    * Defines if the settings are persistent.
    */
    public static boolean isPersistent(){
        // Always true, since it returns a compile-time constant.
        return PERSISTENT;
    }
    /** 
    * Constructs a new instance of a repair mode from a persistently stored settings.
    * @param in an XML-input stream
    * @exception JDOMException
    */
    public XRepairModeToken(InputStream in) throws JDOMException, IOException{
        // The built document is stored as-is, so getDocument and outputDocument return the input's
        // content rather than a normalized form.
        SAXBuilder sb = new SAXBuilder();
        doc = sb.build(in);
        Element rootElem = doc.getRootElement();
        // Only direct parameter children of the root are read; the root's own name is not checked,
        // and other elements are ignored.
        List lst = rootElem.getChildren(PARAMETER);        
        Element elem;
        for(Iterator iter = lst.iterator(); iter.hasNext();){
            elem = (Element)iter.next();
            // The name attribute must match exactly, but the value text is compared without regard
            // to case, so "Rollback" gives 2. Unknown text leaves the previous value, which is the
            // default 0 unless an earlier parameter set it. Repeated parameters are applied in
            // order, so the last valid one wins.
            if(ON_OPEN_TA.equals(elem.getAttributeValue(NAME))){
                //valid onOpenTA values
                if(WAIT_ON_TA.equalsIgnoreCase(elem.getText())){
                    onOpenTA = 0;
                }else if(ERROR_ON_TA.equalsIgnoreCase(elem.getText())){
                    onOpenTA = 1;
                }else if(ROLLBACK_ON_TA.equalsIgnoreCase(elem.getText())){
                    onOpenTA = 2;
                }
            }else if(WAIT_TIMEOUT.equals(elem.getAttributeValue(NAME))){
               try{ 
                    // The raw element text goes to Long.valueOf, so surrounding whitespace or a
                    // non-number throws and keeps the earlier value. Negative numbers are accepted
                    // unchanged.
                    waitTimeout = (Long.valueOf(elem.getText())).longValue();
               }catch(NumberFormatException nfe){
                    //waitTimeout config is not a number ... take default
               } 
            }
        }
    }
        
    /**
    * Constructs an repair mode XML document as string doc with the given onOpenTA and
    * waitTimeout=60000.
    */
    public XRepairModeToken(int onOpenTA){
        // Delegates with the same 60000 ms default as the field initializer.
        this(onOpenTA, 60000);
    }
    
    /** Constructs an repair mode XML document as string doc 
    * @param onOpenTA The repair mode with value 0 (wait), 1 (error) or <br/> 
    *    2 (rollback) 
    * @param waitTimeout The waitTimeout is in milli seconds
    */
    public XRepairModeToken(int onOpenTA, long waitTimeout){
        // The codes are stored without range checking; getOnOpenTA returns whatever was passed.
        this.onOpenTA = onOpenTA;
        this.waitTimeout = waitTimeout;
        // The cast selects the Element overload of the Document constructor; the real root is set
        // right after.
        doc = new Document((Element)null);        
        Element rootElem = new Element(REPAIRMODETOKEN);
        doc.setRootElement(rootElem);
        Element one = new Element(PARAMETER);
        rootElem.addContent(one);
        one.setAttribute(NAME, ON_OPEN_TA);
        // A code outside 0 to 2 adds no text, leaving an empty onOpenTA parameter. Parsing that
        // document back would then give the default 0, not the original code.
        switch(onOpenTA){
            case 0:
                one.addContent(WAIT_ON_TA);
                break;
            case 1:
                one.addContent(ERROR_ON_TA);
                break;                
            case 2:
                one.addContent(ROLLBACK_ON_TA);
                break;                
        }
        Element two = new Element(PARAMETER);
        rootElem.addContent(two);
        two.setAttribute(NAME, WAIT_TIMEOUT);
        // Written as a decimal string, the same form the stream constructor parses with
        // Long.valueOf.
        two.addContent(String.valueOf(waitTimeout));                       
    }

    /**
    * Returns the value :"onOpenTA"
    * @return The return value could either be 0 (wait), 1 (error) or 2 (rollback)
    */    
    public int getOnOpenTA(){
        return onOpenTA;
    }
    /**
    * Returns the value :"waitTimeout"
    * @return long value
    */    
    public long getWaitTimeout(){
        return waitTimeout;
    }
    /**
    * Returns the DOM-Document of this token.
    * @return JDOM Document
    */        
    public Document getDocument(){
        // The same instance held in the field is returned, so changes made through it show up in
        // later output but not in the getters.
        return doc;
    }
    /**
    * Returns the DOM-Document of this token as string.
    * @return The return is the XML representation of this token with indent and new line characters
    * @exception IOException
    */    
    public String outputDocument() throws IOException{
        // Two-space indent with newlines, matching toString output.
        XMLOutputter outputter = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
        return outputter.outputString(doc);
    }

    /**
    * writes this document into the given output stream.
    * @param out the output stream where this document will written into
    * @exception IOException
    */    
    public void outputDocument(OutputStream out) throws IOException{
        XMLOutputter outputter = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
        // The stream is written to but not closed; the caller keeps ownership of it.
        outputter.output(doc, out);
    }

    /**
    * Implements the standard toString() method
    * @return The return is the XML representation of this token with indent and new line characters
    */    
    public String toString(){
        try{
            // On an IOException the trace is printed and the exception message is returned in
            // place of XML, and that message may be null.
            return outputDocument();
        }catch(IOException e){
            e.printStackTrace();
            return e.getMessage();
        }
    }
}
