/*
 * Converts request and response bodies between Java objects and service XML on top of Spring's
 * Simple XML converter. On write, the object is serialized by the Simple Persister into a DOM, its
 * elements are renamed to the method and parameter names (or to a serialized string element), and
 * the DOM is streamed to the body. On read, the response is parsed, given to
 * XmlFormatterUtil.formatXml for a return code, re-serialized and only then deserialized into the
 * configured return type, with the outcome held in one NCheckServiceObject per converter.
 */
package com.pelnenor.registrationutils.version4.network.util;

import com.pelnenor.registrationutils.version4.bo.util.NCheckServiceObject;
import com.pelnenor.registrationutils.version4.bo.util.ReturnCode;
import com.pelnenor.registrationutils.version4.network.util.dotNetType.ArrayObject;
import com.pelnenor.registrationutils.version4.network.util.dotNetType.DotNetStringTypeWrapper;
import com.pelnenor.registrationutils.version4.network.util.dotNetType.NullObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.core.Persister;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.xml.SimpleXmlHttpMessageConverter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustomXmlConverter
  extends SimpleXmlHttpMessageConverter
{
  private static final String LOG_TAG = null;
  /**
   * These three are shared by all instances and created lazily by the private constructor; if the
   * builder or transformer cannot be made, the field stays null and the next construction tries
   * again.
   */
  private static Persister persistor;
  private static DocumentBuilder db;
  private static Transformer transformer;
  private String methodName;
  private String namespace;
  private Class<?> returnValueType;
  /**
   * Single result holder per converter, created with code Error; each readInternal call updates
   * and returns this same object rather than a new one.
   */
  private NCheckServiceObject<Object> returnValue;
  private XmlFormat requestFormat;
  private XmlFormat responseFormat;
  private List<String> parameterNames;
  
  private CustomXmlConverter()
  {
    if (persistor == null) {
      persistor = new Persister();
    }
    if (db == null) {
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
          // Reject DOCTYPE declarations so external entities are never resolved
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException unsupportedFeature)
        {
          // the platform parser does not support this feature
        }
        db = factory.newDocumentBuilder();
      }
      catch (ParserConfigurationException e)
      {
        e.printStackTrace();
      }
    }
    if (transformer == null) {
      try
      {
        transformer = TransformerFactory.newInstance().newTransformer();
      }
      catch (TransformerConfigurationException|TransformerFactoryConfigurationError e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public CustomXmlConverter(Class<?> returnValueType)
  {
    this(returnValueType, XmlFormat.BARE, XmlFormat.BARE, null, null, null);
  }
  
  public CustomXmlConverter(Class<?> returnValueType, XmlFormat requestFormat, XmlFormat responseFormat, String methodName, List<String> parameterNames, String namespace)
  {
    // Chains to the private constructor first so the shared parser, persister and transformer
    // exist before any read or write.
    this();
    setReturnValueType(returnValueType);
    this.methodName = methodName;
    this.parameterNames = parameterNames;
    this.requestFormat = requestFormat;
    this.responseFormat = responseFormat;
    this.namespace = namespace;
    this.returnValue = new NCheckServiceObject<>();
  }
  
  /**
   * Serializes the parameter with the shared Persister into memory, decodes the bytes with the
   * platform default charset and parses them back into a DOM; any failure is printed and null is
   * returned.
   */
  private Document extractDocument(Object parameter)
  {
    Document xmlDocument = null;
    ByteArrayOutputStream outputStream = null;
    try
    {
      outputStream = new ByteArrayOutputStream();
      persistor.write(parameter, outputStream);
      String response = new String(outputStream.toByteArray());
      InputSource inputSource = new InputSource(new StringReader(response));
      xmlDocument = db.parse(inputSource);
    }
    catch (SAXException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (outputStream != null) {
        try
        {
          outputStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    return xmlDocument;
  }
  
  /**
   * Renames element children by position: j advances only on element nodes, so text and whitespace
   * nodes between them are skipped. For example, children [text, elemA, text, elemB] with names
   * [x, y] become elements x and y. Each renamed node is put in no namespace, and fewer names than
   * elements throws IndexOutOfBoundsException.
   */
  private void formatNodes(NodeList nodeList, List<String> attributeNames, Document xmlDocument)
  {
    int j = 0;
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        String name = attributeNames.get(j++);
        xmlDocument.renameNode(node, null, name);
      }
    }
  }
  
  /**
   * Builds a fresh transformer on each call, indents the document as UTF-8 and prints it to
   * standard output; errors are printed, not thrown.
   */
  public static final void prettyPrint(Document xml)
  {
    try
    {
      Transformer tf = TransformerFactory.newInstance().newTransformer();
      tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      tf.setOutputProperty(OutputKeys.INDENT, "yes");
      StringWriter out = new StringWriter();
      tf.transform(new DOMSource(xml), new StreamResult(out));
      System.out.println(out.toString());
    }
    catch (TransformerConfigurationException|TransformerFactoryConfigurationError e)
    {
      e.printStackTrace();
    }
    catch (TransformerException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Streams the DOM unindented to the request body with the shared transformer, then prints an
   * indented copy; transform and I/O errors are printed and swallowed, so the caller sees no
   * failure.
   */
  private void writeResultToMessage(Document xmlDocument, HttpOutputMessage outputMessage)
  {
    try
    {
      DOMSource domSource = new DOMSource(xmlDocument);
      StreamResult result = new StreamResult(outputMessage.getBody());
      transformer.transform(domSource, result);
      prettyPrint(xmlDocument);
    }
    catch (TransformerException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage)
    throws IOException
  {
    try
    {
      Document xmlDocument = db.parse(inputMessage.getBody());
      prettyPrint(xmlDocument);
      
      // The formatXml code is stored first. The body is deserialized only when that code is Ok and
      // the return type is not NullObject; otherwise the value already in the holder is left as it
      // was.
      this.returnValue.setCode(XmlFormatterUtil.formatXml(xmlDocument, this.responseFormat));
      if ((this.returnValue.getCode() == ReturnCode.Ok) && (!this.returnValueType.equals(NullObject.class)))
      {
        // The parse consumed the body stream, so the DOM is written back into a new in-memory
        // message, which the superclass reads as returnValueType rather than the clazz argument.
        HttpInputMessage message = HttpMessageUtil.createHttpInputMessage(inputMessage.getHeaders(), xmlDocument);
        Object read = super.readInternal(this.returnValueType, message);
        this.returnValue.setValue(read);
      }
    }
    catch (HttpMessageNotReadableException|SAXException|TransformerConfigurationException e)
    {
      // Parse, transform and null-pointer failures all leave as HttpMessageNotReadableException
      // with the same message; the null-pointer case includes a shared builder that could not be
      // created.
      e.printStackTrace();
      throw new HttpMessageNotReadableException("Could not read the server response", e);
    }
    catch (TransformerException e)
    {
      e.printStackTrace();
      throw new HttpMessageNotReadableException("Could not read the server response", e);
    }
    catch (TransformerFactoryConfigurationError|NullPointerException e)
    {
      e.printStackTrace();
      throw new HttpMessageNotReadableException("Could not read the server response", e);
    }
    return this.returnValue;
  }
  
  public void setReturnValueType(Class<?> returnValueType)
  {
    this.returnValueType = returnValueType;
  }
  
  protected void writeInternal(Object parameter, HttpOutputMessage outputMessage)
    throws IOException
  {
    switch (requestFormat)
    {
    case BARE:
    {
        // A wrapped string becomes a root element named string in the serialization namespace,
        // whose only content is the wrapper's text.
        if(parameter instanceof DotNetStringTypeWrapper){
        
        Document xmlDocument = extractDocument(parameter);
        Node rootNode = xmlDocument.getFirstChild();
        xmlDocument.renameNode(rootNode, "http://schemas.microsoft.com/2003/10/Serialization/", "string");
        
        NodeList childNodes = rootNode.getChildNodes();
        
        // The text comes from the first child of the root's second child node; setTextContent
        // below then replaces every remaining child of the root with that one text node.
        Node item = childNodes.item(1);
        String textContent = item.getFirstChild().getNodeValue();
        
        rootNode.removeChild(childNodes.item(0));
        rootNode.setTextContent(textContent);
        
        writeResultToMessage(xmlDocument, outputMessage);
        }
        else if(parameter instanceof ArrayObject){
        	
	        // Array parameters get the same method and parameter renaming as the WRAPPED case
	        // below.
	        Document xmlDocument = extractDocument(parameter);
	        Node firstChild = xmlDocument.getFirstChild();
	        xmlDocument.renameNode(firstChild, namespace, methodName);     
	        NodeList childNodes = firstChild.getChildNodes();
	        formatNodes(childNodes, parameterNames, xmlDocument);
	        writeResultToMessage(xmlDocument, outputMessage);
        }
        else{
        	super.writeInternal(parameter, outputMessage);
        }
      break;
    }
    // The whole parameter is serialized, its root is renamed to methodName in the configured
    // namespace, and its element children take the parameterNames in order.
    case WRAPPED:
    {
        Document xmlDocument = extractDocument(parameter);
        Node firstChild = xmlDocument.getFirstChild();
        xmlDocument.renameNode(firstChild, namespace, methodName);     
        NodeList childNodes = firstChild.getChildNodes();
        formatNodes(childNodes, parameterNames, xmlDocument);
        writeResultToMessage(xmlDocument, outputMessage);
      break;
    }
    }
  }
}
