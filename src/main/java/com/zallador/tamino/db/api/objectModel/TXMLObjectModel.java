package com.zallador.tamino.db.api.objectModel;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Description of models for instances of the TXMLObject interface.
 * An XMLObjectModel implementation is used for describing XML-related 
 * object models which can be used in the context of TXMLObject instances. 
 * This allows creating such instances using the TXMLObjectModel implementation 
 * regardless of its underlying internal model.
 * Attributes within TXMLObjectModel subclasses are used for detection of 
 * implementations based on the document object model.
 * TXMLObjectFactory instances deliver TXMLObject implementations related to their 
 * specified TXMLObjectModel argument.
 * TXMLObjectModel instances can register properties to store beside the internal 
 * models. Attributes are key-value pairs which are saved internally.
 */
public abstract class TXMLObjectModel 
{
    //******************************
    /**
     * Initialize with a unique name and the assigned classes or 
     * interfaces as well as the corresponding TXMLObject implementation class.
     * 
     * <P>
     * specifier Name of the TXMLObjectModel under which it is registered
     * <P>
     * documentObjectModelClass Class referencing to the internal document objectModel
     * <P>
     * elementClass Class referencing to the internal element
     * <P>
     * adapterClass The class implementing TXMLObject which uses the model TXMLObjectModel
     * <P>
     * inputStreamInterpreterClass Class providing a method for object serialization 
     * based on streams
     *
     */
    protected TXMLObjectModel( String specifier, Class documentObjectModelClass, Class elementClass,
                               Class adapterClass, Class inputStreamInterpreterClass )
    {
        SPECIFIER = specifier;
        DOCUMENT_CLASS = documentObjectModelClass;
        ELEMENT_CLASS = elementClass;
        ADAPTER_CLASS = adapterClass;
        INPUTSTREAM_INTERPRETER_CLASS = inputStreamInterpreterClass;
    }

    //****************************************
    /**
     * Register a new TXMLObjectModel instance within the list of supported models.
     * If a model with the same specifier is already registered, the 
     * new model will replace the old model.
     * 
     * <P>
     * xmlObjectModel Model to be registered. A null model is ignored.
     *
     */
    public static void register( TXMLObjectModel xmlObjectModel )
    {
        if (xmlObjectModel == null)
        {
            return;
        }
        xmlObjectModels.put( xmlObjectModel.getSpecifier(), xmlObjectModel );
    }

    /**
     * Deregister a TXMLObjectModel instance from the list of supported models.
     * 
     * <P>
     * specifier Specifier of the registered model to delete
     *
     */
    public static void deregister( String specifier )
    {
        xmlObjectModels.remove( specifier );
    }

    /**
     * Get the registered TXMLObjectModel for the given specifier.
     * 
     * <P>
     * specifier Specifier which identifies the registered TXMLObjectModel
     * @return TXMLObjectModel for the given specifier, or null if no TXMLObjectModel 
     * was found
     *
     */
    public static TXMLObjectModel getRegisteredModel( String specifier )
    {
        return (TXMLObjectModel) xmlObjectModels.get( specifier );
    }
    
    /**
     * Get the registered TXMLObjectModel for the given internal model.
     * 
     * <P>
     * referenceObject Reference object to find matching interface or class of object
     * 
     * @return TXMLObjectModel for the given internal model, or null if no TXMLObjectModel 
     * was found
     *
     */
    public static TXMLObjectModel getRegisteredModel( Object referenceObject )
    {
        for (Iterator models = getRegisteredModels().iterator(); models.hasNext();)
        {
            TXMLObjectModel candidateModel = (TXMLObjectModel) models.next();
            
            Class documentClass = candidateModel.getDocumentClass();
            Class elementClass = candidateModel.getElementClass();
            if ( (documentClass != null && documentClass.isInstance( referenceObject ))
                ||(elementClass != null && elementClass.isInstance( referenceObject ))  )
            {
                return candidateModel;
            }
        }
        return null;
    }

    /**
     * Get the collection with all registered TXMLObjectModel instances.
     * @return All TXMLObjectModel instances at the current time
     *
     */
    public static Collection getRegisteredModels()
    {
        return xmlObjectModels.values();
    }

    /**
     * Check whether a TXMLObjectModel is registered under the given specifier.
     * 
     * <P>
     * specifier Specifier of a TXMLObjectModel
     * @return <CODE>True</CODE> if there exists a TXMLObjectModel registered under 
     * the given specifier
     *
     */
    public static boolean isRegistered( String specifier )
    {
        return xmlObjectModels.containsKey( specifier );
    }
    //****************************************

    //****************************************
    /**
     * Get the class implementing the interface TXMLObject using the current TXMLObjectModel 
     * instance as internal object.
     * @return Class of the related TXMLObject adapter
     *
     */
    public Class getAdapterClass()
    {
        return ADAPTER_CLASS;
    }

    /**
     * Get the class providing a method for the object serialization.
     * @return Class instance representing the object serialization routine
     *
     */
    public Class getInputStreamInterpreterClass()
    {
        return INPUTSTREAM_INTERPRETER_CLASS;
    }
    
    /**
     * Get the document class related to the model.
     * @return The class of the implementation-specific document object model
     */
    public Class getDocumentClass()
    {
        return DOCUMENT_CLASS;
    }

    /**
     * Get the element class related to the model.
     * @return The class of the implementation-specific element
     */
    public Class getElementClass()
    {
        return ELEMENT_CLASS;
    }

    /**
     * Get a Constructor which permits to call the suitable TXMLObject adapter constructor 
     * of the given internal implementation representation.
     * 
     * <P>
     * objectModel Object instance related to this model which should be represented 
     * using a TXMLObject
     * @return Constructor for creating an adapter for the given object
     *
     */
    public Constructor getAdapterConstructor(Object objectModel)
    {
        Constructor resultConstructor = null;
        Class modelClass = objectModel.getClass();
        Class paramsClass[] = { modelClass };
        try
        {
            if ( DOCUMENT_CLASS != null && DOCUMENT_CLASS.isInstance( objectModel ) )
            {
                // Document object model adapter class
                return findConstructor( objectModel, ADAPTER_CLASS );
            }
            else if ( ELEMENT_CLASS != null && ELEMENT_CLASS.isInstance( objectModel ) )
            {
                // Document fragment object model adapter class
                return findConstructor( objectModel, ADAPTER_CLASS );
            }
        }
        catch (Exception exception)
        {
            // no suitable constructor available
        }
        return resultConstructor;
    }
    //****************************************

    //****************************************
    /**
     * Get the specifier which is used for the registration.
     * @return The specifier of this model
     *
     */
    public String getSpecifier()
    {
        return SPECIFIER;
    }

    /**
     * Set the property value to the corresponding key.
     * 
     * <P>
     * property The name of the property to register
     * <P>
     * value Value which should be stored within the set of additional properties
     *
     */
    public void setProperty( String property, Object value )
    {
        properties.put( property, value );
    }

    /**
     * Get the property value for the given key.
     * 
     * <P>
     * property Name of the property to retrieve
     * @return The value corresponding to the property, or null if the property 
     * does not exist
     *
     */
    public Object getProperty( String property )
    {
        return properties.get( property );
    }
    
    /**
     * Get the iterator over the keys of properties.
     * @return Iterator for the declared properties
     *
     */
    public Iterator getPropertyKeyIterator()
    {
        return properties.keySet().iterator();
    }
    
    /**
     * Get the iterator over the values of properties.
     * @return Iterator for the declared properties
     *
     */
    public Iterator getPropertyIterator()
    {
        return properties.values().iterator();
    }
    //****************************************
    
    
    //****************************************
    /**
     * Find the suitable one-parameter constructor using a reference object. This 
     * method is helper for creating TXMLObject instances.
     * 
     * <P>
     * referenceObject Parameter to pass to the model implementation constructor
     * <P>
     * adapterClass Class of which one constructor should take the referenceObject
     * @return Constructor for creating internal model object instance
     *
     */
    private Constructor findConstructor( Object referenceObject, Class adapterClass )
    {
        Constructor resultConstructor = null;
        Constructor[] constructors = adapterClass.getConstructors();
        for (int c = 0; c < constructors.length; c++)
        {
            Constructor constructor = constructors[c];
            Class[] paramClasses = constructor.getParameterTypes();
            if (paramClasses.length == 1
                && paramClasses[0].isInstance( referenceObject ))
            {
                // return one fitting constructor for calling it with the one suitable reference
                // parameter
                return constructor;
            }
        }
        // nothing found appropriate to reference object
        return null;
    }
    //****************************************
    
    
    //****************************************
    /**
     * The additional properties to this object model.
     */
    private HashMap properties = new HashMap();
    /**
     * Map with the registered document object models which are used for creating 
     * TXMLObjects.
     */
    private static HashMap xmlObjectModels = new HashMap();
    //****************************************



    //******************************
    // Instance variables
    private final String SPECIFIER;
    private final Class DOCUMENT_CLASS;
    private final Class ELEMENT_CLASS;
    private final Class ADAPTER_CLASS;
    private final Class INPUTSTREAM_INTERPRETER_CLASS;
    //******************************
}
