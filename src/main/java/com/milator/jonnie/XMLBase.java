package com.milator.jonnie;

import java.io.CharArrayReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XMLBase provides some routines for parsing XML documents.
 */
public class XMLBase {

    private static final boolean DEBUG = false;

    /**
     * Reads the XML file and converts to a string.
     */
    public static String readXMLFile(String location) {
	// On a read error the message is printed and whatever was read, possibly nothing, is returned.
	// An empty result is then rejected by parseXMLDocument. Bytes decode with the platform default
	// charset.
	StringBuffer sb = new StringBuffer();

	try {
	    FileInputStream fis = new FileInputStream(location);
	    InputStreamReader isr = new InputStreamReader(fis);

	    char[] tempBuf = new char[1024];
	    int size;

	    while ((size = isr.read(tempBuf,0,tempBuf.length)) > 0) {
		sb.append(tempBuf,0,size);
	    }

	    isr.close();
	} catch (IOException ioe) {
	    System.out.println(ioe);
	}

	return sb.toString();
    } // readXMLFile

    /**
     * Parse String containing XML document into the document node
     */
    public static Node parseXMLDocument(String data) 
    throws IllegalArgumentException {
	if (data == null || data.length() == 0) {
	    throw new IllegalArgumentException("Null or empty XML Document " +
					       "sent to parseXMLDocument()!");
	}

	Element docElement = null;

	try {
	    // If the parser rejects any of these features, the ParserConfigurationException below is
	    // caught and null is returned.
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // no validation against a DTD
	    factory.setValidating(false);
	    // never resolve external entities or DTDs
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    DocumentBuilder builder = factory.newDocumentBuilder();

	    Document doc = builder.parse(new InputSource(
		new CharArrayReader(data.toCharArray())));
	    docElement = doc.getDocumentElement();
	} catch ( ParserConfigurationException pce ) {
	    System.err.println("Parsing Document! - " + pce);
	} catch (SAXException se) {
	    System.err.println("Parsing Document - " + se);
	} catch (IOException ioe) {
	    System.err.println("Who knows why - " + ioe );
	}

	// Null on any parse failure; the cause is only printed to stderr.
	return docElement;
    } // parseXMLDocument

    /**
     * Search node for first child element matching 'nodeName'.
     */
    public static Node getElementNode(Node n, String nodeName) {
	// Only direct children are searched, not deeper descendants.
	Node tmp = n.getFirstChild();
	while (tmp != null) {
	    if (tmp.getNodeType() == Node.ELEMENT_NODE) {
		if (nodeName.equals(tmp.getNodeName())) {
		    return tmp;
		}
	    }

	    tmp = tmp.getNextSibling();
	}

	return null;
    } // getElementNode
    
    /**
     * Search node for all child elements matching 'nodeName'.
     */
    public static Node[] getElementNodes(Node n, String nodeName) {
	ArrayList<Node> matches = new ArrayList<Node>(32);
	Node tmp = n.getFirstChild();
	while (tmp != null) {
	    if (tmp.getNodeType() == Node.ELEMENT_NODE) {
		if (nodeName.equals(tmp.getNodeName())) {
		    matches.add(tmp);
		}
	    }

	    tmp = tmp.getNextSibling();
	}
        
        // Returns an empty array, never null, when nothing matches. Order follows the document.
        Node ret[] = new Node[matches.size()];
        matches.toArray(ret);
        
        return ret;
    } // getElementNodes

    /**
     * Return contents of the node.
     */
    public static String getNodeText(Node n) {
	if (n == null)
	    return null;

	Node tmp = n.getFirstChild();
	while (tmp != null) {
	    // Only the first TEXT_NODE child is returned, untrimmed. CDATA sections are a different
	    // node type, so an element holding only CDATA yields null, and text split by a comment
	    // returns just the first piece.
	    if (tmp.getNodeType() == Node.TEXT_NODE) {
		return tmp.getNodeValue();
	    }

	    tmp = tmp.getNextSibling();
	}

	return null;
    } // getNodeText

    /**
     * Searches the node for an element named 'nodeName' and returns the node value.
     * If not found then returns null.
     */
    public static String getElementText(Node n, String nodeName) {
	// Null when the element is missing or has no text child.
	return getNodeText(getElementNode(n, nodeName));
    } // getElementText

    /**
     * Searches node for attribue attributeName and return value.  If
     * not found then returns null.
     */
    public static String getAttributeValue(Node n, String attributeName) {
	return getAttributeValue(n, attributeName, null);
    } // getAttributeValue

    /**
     * Searches node for attribue attributeName and return value.  If
     * not found then returns defaultValue.
     */
    public static String getAttributeValue(Node n, String attributeName, String defaultValue) {
	String ret = defaultValue;

	NamedNodeMap attributes = n.getAttributes();
	// Non-element nodes have no attribute map, so they get the default.
	if (attributes != null) {
	    Node attr = attributes.getNamedItem(attributeName);
	    if (attr != null) {
		ret = attr.getNodeValue();
	    }
	}

	return ret;
    } // getAttributeValue

    /**
     * Return a new empty node.  If you want to build the XML from scratch
     * then you can use this method to obtain a node parent.
     * @param elementName name of the new node.
     * @return the new node or null if there was an error.
     */
    public static Node getEmptyNode(String elementName) {
	Node ret = null;
	try {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // no validation against a DTD
	    factory.setValidating(false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    // Each call builds a new Document that owns the element, so using it in another document
	    // requires importing or adopting it. createElement's DOMException for an invalid name is
	    // not caught.
	    Document doc = builder.newDocument();
	    ret = doc.createElement(elementName);
	} catch (ParserConfigurationException pce) {
	    // if it does happen, return null and forget about it
	}
	return ret;
    } // getEmptyNode

} // class XMLBase
