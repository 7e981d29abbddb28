package com.zallador.tamino.db.api.objectModel;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.tamino.db.api.objectModel.jdom.TJDOMObjectModel;
import com.zallador.tamino.db.api.objectModel.stream.TStreamAdapter;
import com.zallador.tamino.db.api.objectModel.stream.TStreamObjectModel;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * Factory for creating TXMLObjects based on some given Class (internal document 
 * model) which has to be registered to the factory.
 *
 */
public final class TXMLObjectFactory {
    /**
     * Create a factory which can deliver TXMLObjects based on the registered implementations.
     *
     */
    protected TXMLObjectFactory() {
        // "register" as deliverable document model
        TXMLObjectModel.register( TJDOMObjectModel.getInstance() );
        TXMLObjectModel.register( TDOMObjectModel.getInstance() );
        
        // "register" as deliverable document model
        TXMLObjectModel.register( TStreamObjectModel.getInstance() );
    }

    /**
     * Get the singleton.
     * @return the only object of this class
     *
     */
    public synchronized static TXMLObjectFactory getInstance() {
        if (singleton == null) {
            singleton = new TXMLObjectFactory();
        }
        return singleton;
    }

    /**
     * Create a new TXMLObject instance based on the given TXMLObjectModel. No data 
     * is stored in the new object (which is not valid in some case). This method 
     * is useful especially if no adapter-specific TXMLObject is needed.
     * 
     * @param xmlObjectModel XMLObject model to create XML object from
     * 
     * @return TXMLObject
     *
     */
    public TXMLObject newXMLObject(TXMLObjectModel xmlObjectModel) {
        TContractVerifier.precondition( xmlObjectModel != null,
                    "No TXMLObjectModel given. TXMLObject cannot be instantiated!" );
        TXMLObject xmlObject = null;
        try {
            xmlObject = (TXMLObject) xmlObjectModel.getAdapterClass().newInstance();
            addProperties( xmlObject, xmlObjectModel );
        } catch (Exception exception) {
            TContractVerifier.precondition( false,
                        "TXMLObject adapter class does not provide default constructor" );
        }
        return xmlObject;
    }

    /**
     * Create a persistable XML object adapter so that XML data can be exchanged 
     * with or read from Tamino.
     * 
     * @param obj Object which is to be wrapped into a suitable TXMLObject interface
     * 
     * @return TXMLObject
     *
     */
    public TXMLObject newXMLObject(Object obj) {
        if (obj instanceof Reader) {
            obj = new InputSource( (Reader) obj );
        } else if (obj instanceof InputStream) {
            obj = new InputSource( (InputStream) obj );
        }
        TXMLObjectModel baseModel = TXMLObjectModel.getRegisteredModel( obj );
        TContractVerifier.precondition( baseModel != null,
                    "No TXMLObjectModel registered for given class " + obj.getClass().getName()
                                + "." );
        TXMLObject xmlObject = null;
        try { // create TXMLObject implementation based on underlying model
            Constructor constructor = baseModel.getAdapterConstructor( obj );
            xmlObject = (TXMLObject) constructor.newInstance( obj );
            addProperties( xmlObject, baseModel );
        } catch (Exception exception) {
            TContractVerifier.precondition( false,
                        "TXMLObject adapter class does not provide appropiate constructor" );
        }
        return xmlObject;
    }

    /**
     * Create XML object adapter from the given byte input stream.
     * 
     * @param in Input stream from which the TXMLObject should be instantiated
     * 
     * @return TXMLObject
     *
     */
    public TXMLObject newXMLObject(InputStream in) {
        return new TStreamAdapter( in );
    }

    /**
     * Create XML object adapter from the character input stream.
     * 
     * @param in Reader from which the TXMLObject should be instantiated
     * 
     * @return The TXMLObject generated from the Reader data
     *
     */
    public TXMLObject newXMLObject(Reader in) {
        return new TStreamAdapter( in );
    }

    //****************************************
    /**
     * Set the properties of the base model to the new TXMLObject object.
     * 
     * <P>
     * xmlObject The object which will get the additional information
     * <P>
     * xmlObjectModel Model holding the properties to pass on
     *
     */
    private void addProperties(TXMLObject xmlObject, TXMLObjectModel xmlObjectModel) {
        for (Iterator keys = xmlObjectModel.getPropertyKeyIterator(), values = xmlObjectModel.getPropertyIterator(); keys
                    .hasNext();) {
            xmlObject.setProperty( (String) keys.next(), values.next() );
        }
    }
    //****************************************

    private static TXMLObjectFactory singleton = null;
}
