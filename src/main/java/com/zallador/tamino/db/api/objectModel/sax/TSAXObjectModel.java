package com.zallador.tamino.db.api.objectModel.sax;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.objectModel.TXMLObjectModel;

import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class serves as input parameter for a <code>XQuery</code> if a SAX object model is requested.
 */
public class TSAXObjectModel extends TXMLObjectModel
{
	/**
	 * Creates a SAX object model using the specified object model name, an <code>TSAXAdapter</code>, the
	 * <code>TSAXInputStreamInterpreter</code> and specified document handler. A SAX document handler may be necessary if the server is requested
   * to pass SAX parser based document representation to the client. Depending on the responsibility of the particular document model a corresponding
   * valid (non null pointer) reference has to be handed by using a proper instance of the {@link TSAXDocumentDefaultHandler} or 
   * {@link TSAXElementDefaultHandler} interface.
	 * 
	 * @param modelName The name of the document model to create. The model name may not be empty.
	 * @param docClass The handed in document class will be instantiated using a default constructor (or rather the <code>newInstance()</code> method).
	 * This class has to implement the TSAXDocument interface. If this is not the case, then initialization parameter verification will initiate
	 * throwing a <code>TPreconditionViolatedException</code>.
   * @param elements The handed in element class will be instantiated using a default constructor (or rather the <code>newInstance()</code>
	 * method). This class has to implement the TSAXElement interface. If this is not the case, then initialization parameter verification
	 * will initiate throwing a <code>TPreconditionViolatedException</code>.
   * @param documentHandler The document handler to register as document level property; may be <code>null</code>.
   * @param elementHandler The element handler to register as element level property; may be <code>null</code>.
	 */
	public TSAXObjectModel(final String modelName, final Class docClass, final Class elements,
		 final TSAXDocumentDefaultHandler documentHandler, final TSAXElementDefaultHandler elementHandler)
  {
		super(modelName, docClass, elements,
          (tsaxAdapterClass == null ? (tsaxAdapterClass=loadClass("com.zallador.tamino.db.api.objectModel.sax.TSAXAdapter")) : tsaxAdapterClass), 
          (tsaxInputStreamInterpreterClass == null ? (tsaxInputStreamInterpreterClass=loadClass("com.zallador.tamino.db.api.response.sax.TSAXInputStreamInterpreter")) : tsaxInputStreamInterpreterClass));
    TContractVerifier.precondition(docClass == null ||
         (tsaxDocumentClass == null ? (tsaxDocumentClass=loadClass("com.zallador.tamino.db.api.objectModel.sax.TSAXDocument")) : tsaxDocumentClass).isAssignableFrom(docClass),
         "Handed Document Class is not assignment compatible to the interface TSAXDocument!");
    TContractVerifier.precondition(elements == null ||
         (tsaxElementClass == null ? (tsaxElementClass=loadClass("com.zallador.tamino.db.api.objectModel.sax.TSAXElement")) : tsaxElementClass).isAssignableFrom(elements),
         "Handed Element Class is not assignment compatible to the interface TSAXElement!");
    if (documentHandler != null)
    {
      setProperty(TSAXDocumentDefaultHandler.SPECIFIER, documentHandler);
    }
    if (elementHandler != null)
    {
      setProperty(TSAXElementDefaultHandler.SPECIFIER, elementHandler);
    }
  }
 
  /**
   * Sets declaration handler for this SAX based object model.
   * @param declHandler
   *        SAX declaration handler to be set for customized DTD/XML processing behaviour.  
   */
  public void setDeclHandler(final DeclHandler declHandler)
  {
     setProperty(declHandler.getClass().getName(), declHandler);
  }

  /**
   * Sets lexical handler for this SAX based object model.
   * @param lexicalHandler
   *        SAX lexical handler to be set for customized XML processing behaviour.  
   */
  public void setLexicalHandler(final LexicalHandler lexicalHandler)
  {
     setProperty(lexicalHandler.getClass().getName(), lexicalHandler);
  }
  
  static Class tsaxAdapterClass, tsaxInputStreamInterpreterClass, tsaxDocumentClass, tsaxElementClass;
  private static Class loadClass(String className)
  { 
    try
    { 
      return Class.forName(className); 
    }
    catch (ClassNotFoundException e)
    { 
      throw new NoClassDefFoundError(e.getMessage()); 
    }
  }
}
