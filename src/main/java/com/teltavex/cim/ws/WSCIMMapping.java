/*
 * Implements CIMMapping for the WS-CIM binding: it sends CIM classes and instances to
 * WSCIMXSDMapping or WSCIMXMLMapping, and it reads parsed DOM documents back into CIM instances
 * and object paths. Callers must call initialize first, because it sets the output directory and
 * creates the property store. They must also call setFormat before any produce call or
 * getCIMInstance, because those branch on mFormat and throw NullPointerException while it is
 * unset. The produce methods only construct a mapper and keep no reference to it. close schedules
 * the generated non-.xsd files for deletion when the JVM exits.
 */
package com.teltavex.cim.ws;

import com.teltavex.cim.CIMMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMElement;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.brileria.wbem.cimxml.NodeTreeWalker;

/**
 * interface to cim mapping
 */
public class WSCIMMapping implements CIMMapping {
    /**
     * Canonical format names; setFormat stores one of these exact constants, so the later equals
     * checks can be case-sensitive.
     */
    private static final String FORMAT_XML = "XML";
    private static final String FORMAT_XSD = "XSD";

    /**
     * Holds the selected format and stays null until setFormat succeeds.
     */
    private String mFormat;

    private String mOutdir;

    /**
     * Properties collected by setProperty and passed to each class mapper; initialize creates this
     * object.
     */
    private Properties mProps;

    @Override
    public void initialize(String dir) {
        mOutdir = dir;
        mProps = new Properties();
    }

    @Override
    public void close() {
        // Only non-.xsd files are collected, so generated schema files are kept, and the other
        // output is removed at JVM exit rather than at once.
        List<File> files = getFileListing(new File(mOutdir));
        for (File file : files) {
            file.deleteOnExit();
        }
    }

    /**
     * Method to get a list of all files from a directory and its sub-directories,
     * excluding .xsd files
     * @param aStartingDir File
     * @return List
     */
    private List<File> getFileListing(File aStartingDir) {
        // Recurses depth-first into subdirectories; the sort at each level orders the combined
        // list by File's natural pathname order.
        List<File> result = new ArrayList<File>();
        List<File> filesDirs = Arrays.asList(aStartingDir.listFiles());

        for (File file : filesDirs) {
            if (file.isDirectory()) {
                result.addAll(getFileListing(file));
            } else if (!file.getName().endsWith(".xsd")) {
                result.add(file);
            }
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public void setFormat(String format) {
        // Matching ignores case, so xml and Xsd are both accepted; any other value throws and
        // leaves the previous format in place.
        if (format.equalsIgnoreCase(FORMAT_XML)) {
            mFormat = FORMAT_XML;
        } else if (format.equalsIgnoreCase(FORMAT_XSD)) {
            mFormat = FORMAT_XSD;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void produceMappedElement(CIMElement cls)
            throws Exception {

        // Elements that are not CIMClass instances are ignored without notice.
        if (cls instanceof CIMClass) {
            if (mFormat.equals(FORMAT_XSD)) {
                new WSCIMXSDMapping(cls, mOutdir, mProps);
            } else {
                new WSCIMXMLMapping((CIMClass) cls, mProps);
            }
        }
    }

    @Override
    public void produceMappedInstance(CIMInstance ci) throws Exception {

        // Instances are mapped only in XML mode, and in XSD mode this does nothing. The instance
        // mapper writes ClassName.xml under a relative name, so the file lands in the working
        // directory, not in mOutdir.
        if (mFormat.equals(FORMAT_XML)) {
            new WSCIMXMLMapping(ci);
        }
    }

    @Override
    public CIMInstance getCIMInstance(Object xmlinput) throws WBEMException {
        String className = null;
        CIMProperty[] cimProperties = null;
        List<CIMProperty> properties = new ArrayList<CIMProperty>();

        // Walks the DOM in NodeTreeWalker order to the first node whose namespace URI equals
        // the class namespace plus that node's own local name; for example, p:CIM_Foo in
        // namespace class-URI-plus-CIM_Foo becomes the instance.
        if (mFormat.equals(FORMAT_XML)) {
            Document doc = (Document) xmlinput;
            NodeTreeWalker ntw = new NodeTreeWalker(doc);

            Node node = ntw.getCurrentNode();

            while (node != null) {
                System.out.println("NN=" + node.getNodeName());
                System.out.println("LN=" + node.getLocalName());

                // A node named ...Action whose text is the WS-Addressing fault action marks a
                // fault response, and the exception thrown here reaches the caller.
                if ((node.getNodeName() != null) && (node.getNodeName().endsWith("Action")) &&
                        node.getTextContent().equals("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault")) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "SAMTEST");
                }
                if ((node.getNamespaceURI() != null) && (node.getNamespaceURI().equals(WSCIMNamespaceConstants
                        .getNamespace(WSCIMNamespaceConstants.NSPREFIX_CLASS) + localName(node.getNodeName())))) {
                    className = localName(node.getNodeName());

                    NodeList nl = node.getChildNodes();
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node n = nl.item(i);

                        // Each child node of the matched element becomes a string-typed
                        // property named by its local name, and no value is converted to the
                        // class's declared type.
                        properties.add(new CIMProperty(localName(n.getNodeName()), CIMDataType.STRING_T, n
                                .getTextContent()));
                    }

                    // Only the first matching element is used.
                    break;
                }

                node = ntw.nextNode();
            }
        }

        if (className == null) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "XML Parsing error: Invalid URI");
        }

        CIMObjectPath cop1 = new CIMObjectPath(className);
        cimProperties = new CIMProperty[properties.size()];

        CIMInstance ci = new CIMInstance(cop1, properties.toArray(cimProperties));

        return ci;
    }

    @Override
    public CIMObjectPath getCIMObjectPath(Object xmlinput) {
        String className = null;
        CIMProperty[] cimProperties = null;
        String namespace = null;

        // Unlike getCIMInstance, this method ignores mFormat; xmlinput must be a DOM Document, or
        // the cast throws ClassCastException.
        Document doc = (Document) xmlinput;
        NodeTreeWalker ntw = new NodeTreeWalker(doc);

        Node node = ntw.getCurrentNode();
        List<CIMProperty> keyProperties = new ArrayList<CIMProperty>();

        while (node != null) {
            // localName returns null only for a null node name, so nameless nodes are skipped.
            if (localName(node.getNodeName()) == null) {
                node = ntw.nextNode();
                continue;
            }

            // The class name is the untrimmed text after the last slash, so a/b/CIM_Foo gives
            // CIM_Foo. With no slash, lastIndexOf returns -1 and the whole text is used. A later
            // ResourceURI replaces an earlier one.
            if (localName(node.getNodeName()).equalsIgnoreCase("ResourceURI")) {
                String uri = node.getTextContent();
                if (uri == null) {
                    return null;
                }

                className = uri.substring(uri.lastIndexOf("/") + 1, uri.length());

            }

            // The walk stops at the first SelectorSet, so className stays null unless a
            // ResourceURI came before it.
            if (localName(node.getNodeName()).equals("SelectorSet")) {
                NodeList nl = node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if ((localName(n.getNodeName()) != null) && localName(n.getNodeName()).equalsIgnoreCase("Selector")) {
                        NamedNodeMap atts = n.getAttributes();
                        Node name = atts.getNamedItem("Name");

                        // Each Selector must carry a Name attribute, because its value is read
                        // without a null check. The __cimnamespace selector supplies the
                        // namespace, and every other selector becomes a string key property with
                        // trimmed text.
                        if (name.getNodeValue().equalsIgnoreCase("__cimnamespace")) {
                            namespace = n.getTextContent();
                            if (namespace != null) {
                                namespace = namespace.trim();
                            }
                        } else {
                            String value = n.getTextContent();
                            if (value != null) {
                                value = value.trim();
                            }

                            keyProperties.add(new CIMProperty(name.getNodeValue(), CIMDataType.STRING_T, value));
                        }
                    }
                }
                break;
            }
            node = ntw.nextNode();
        }

        // Falls back to root/cimv2 when no __cimnamespace selector was seen.
        if (namespace == null) {
            namespace = "root/cimv2";
        }

        cimProperties = new CIMProperty[keyProperties.size()];
        CIMObjectPath cop1 = new CIMObjectPath(className, namespace, keyProperties.toArray
                (cimProperties));
        return cop1;
    }

    @Override
    public CIMElement getCIMElement(Object xmlinput) {
        throw new UnsupportedOperationException();
    }

    /**
     * Drops everything up to and including the first colon, so wsman:ResourceURI gives
     * ResourceURI. With no colon, indexOf returns -1, the increment makes idx 0, and the name
     * comes back whole.
     */
    private String localName(String nodeName) {
        if (nodeName == null) {
            return null;
        }

        int idx = nodeName.indexOf(':');
        idx++;

        if (idx > 0) {
            return nodeName.substring(idx);
        } else {
            return nodeName;
        }

    }

    @Override
    public void setProperty(String name, String value) {
        // A repeated name replaces the earlier value; Properties is a Hashtable, so a null name or
        // value throws NullPointerException.
        mProps.put(name, value);
    }

}
