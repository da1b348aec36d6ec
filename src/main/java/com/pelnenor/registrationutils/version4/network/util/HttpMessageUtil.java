/*
 * Turns a DOM document back into an HttpInputMessage. The document is serialized into memory with
 * a new default transformer, and the returned message hands out the given headers and a stream
 * over those bytes.
 */
package com.pelnenor.registrationutils.version4.network.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;

public class HttpMessageUtil
{
  public static HttpInputMessage createHttpInputMessage(final HttpHeaders headers, Document xmlDocument)
    throws TransformerException
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DOMSource source = new DOMSource(xmlDocument);
    StreamResult result = new StreamResult(output);
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();
    transformer.transform(source, result);
    final InputStream is = new ByteArrayInputStream(output.toByteArray());
    // getBody returns the same stream on every call, so the body can be read through only once.
    return new HttpInputMessage()
    {
      public HttpHeaders getHeaders()
      {
        return headers;
      }
      
      public InputStream getBody()
      {
        return is;
      }
    };
  }
}
