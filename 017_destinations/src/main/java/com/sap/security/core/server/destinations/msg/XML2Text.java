/*
 * Generates Java source files from the messages.xml resource. It applies the bundled xml2text.xslt
 * into an in-memory buffer and parses that result again. For each "java" element it writes the
 * element's text to a file named by its file attribute, in a directory built from base plus its
 * package attribute.
 */
package com.sap.security.core.server.destinations.msg;

import com.inqmy.lib.xml.dom.DOM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XML2Text
{

  XML2Text (String base) throws Exception
  {
    InputStream xsltIs = this.getClass().getResourceAsStream("xml2text.xslt");
    InputStream xmlIS = this.getClass().getResourceAsStream("messages.xml");
    ByteArrayOutputStream xmlResult = new ByteArrayOutputStream();

    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer t = tf.newTransformer(new StreamSource(xsltIs));
    Document messageDOM = DOM.parse (xmlIS);
    Result res = new StreamResult (xmlResult);

    t.transform(new DOMSource (messageDOM), res);
    xmlResult.close();

    // The transform output is read back as a DOM so that the generated elements and their
    // attributes can be walked.
    Document resultDOM = DOM.parse (new ByteArrayInputStream (xmlResult.toByteArray()));
    NodeList nl = resultDOM.getDocumentElement().getElementsByTagName("java");
    for (int i = 0; i < nl.getLength(); i++)
    {
	Element javaElement = (Element) nl.item(i);
	String className = javaElement.getAttribute("file");
	String packageName = javaElement.getAttribute("package");
	System.out.println(className);
	String javasrc = null;
	NodeList childNL = javaElement.getChildNodes();
	for (int j = 0; j < childNL.getLength(); j++)
	{
	    // If a java element has several text children, only the last one is kept and written.
	    if (childNL.item(j).getNodeType() == Node.TEXT_NODE)
	    {
		javasrc = childNL.item(j).getNodeValue();
	    }
	}
	// base is joined without a separator, so it needs a trailing slash: base "gen/" with package
	// "a.b" gives "gen/a/b".
	String dir = new StringBuffer().append(base).append(packageName.replace('.','/')).toString();
	String filename = new StringBuffer().append("/").append(className).toString();
	new File (dir).mkdirs();
	File javaFile = new File (dir, filename);
	FileOutputStream javaOS = new FileOutputStream (javaFile);
	// getBytes encodes the source with the platform default charset.
	javaOS.write (javasrc.getBytes());
	javaOS.close();
    }
  }

  public static void main (String[] args) throws Exception
  {
    // The first argument is required and gives the output base directory.
    new XML2Text (args[0]);
  }
}
