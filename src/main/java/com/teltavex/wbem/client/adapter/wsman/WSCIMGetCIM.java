/*
 * Turns WS-Management SOAP response documents into javax.cim objects. Faults become a
 * WBEMException, enumeration responses become object paths or instances plus the enumeration
 * context, invoke responses become output arguments and a return value, and Identify responses
 * become one instance. Most entry points walk the DOM with a NodeTreeWalker and match elements by
 * name suffix or by local name with the prefix removed, so namespace prefixes do not matter. A
 * fault is detected during the walk, from the Action text or an element named Fault, and
 * getException then rebuilds the error from the same document. Paths come from SelectorSet
 * elements, recursing through nested references for reference keys, and XSD date, time and
 * duration text is rewritten into CIM datetime form before CIMDateTime values are built.
 */
package com.teltavex.wbem.client.adapter.wsman;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.brileria.wbem.cimxml.NodeTreeWalker;

public class WSCIMGetCIM
{
    /**
     * These names are matched against qualified node names either with endsWith, which ignores any
     * prefix, or against the result of localName. Matching is case-sensitive except where
     * equalsIgnoreCase is used.
     */
    private static final String REFERENCE_PARAMETERS = "ReferenceParameters";
    private static final String ENDPOINT_REFERENCE   = "EndpointReference";
    private static final String __CIMNAMESPACE       = "__cimnamespace";
    private static final String RESOURCE_URI         = "ResourceURI";
    private static final String IDENTIFY_RESPONSE    = "IdentifyResponse";
    private static final String NAME                 = "Name";
    private static final String SELECTOR             = "Selector";
    private static final String SELECTOR_SET         = "SelectorSet";
    private static final String ENUMERATION_CONTEXT  = "EnumerationContext";
    private static final String ITEMS                = "Items";
    private static final String ITEM                 = "Item";
    private static final String ACTION               = "Action";
    private static final String CODE                 = "Code";
    private static final String VALUE                = "Value";
    private static final String SUBCODE              = "Subcode";
    private static final String REASON               = "Reason";
    /**
     * Joined to a method name with an underscore to name the wrapper element of an invoke
     * response, so method Foo is looked up as Foo_OUTPUT.
     */
    private static final String OUTPUT               = "OUTPUT";
    private static final String RETURN_VALUE         = "ReturnValue";

    /**
     * Compared with equals against the whole text of an Action element, so any surrounding
     * whitespace in that text prevents a match; getMethodResponse uses a trimmed suffix test
     * instead.
     */
    private static final String NS_FAULT             = "http://schemas.xmlsoap.org/ws/2004/08/addressing/fault";
    

    /**
     * Builds a WBEMException from a WS-Man Fault
     * @param doc - a Document representation of a Fault
     * @return the Exception obj
     */
    public static WBEMException getException (Document doc)
    {
        // The three message parts start empty so that a fault lacking a Code, Subcode or Reason
        // still yields a message. With Value A, Subcode Value B and Reason Text C the message
        // becomes A[B] C; with none of them present it is just the bracket pair and a space.
        String statusCode     = "";
        String errorDetail    = "";
        String errorMessage   = "";
        // Stays null unless a Detail element holds at least one CIM_Error child, in which case the
        // parsed error instances are passed into the exception.
        CIMInstance errorInst[] = null;
        
        try
        {
            // The walker is advanced only at the bottom of the loop, so every branch below
            // examines the same node before the walk moves on.
            NodeTreeWalker ntw = new NodeTreeWalker (doc);
            
            // the current node of the node tree walker
            Node node = ntw.getCurrentNode ();
            
            while (node != null)
            {
                String nodeName = node.getNodeName ();
                if (nodeName == null) continue;

                // The following code goes though the document and extracts the error message
                // some error responses have not the same content, that why there are a lot
                // of code-blocks following
                if (nodeName.endsWith (ACTION)){
                    if (node.getTextContent ().equals (NS_FAULT)){
                        
                    }
                }
                // Get the error code
                if (nodeName.endsWith (CODE))
                {
                    // Only direct children of the Code element are read. A Value child gives the
                    // status code, and a Subcode child is searched one level deeper for its own
                    // Value, which becomes the bracketed detail.
                    NodeList nl = node.getChildNodes ();
                    for (int z = 0; z < nl.getLength (); z++)
                    {
                        Node n     = nl.item (z);
                        String childName = n.getNodeName ();
                        
                        if ((childName.endsWith (VALUE)) && (! childName.startsWith ("/")))
                            statusCode = n.getTextContent ();
                        if ((childName.endsWith (SUBCODE)) && (! childName.startsWith ("/")))
                        {
                            NodeList nl2 = n.getChildNodes ();
                            for (int y = 0; y < nl2.getLength (); y++)
                            {
                                Node n2 = nl2.item (y);
                                String subName = n2.getNodeName ();
                                if ((subName.endsWith (VALUE)) && (! subName.startsWith ("/")))
                                    errorDetail = n2.getTextContent ();
                            }
                        }
                    }
                }
                // Get the error message
                if (nodeName.endsWith (REASON))
                {
                    // The message comes from a Text child of Reason. A Text child found later
                    // under Detail overwrites it, because both branches write the same variable
                    // and the walk order decides which comes last.
                    NodeList nl = node.getChildNodes ();
                    for (int z = 0; z < nl.getLength (); z++)
                    {
                        Node n     = nl.item (z);
                        String childName = n.getNodeName ();
                        if ((childName.endsWith ("Text")) && (! childName.startsWith ("/")))
                            errorMessage = n.getTextContent ();
                    }
                }
                // Get the error message and the CIM_Error instances
                if (nodeName.endsWith ("Detail"))
                {
                    NodeList nl = node.getChildNodes ();
                    // Collects the CIM_Error children of this Detail element only; if several
                    // Detail elements hold errors, the last non-empty one decides errorInst.
                    ArrayList al = new ArrayList ();
                    for (int z = 0; z < nl.getLength (); z++)
                    {
                        Node n     = nl.item (z);
                        String childName = n.getNodeName ();
                        if ((childName.endsWith ("Text")) && (! childName.startsWith ("/")))
                            errorMessage = n.getTextContent ();
                        else if (childName.endsWith ("CIM_Error"))
                        {
                            // Each CIM_Error child is parsed with no base path, so its path is
                            // built from its class name alone or from a SelectorSet inside it.
                            al.add (getCIMInstance (n, null));
                        }
                    }
                    if (! al.isEmpty ())
                        errorInst = (CIMInstance[]) al.toArray (new CIMInstance[al.size ()]);
                }       
                node = ntw.nextNode ();
            }
        }
        catch (Exception e)
        {
            // Any failure while walking or parsing discards what was gathered so far and yields a
            // bare CIM_ERR_FAILED with no message and no instances.
            return new WBEMException (WBEMException.CIM_ERR_FAILED);
        }
        
        // Return a complete Exception obj
        return new WBEMException (WBEMException.CIM_ERR_FAILED, 
                                  statusCode + '[' + errorDetail + "] " + errorMessage, 
                                  errorInst);
    }
    
    
    /**
     * Reads a response that carries endpoint references. Each EndpointReference child of an Items
     * element becomes a path that takes its scheme, host, port and default namespace from cop, and
     * is appended to coar, which the caller owns and which is never cleared here. Returns the
     * EnumerationContext text, or null when it is absent or empty. An Action holding the fault URI
     * ends the walk with the exception built by getException.
     */
    public static String getCIMObjectPaths (Document doc, CIMObjectPath cop, ArrayList<CIMObjectPath> coar)
    throws WBEMException
    {
        String eNumCont = null;
        
        try
        {
            NodeTreeWalker ntw = new NodeTreeWalker (doc);
            
            // the current node of the node tree walker
            Node node = ntw.getCurrentNode ();
            
            while (node != null)
            {
                // Check for a fault
                if ((node.getNodeName () != null) && (node.getNodeName ().endsWith (ACTION)))
                    if (node.getTextContent ().equals (NS_FAULT))
                        throw getException (doc);
                
                // Extract all the CIMObjectPath provided ...
                if ((node.getNodeName () != null) && (node.getNodeName ().endsWith (ITEMS)))
                {
                    // Only direct children of Items are examined. The Node overload of
                    // getCIMObjectPath returns null when the reference has no SelectorSet, and
                    // such a null is still added to coar.
                    NodeList nl = node.getChildNodes ();
                    for (int z = 0; z < nl.getLength (); z++)
                    {
                        Node n     = nl.item (z);
                        String nodeName = n.getNodeName ();
                        if ((nodeName.endsWith (ENDPOINT_REFERENCE)) && (! nodeName.startsWith ("/")))
                        {
                            coar.add (getCIMObjectPath (cop, n));
                        }
                    }
                }
                
                // Get the enumeration context value
                if ((node.getNodeName () != null) && (node.getNodeName ().endsWith (ENUMERATION_CONTEXT)))
                    eNumCont = node.getTextContent ();
                
                node = ntw.nextNode ();
            }
        }
        catch (WBEMException we)
        {
            // A fault built by getException is passed on unchanged instead of being wrapped by the
            // generic handler below.
            throw we;
        }
        catch (Exception e)
        {
            // Any other runtime failure during the walk becomes CIM_ERR_FAILED carrying the
            // original exception's message.
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, e.getLocalizedMessage ());
        }
        
        // When several EnumerationContext elements occur, the last one in walk order is kept; an
        // empty string is reported as null, the same as a missing context.
        return (eNumCont == null || eNumCont.length () == 0) ? null : eNumCont;
    }
    
    /**
     * Builds a path from the first SelectorSet in the document, together with the ResourceURI text
     * seen before it in walk order; a ResourceURI that appears only after the SelectorSet is not
     * used. Without a SelectorSet the path is made from the resource URI alone with no keys, and
     * cop must then be non-null because its scheme, host, port and namespace are copied. Returns
     * null when neither element is present.
     */
    public static CIMObjectPath getCIMObjectPath (CIMObjectPath cop, Document doc)
    {
        NodeTreeWalker ntw = new NodeTreeWalker (doc);
        // Get the current node
        Node node = ntw.getCurrentNode ();
        
        String resourceURI = null;
        
        while (node != null)
        {
            // Extracts the namespace name
            if (localName (node.getNodeName ()) == null)
            {
                // Nameless nodes are skipped before any comparison, because the comparisons below
                // would be made on a null local name.
                node = ntw.nextNode ();
                continue;
            }
            // The local name is compared ignoring case, and this overload keeps the text
            // untrimmed, unlike the Node overload.
            if ((localName (node.getNodeName ())).equalsIgnoreCase (RESOURCE_URI))
                resourceURI = node.getTextContent ();
            
            // Extracts the selector set ! IT'S THE MOST IMPORTANT PART OF THE SET
            if (localName (node.getNodeName ()).equals(SELECTOR_SET)){
                // The walk stops at the first SelectorSet; any later one is ignored.
                return getCIMObjectPathFromSelectorSet (cop, node, resourceURI);
            }
            
            node = ntw.nextNode ();
        }
        // No selector set: build the path from the resource URI only
        if (resourceURI == null || resourceURI.length () == 0)
        {
            return null;
        }
        // For resource URI x/y/CIM_Foo the last slash is at index 3, so the class becomes CIM_Foo.
        // A URI with no slash gives lastIndexOf -1, and the whole string becomes the class name.
        int nsPos = resourceURI.lastIndexOf ("/"); // get the last occurrence ...
        String pClass = resourceURI.substring (nsPos + 1);            // ... and extract the possible CIM Class
        // The full resource URI is stored as the path's XML schema name, and keys are null because
        // no selectors were found.
        return new CIMObjectPath (cop.getScheme (), 
                                  cop.getHost(), 
                                  cop.getPort (), 
                                  cop.getNamespace (), 
                                  pClass,
                                  null, 
                                  resourceURI);
    }
    
    /**
     * Performs the same search as the Document overload, but over a subtree; the callers here pass
     * EndpointReference or ReferenceParameters nodes. The resource URI is trimmed, and cop may be
     * null because getCIMObjectPathFromSelectorSet checks for it. There is no fallback to the
     * resource URI, so a subtree without a SelectorSet yields null.
     */
    public static CIMObjectPath getCIMObjectPath (CIMObjectPath cop, Node doc)
    {
        NodeTreeWalker ntw = new NodeTreeWalker (doc);
        // Get the current node
        Node node = ntw.getCurrentNode ();
        
        String resourceURI = null;
        
        while (node != null)
        {
            // Extracts the namespace name
            if (localName (node.getNodeName ()) == null)
            {
                node = ntw.nextNode ();
                continue;
            }
            if ((localName (node.getNodeName ())).equalsIgnoreCase (RESOURCE_URI))
            {
                String resUri = node.getTextContent ();
                // Trimming matters because the class name is cut after the last slash, so trailing
                // whitespace or a newline would otherwise become part of the class name.
                resourceURI = null == resUri ? null : resUri.trim ();
            }
            
            // Extracts the selector set ! IT'S THE MOST IMPORTANT PART OF THE SET
            if (localName (node.getNodeName ()).equals(SELECTOR_SET))
            {
                // Nested references reach this point again through
                // getCIMObjectPathFromSelectorSet, so each ReferenceParameters subtree resolves to
                // its own first SelectorSet.
                return getCIMObjectPathFromSelectorSet (cop, node, resourceURI);
            }
            node = ntw.nextNode ();
        }
        return null; 
    }
    
    /**
     * Turns the Selector children of one SelectorSet node into key properties and wraps them in a
     * path. The namespace comes from cop unless a __cimnamespace selector supplies one, and the
     * class is the part of resURI after its last slash. For example, selectors
     * __cimnamespace=root/cimv2 and Name=host1 with resURI x/y/CIM_Foo give class CIM_Foo in
     * root/cimv2 with one string key Name=host1. A blank or null resURI gives a path with an empty
     * class name, and the collected keys are not used.
     */
    public static CIMObjectPath getCIMObjectPathFromSelectorSet (CIMObjectPath cop, Node node, String resURI)
    {
        String nameSpace = null;
        
        if(null != cop)
            nameSpace = cop.getNamespace ();
        // Keys are collected in document order; a repeated selector name simply adds another key
        // with the same name.
        ArrayList keyBindingList = new ArrayList ();
        NodeList nl = node.getChildNodes ();
        for (int y = 0; y < nl.getLength (); y++)
        {
            Node node2 = nl.item (y);
            String refNodeName = node2.getNodeName ();
            // Only direct children whose local name is Selector, compared ignoring case, are read,
            // so whitespace text and other nodes are passed over.
            if (refNodeName != null && localName(refNodeName) != null && (localName(refNodeName).equalsIgnoreCase (SELECTOR))) 
            {
                // Parse the attribute value
                Node node3 = (node2.getAttributes ()).getNamedItem (NAME);
                // A selector counts as a reference key when it contains an EndpointReference
                // child, and refCop is then filled from the ReferenceParameters inside that
                // reference.
                boolean isRefTypeKey   = false;
                CIMObjectPath refCop = null;
                NodeList nl2 = node2.getChildNodes ();
                for (int z = 0; z < nl2.getLength (); z++)
                {
                    Node node4 = nl2.item (z);
                    String subRefNodeName = node4.getNodeName ();
                    if (subRefNodeName != null)
                    {
                        if ((ENDPOINT_REFERENCE.equals(localName(subRefNodeName))))
                        {
                            isRefTypeKey = true;
                            NodeList nl3 = node4.getChildNodes ();
                            for (int x = 0; x < nl3.getLength (); x++)
                            {
                                Node node5 = nl3.item (x);
                                String subRefNodeName2 = node5.getNodeName ();
                                if (subRefNodeName2 != null && REFERENCE_PARAMETERS.equals(localName(subRefNodeName2)))
                                {
                                    // The recursion reuses cop, so the referenced path inherits
                                    // the outer scheme, host, port and default namespace, and its
                                    // own __cimnamespace selector can replace that namespace.
                                    refCop = getCIMObjectPath (cop, node5); // Needs to re-start the whole pattern ...
                                } // end of the Reference Parameters
                            }
                        }
                    }
                }
                // The Name attribute is compared ignoring case. A __cimnamespace selector replaces
                // the namespace wherever it appears among the selectors and is not added as a key;
                // if there are several, the last one wins.
                if ((node3.getNodeValue ()).equalsIgnoreCase (__CIMNAMESPACE))
                {
                    nameSpace = node2.getTextContent ();
                } // end of the __Namespace element
                else if (isRefTypeKey)
                {
                    // A reference key is typed with the referenced class name, so its data type is
                    // a reference type rather than a string.
                    CIMProperty cimPp = new CIMProperty (node3.getNodeValue (), 
                                                         new CIMDataType (refCop.getObjectName ()),
                                                         refCop);
                    keyBindingList.add (cimPp);
                }
                else
                {
                    // Every other selector becomes a string key holding the whole, untrimmed text
                    // content of the Selector element.
                    CIMProperty cimPp = new CIMProperty (node3.getNodeValue (), 
                                                         CIMDataType.STRING_T,
                                                         node2.getTextContent ());
                    keyBindingList.add (cimPp);
                }
            } // end of the SelectorElement inside
        }
        CIMObjectPath mycop;
        // A class name can only be derived from a non-blank resource URI. The URI is stored as
        // given as the XML schema name, trimmed only when it came from the Node overload.
        if (resURI != null && resURI.trim ().length () != 0)
        {
            int nsPos = resURI.lastIndexOf ("/"); // get the last occurrence ...
            String pClass = resURI.substring (nsPos + 1);
            
            // Creates the corresponding ObjectPath
            if(null != cop)
                mycop = new CIMObjectPath (cop.getScheme (),
                                           cop.getHost (),
                                           cop.getPort (),
                                           nameSpace,
                                           pClass,
                                           (CIMProperty[]) keyBindingList.toArray (
                                                      new CIMProperty[keyBindingList.size ()]),
                                           resURI);
            else
                mycop = new CIMObjectPath (null,
                                           null,
                                           null,
                                           nameSpace,
                                           pClass,
                                           (CIMProperty[]) keyBindingList.toArray (
                                                       new CIMProperty[keyBindingList.size ()]),
                                           resURI);
        }
        else
        {
            // Without a resource URI only the namespace is kept: the class name is empty and
            // keyBindingList is not used.
            mycop = new CIMObjectPath("", nameSpace);
        }
        return mycop;
    }
    
    /**
     * Scans the whole document and returns the last EnumerationContext text found, with an empty
     * value turned into null. Unlike getCIMObjectPaths, it detects a fault by an element name
     * ending in Fault rather than by the Action value, and throws the exception from getException
     * as soon as such an element is reached.
     */
    public static String getEnumerationContext (Document doc)
    throws WBEMException
    {
        String eNumCont = null;
        
        try
        {
            NodeTreeWalker ntw = new NodeTreeWalker (doc);
            
            // the current node of the node tree walker
            Node node = ntw.getCurrentNode ();
            while (node != null)
            {
                String nodeName = node.getNodeName ();
                if (nodeName == null)
                {
                    // A nameless node must still advance the walker here; continuing without
                    // nextNode would visit the same node again.
                    node = ntw.nextNode ();
                    continue;
                }
                // Get the enumeration Context value
                if (nodeName.endsWith (ENUMERATION_CONTEXT))
                {
                    eNumCont = node.getTextContent ();
                    // An empty context is reported the same way as a missing one, as null.
                    if ((null != eNumCont) && (0 == eNumCont.length ()))
                        eNumCont = null;
                }
                // Check for a fault
                if (nodeName.endsWith ("Fault"))
                    throw getException (doc);
                node = ntw.nextNode ();
            }
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Exception e)
        {
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, e.getLocalizedMessage ());
        }
        return eNumCont;
    }
    
    /**
     * Returns true at the first element whose name ends in EndOfSequence, and false when the walk
     * ends without one. The checks follow walk order, so an EndOfSequence reached before a Fault
     * element returns true, while a Fault reached first is thrown as the exception from
     * getException.
     */
    public static boolean isEndOfSequence (Document doc)
    throws WBEMException
    {
        try
        {
            NodeTreeWalker ntw = new NodeTreeWalker (doc);
            
            // the current node of the node tree walker
            Node node = ntw.getCurrentNode ();
            while (node != null)
            {
                String nodeName = node.getNodeName ();
                if (nodeName == null)
                {
                    node = ntw.nextNode ();
                    continue;
                }
                // Check for the end of the enumeration
                if (nodeName.endsWith ("EndOfSequence"))
                    return true;
                // Check for a fault
                if (nodeName.endsWith ("Fault"))
                    throw getException (doc);
                node = ntw.nextNode ();
            }
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Exception e)
        {
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, e.getLocalizedMessage ());
        }
        return false;
    }
    
    /**
     * Reads a response carrying instances and appends them to cbar, which the caller owns. Two
     * layouts are accepted under Items: an Item wrapper that holds an instance element and
     * optionally its EndpointReference, or the instance element placed directly. An element counts
     * as an instance when its namespace URI ends with its own local name, for example element
     * CIM_Foo in namespace x/y/CIM_Foo. Returns the EnumerationContext text, or null when it is
     * missing or empty.
     */
    public static String getCIMInstances (Document doc, CIMObjectPath cop, ArrayList<CIMInstance> cbar) 
    throws WBEMException
    {
        String eNumCont = null;
        
        try
        {
            NodeTreeWalker ntw = new NodeTreeWalker (doc);
            
            // the current node of the node tree walker
            Node node = ntw.getCurrentNode ();
            while (node != null)
            {
                String nodeName = node.getNodeName ();
                if (nodeName == null) continue;
                // Check for a fault
                if (nodeName.endsWith (ACTION))
                    if (node.getTextContent ().equals (NS_FAULT))
                        throw getException (doc);
                // Extracts the selector set ! IT'S THE MOST IMPORTANT PART OF THE SET
                if (localName(node.getNodeName()).equals(SELECTOR_SET)){
                    getCIMObjectPathFromSelectorSet (cop, node, null);
                }
                // Get the Items element
                if ((nodeName.endsWith (ITEMS)))
                {
                    // Only direct children of Items are inspected here; elements nested deeper are
                    // handled by getCIMInstance and getCIMObjectPath.
                    NodeList nl = node.getChildNodes ();
                    for (int z = 0; z < nl.getLength (); z++)
                    {
                        Node n     = nl.item (z);
                        String nodeName2 = n.getNodeName ();
                        if (nodeName2 == null) continue;
                        if ((nodeName2.endsWith (ITEM)))
                        {
                            // Inside an Item, the EndpointReference, when present, supplies the
                            // instance path with its keys, because the path built by
                            // getCIMInstance never carries keys.
                            CIMObjectPath coPath = null;
                            CIMInstance cInst = null;
                            NodeList nl2 = n.getChildNodes ();
                            for (int y = 0; y < nl2.getLength (); y++)
                            {
                                Node n2 = nl2.item (y);
                                if (n2.getNodeName () != null)
                                {
                                    // The namespace test picks the instance element among the
                                    // Item's children; if more than one matches, the last one is
                                    // used.
                                    if (n2.getNamespaceURI () != null && n2.getNamespaceURI ().endsWith(localName(n2.getNodeName ())))
                                        cInst = getCIMInstance (n2, cop);
                                    if (n2.getNodeName ().endsWith (ENDPOINT_REFERENCE))
                                        coPath = getCIMObjectPath (cop, n2);
                                }
                            }
                            // With no EndpointReference the path from getCIMInstance is used, so
                            // the result names the class and namespace but has no keys.
                            if (coPath == null)
                                coPath = cInst.getObjectPath ();
                            // A new instance is built so that the chosen path replaces the one
                            // getCIMInstance created, while its properties are kept.
                            cbar.add (new CIMInstance (coPath, cInst.getProperties ()));
                        }
                        else if(n.getNamespaceURI () != null && n.getNamespaceURI ().endsWith(localName(n.getNodeName ())))
                            cbar.add (getCIMInstance (n, cop));
                        n = ntw.nextNode ();
                    }
                }
                // Get the enumeration Context value
                if ((node.getNodeName () != null) && (node.getNodeName ().endsWith (ENUMERATION_CONTEXT)))
                {
                    // The last EnumerationContext in walk order is kept.
                    eNumCont = node.getTextContent ();
                }
                node = ntw.nextNode ();
            }
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Exception e)
        {
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, e.getLocalizedMessage ());
        }
        
        return (eNumCont == null || eNumCont.length () == 0) ? null : eNumCont;
    }
    
    /**
     * Parses the XML document create only OUT parameters return value
     * @param doc
     * @param methodName
     * @param outParam
     * @return
     */
    public static Object getMethodResponse (Document doc, String methodName, CIMArgument<?>[] outParam) 
    throws WBEMException
    {   
        // Reads an invoke response. It finds the element named after the method with the OUTPUT
        // suffix, ignoring prefix and case, takes its ReturnValue child as the result, and turns
        // every other child into a CIMArgument written into outParam from index 0 upward. outParam
        // must have at least as many slots as arguments produced, and slots beyond them are left
        // untouched. Returns the trimmed ReturnValue text, or null when there is none. There is no
        // catch block here, so runtime errors other than faults propagate as they are.
        String retValue = null;
        // For method Foo the wrapper looked up is Foo_OUTPUT.
        String tagName = methodName + '_' + OUTPUT;

        NodeTreeWalker ntw = new NodeTreeWalker (doc);

        ArrayList argArray = new ArrayList();
        
        // the current node of the node tree walker
        Node node = ntw.getCurrentNode ();
        
        // Holds the name of the child handled just before, so a child is merged into an array only
        // when the previous child had the same name.
        String lastParamName = null;
        
        while (node != null)
        {
            // Extracts the namespace name
            String nodeName = localName (node.getNodeName ());
            if (nodeName == null)
            {
                node = ntw.nextNode ();
                continue;
            }
            
            if(nodeName.equalsIgnoreCase (ACTION))
            {
                // This fault test trims the Action text and checks only its lowercase suffix. It
                // runs wherever the Action appears in the walk, even after the output element has
                // been parsed.
                String nsFtr = null == node.getTextContent () ? null : node.getTextContent ().trim ();
                if (nsFtr.endsWith ("fault")) 
                    throw getException (doc);
            }
            else if ( nodeName.equalsIgnoreCase (tagName))
            {
                // found the method 
                NodeList nl = node.getChildNodes ();
                
                // Reset for each output element so that a name left over from an earlier output
                // element cannot merge into this one.
                lastParamName = null;
                for (int z = 0; z < nl.getLength (); z++)
                {
                    Node node2 = nl.item (z);
                    if ( null != node2 )
                    {
                        String paramName = localName (node2.getNodeName ());
                        // Values are trimmed, so string arguments never carry the whitespace
                        // around the XML text.
                        String paramValue = (node2 == null || node2.getTextContent() == null) ? null : node2.getTextContent ().trim ();
                    
                        // Check if it is the RETURN VALUE
                        if ( paramName.equalsIgnoreCase (RETURN_VALUE) )
                            retValue = paramValue;
                        else
                        {
                            // A repeated parameter name extends the previous argument to an array
                            if ( (lastParamName != null) && lastParamName.equalsIgnoreCase (paramName) )
                            {
                                // The previous argument with the same name is taken off the end
                                // and replaced by an array holding its old value or values plus
                                // this one. For example, two adjacent Dep children holding
                                // references first produce one reference argument, then a
                                // reference array of size 2.
                                CIMArgument a = (CIMArgument) argArray.remove (argArray.size () - 1);
                                // The type of the earlier argument decides the array kind: a
                                // reference type leads to a reference array, an embedded-object
                                // type to an instance array, and anything else to a string array.
                                if ( null != a.getDataType () && null != a.getDataType ().getRefClassName () )
                                {
                                    ArrayList pArray = new ArrayList ();
                                    // A repeated reference parameter must again contain
                                    // ReferenceParameters; otherwise the response is rejected as
                                    // invalid XML.
                                    Node node3 = getSubNode (node2, REFERENCE_PARAMETERS);
                                    if (null == node3)
                                        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Invalid XML");

                                    // A null base path means the reference has no scheme, host or
                                    // port, only what its own SelectorSet and ResourceURI provide.
                                    CIMObjectPath cop = getCIMObjectPath (null, node3);

                                    if(a.getDataType ().isArray ())
                                    {
                                        CIMObjectPath[] cbarray = (CIMObjectPath[])a.getValue ();
                                        for (int y = 0; y < cbarray.length; y++)
                                            pArray.add (cbarray[y]);
                                    }
                                    else
                                        pArray.add ((CIMObjectPath) a.getValue ());
                                    pArray.add (cop);
                                    // The array type takes the class name of the newest reference
                                    // and the element count as its size.
                                    argArray.add (new CIMArgument (paramName, 
                                                                   new CIMDataType (cop.getObjectName (), pArray.size ()), 
                                                                   (CIMObjectPath[]) pArray.toArray
                                                                                     (new CIMObjectPath[pArray.size ()])
                                                                   ));
                                }
                                else if (null != a.getDataType () && (a.getDataType () == CIMDataType.OBJECT_T
                                                                     || a.getDataType () == CIMDataType.OBJECT_ARRAY_T))
                                {
                                    ArrayList pArray = new ArrayList ();
                                    if(a.getDataType ().isArray ())
                                    {
                                        CIMInstance[] cciarray = (CIMInstance[])a.getValue ();
                                        for (int y = 0; y < cciarray.length; y++)
                                            pArray.add (cciarray[y]);
                                    }
                                    else
                                        pArray.add ((CIMInstance) a.getValue ());
                                    pArray.add (getEmbeddedInstance (node2));
                                    argArray.add (new CIMArgument (paramName, 
                                                                   CIMDataType.OBJECT_ARRAY_T, 
                                                                   (CIMInstance[]) pArray.toArray 
                                                                                   (new CIMInstance[pArray.size ()])
                                                                   ));
                                }
                                else
                                {
                                    // Anything else is collected as text: a previous single string
                                    // becomes the first element, and this trimmed value is
                                    // appended.
                                    ArrayList pArray = new ArrayList ();
                                    if(a.getDataType ().isArray ())
                                    {
                                        String[] ccbarray = (String[])a.getValue ();
                                        for (int y = 0; y < ccbarray.length; y++)
                                            pArray.add (ccbarray[y]);
                                    }
                                    else
                                        pArray.add ((String) a.getValue ());
                                    pArray.add (paramValue);
                                    argArray.add (new CIMArgument (paramName, 
                                                                   CIMDataType.STRING_ARRAY_T, 
                                                                   pArray.toArray 
                                                                        (new String[pArray.size ()])));
                                }
                                lastParamName = paramName;
                            }
                            else // It's another parameter ... anyway
                            {
                                // For the first occurrence of a name, a ReferenceParameters child
                                // makes a reference argument, child elements make an embedded
                                // object, and plain text makes a string.
                                Node node3 = getSubNode (node2, REFERENCE_PARAMETERS);
                                if(null != node3)
                                {
                                    CIMObjectPath cop = getCIMObjectPath (null, node3);
                                    argArray.add (new CIMArgument (paramName, 
                                                                   new CIMDataType (cop.getObjectName ()), 
                                                                   cop));
                                }
                                else
                                {
                                    // getEmbeddedInstance returns null when the first child has no
                                    // local name, and that is how a text-only parameter is told
                                    // apart from an embedded object.
                                    CIMInstance cci = getEmbeddedInstance (node2);
                                    if(null != cci)
                                        argArray.add (new CIMArgument (paramName, CIMDataType.OBJECT_T, cci));
                                    else
                                        argArray.add (new CIMArgument (paramName, CIMDataType.STRING_T, paramValue));
                                }
                                lastParamName = paramName;
                            }
                        }
                    }
                }
                // Initializing the OutputParameter property
                for (int y = 0; y < argArray.size (); y++ )
                    outParam[y] = (CIMArgument) argArray.get (y);
            }
            node = ntw.nextNode ();
        }
        return retValue;
    }

    /**
     * Parses the first instance element at or below doc, recognised by a namespace URI ending in
     * its own local name, into a CIMInstance with one property per child. Children holding a
     * reference become key reference properties, children wrapping a date or time type become
     * datetime values, and repeated children with the same name merge into arrays. The resulting
     * path has the class name and, when path is given, its scheme, host, port and namespace, with
     * the element's namespace as XML schema name, but never any keys.
     */
    public static CIMInstance getCIMInstance (Node doc, CIMObjectPath path) 
    throws WBEMException
    {
        // Init
        ArrayList pArray           = new ArrayList ();
        // Names already turned into properties; another child with a known name turns the existing
        // property into an array instead of adding a second property.
        ArrayList pNameArray       = new ArrayList ();

        String pName = null;
        String namespaceURI = null;
        try
		{
	        NodeTreeWalker ntw = new NodeTreeWalker (doc);
	        
	        // the current node of the node tree walker
	        Node node = ntw.getCurrentNode ();
			while (node != null) {
				// Check for a fault
				if (node.getNodeName() != null
						&& node.getNodeName().endsWith(ACTION))
					if (node.getTextContent().equals(NS_FAULT))
						throw getException(doc instanceof Document ? (Document) doc : doc.getOwnerDocument());
				// Extracts the selector set ! IT'S THE MOST IMPORTANT PART OF
				// THE SET
				if (localName(node.getNodeName()).equals(SELECTOR_SET)
						&& path == null) {
					// A SelectorSet seen before the instance element becomes the base path only
					// when the caller gave none. Without a resource URI it has an empty class
					// name, and its namespace comes only from a __cimnamespace selector.
					path = getCIMObjectPathFromSelectorSet(path, node, null);
				}

				if (node.getNamespaceURI() != null
						&& node.getNodeName() != null
						&& node.getNamespaceURI().endsWith(
								localName(node.getNodeName()))) {
					// Elements failing this test are skipped, so the walk passes over wrapper
					// elements until it reaches the first instance element.
					namespaceURI = node.getNamespaceURI();
				} else {
					node = ntw.nextNode();
					continue;
				}
				// Extracts the class name

				pName = localName(node.getNodeName());

				// Go through the node
				NodeList nl = node.getChildNodes();
				// Each child node is treated as a property, named by its local name and valued by
				// its whole text content.
				for (int y = 0; y < nl.getLength(); y++) {
					Node node2 = nl.item(y);
					NodeList nl2 = node2.getChildNodes();
					// Extract value of a child node

					// Be sure that it's not a reference value placed as a string array containing the whole
					// object-path 
					String propName = localName(node2.getNodeName());
					String propValue = node2.getTextContent();
					boolean isRef = false;
					String dtType = null;
					// A grandchild named ReferenceParameters or EndpointReference makes the
					// property a reference, and a grandchild named after a date type records that
					// type for the conversion below.
					for (int z = 0; z < nl2.getLength(); z++) {
						Node node3 = nl2.item(z);
						// Is it embedded or just a reference ?
						String nodeName = localName(node3.getNodeName());
						if (nodeName != null)
						{
							if (nodeName
									.equalsIgnoreCase(REFERENCE_PARAMETERS)
									|| nodeName
											.equalsIgnoreCase(ENDPOINT_REFERENCE)) 
							{
								isRef = true;
								pNameArray.add(propName);
								// The reference is resolved against path, so it shares that path's
								// scheme, host and port.
								CIMObjectPath refObjPath = getCIMObjectPath(path, node3);
								// The reference property is flagged as a key and as not
								// propagated, with no origin class.
								CIMProperty cp = new CIMProperty(propName,
										new CIMDataType(refObjPath
												.getObjectName()),
										refObjPath, true, false, null);
								// Add it to the property list ...

								pArray.add(cp);

							}
							if(isDateTimeType(nodeName)){
								dtType = nodeName;
							}
						}
					}
					// Reference properties were already added above, so the string and datetime
					// handling is skipped for them.
					if (isRef)
						continue;

					// Is this property already defined ?
					if (pNameArray.contains(propName)) {
						// The merged array type follows the current child: a datetime array if it
						// wraps a date type, a string array otherwise.
						CIMDataType cidt = CIMDataType.STRING_ARRAY_T;
						if(null != dtType)
							cidt = CIMDataType.DATETIME_ARRAY_T;
						Object[] data = null;
						for (int x = 0; x < pArray.size(); x++) {
							CIMProperty tmpCp = (CIMProperty) pArray.get(x);
							if (tmpCp.getName().equals(propName)) {
								if(null != dtType)
								{
									if(tmpCp.getDataType().isArray ())
									{
										CIMDateTime[] cbarray = (CIMDateTime[]) tmpCp.getValue();
										ArrayList pArray2 = new ArrayList(Arrays.asList(cbarray));
										pArray2.add(getDateTimeValue(propValue, dtType));
										data = pArray2.toArray(
													new CIMDateTime[pArray2.size ()]);
									}
									else{
										// On the first repeat, the scalar held so far and the new
										// value form a two-element array. Later repeats copy that
										// array and append, so three Foo children end as one array
										// of three values.
										data = new CIMDateTime[2];
										data[0] = (CIMDateTime) tmpCp.getValue ();
										data[1] = getDateTimeValue(propValue, dtType);
									}
								}
								else{
									if(tmpCp.getDataType().isArray ())
									{
										String[] cbarray = (String[]) tmpCp.getValue();
										ArrayList pArray2 = new ArrayList(Arrays.asList(cbarray));
										pArray2.add(propValue);
										data = pArray2.toArray(
													new String[pArray2.size()]);
									}
									else{
										data = new String[2];
										data[0] = (String) tmpCp.getValue ();
										data[1] = propValue;
									}
								}
								// The property is replaced in place and keeps its position among
								// the others.
								pArray.set(x, new CIMProperty(propName, cidt, data));
								break;
							}
						}
					} else {
						// Not yet defined ...
						pNameArray.add(propName);
						Object o = propValue;
						CIMDataType cdt = CIMDataType.STRING_T;
						if(null!= dtType)
						{
							CIMDateTime dtValue = getDateTimeValue(propValue, dtType);
							// A value that fails to convert becomes null. It is kept as a datetime
							// only if it converted or the text is blank; otherwise the raw text
							// stays a string property, so a Datetime child with text abc yields
							// the string abc.
							if(null != dtValue || null == propValue || propValue.trim().length() == 0)
							{
								o = dtValue;
								cdt = CIMDataType.DATETIME_T;
							}
						}
						pArray.add(new CIMProperty(propName, cdt, o));
					}
				}
				// Only the first instance element is parsed; the loop ends here whatever follows.
				break;
			}
	        // No instance element means no class name, which is reported as a parsing error.
	        if(pName == null)
	            throw new WBEMException (WBEMException.CIM_ERR_FAILED, "XML Parsing error: Invalid URI");
	            
	        CIMObjectPath cop;
	        // Creates the corresponding ObjectPath
	        if( path != null)
	        {
	            // The element's namespace URI becomes the XML schema name, and keys are passed as
	            // null, so the path names the class but no particular instance.
	            cop = new CIMObjectPath (path.getScheme (),
	                                     path.getHost (),
	                                     path.getPort (),
	                                     path.getNamespace (), 
	                                     pName, 
	                                     null,
	                                     namespaceURI);
	        }
	        else
	            cop = new CIMObjectPath (pName);
	        // Create a CIMInstance
	        return new CIMInstance (cop, (CIMProperty[]) pArray.toArray (new CIMProperty[pArray.size ()]));
		}
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Exception e)
        {
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, e.getLocalizedMessage ());
        }
    }
    
    /**
     * Turns the children of IdentifyResponse elements into string properties of an instance of the
     * fixed class WSMAN_Identify. Every IdentifyResponse reached in the walk contributes, so their
     * children are appended in order. When path is given, its scheme, host, port, namespace and
     * XML schema name are copied into the new path.
     */
    public static CIMInstance getIdentifyInstance (Node doc, CIMObjectPath path) 
    throws WBEMException
    {
        // Init
        ArrayList pArray           = new ArrayList ();
        
        String pName = "WSMAN_Identify";
        
        try
        {
            NodeTreeWalker ntw = new NodeTreeWalker (doc);
            
            // the current node of the node tree walker
            Node node = ntw.getCurrentNode ();
            
            while (node != null)
            {
                // Check for a fault
                if ((node.getNodeName () != null) && (node.getNodeName ().endsWith (ACTION)))
                    if (node.getTextContent ().equals (NS_FAULT))
                        throw getException (doc instanceof Document ? (Document) doc : doc.getOwnerDocument ());
                
                // Extracts the identify properties
                if (localName(node.getNodeName()).equals(IDENTIFY_RESPONSE))
                {
                    // Go through the node
                    NodeList nl = node.getChildNodes ();
                    for (int y = 0; y < nl.getLength (); y++)
                    {
                        Node node2 = nl.item (y);
                        // Extract the property name and value
                        String propName = localName (node2.getNodeName ());
                        String propValue =  node2.getTextContent ();
                        CIMProperty cp = new CIMProperty (propName, 
                                                          CIMDataType.STRING_T,                  
                                                          propValue);
                        pArray.add (cp);
                    }
                }
                node = ntw.nextNode ();
            }
            // An empty property list means there was no IdentifyResponse, or only one without
            // children, and the response is treated as invalid.
            if(pArray.isEmpty ())
                throw new WBEMException (WBEMException.CIM_ERR_FAILED, "Invalid Identify response");
                
            CIMObjectPath cop;
            // Creates the corresponding ObjectPath
            if( path != null)
            {
                cop = new CIMObjectPath (path.getScheme (),
                                         path.getHost (),
                                         path.getPort (),
                                         path.getNamespace (), 
                                         pName, 
                                         null,
                                         path.getXmlSchemaName ());
            }
            else
                cop = new CIMObjectPath (pName);
            // Create a CIMInstance
            return new CIMInstance (cop, (CIMProperty[]) pArray.toArray (new CIMProperty[pArray.size ()]));
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Exception e)
        {
            throw new WBEMException (WBEMException.CIM_ERR_FAILED, e.getLocalizedMessage ());
        }
    }
    
    // --
    // Mics help methods
    // --
    
    /**
     * Extracts nodes name
     * @param nodeName The name of the current node
     * @return node name
     */
    private static String localName (String nodeName)
    {
        // Removes everything up to and including the first colon, so wsman:Selector gives
        // Selector. A name without a colon has indexOf -1, so pos is 0 and the name is returned
        // whole; null stays null.
        if(nodeName == null)
            return null;
        int pos = nodeName.indexOf (':') + 1;
        if (pos > 0)
            return nodeName.substring (pos);
        return nodeName;
    }
    
    /**
     * True for the five names Date, Time, Datetime, CIM_DateTimeString and Interval, ignoring
     * case; these same names select the conversion in getDateTimeValue and parseXSDDateTime.
     */
    private static boolean isDateTimeType (String input)
    {

        boolean isDtType = false;
    	if(input.equalsIgnoreCase ("Date") ||
   		input.equalsIgnoreCase ("Time") ||
   		input.equalsIgnoreCase ("Datetime") ||
   		input.equalsIgnoreCase ("CIM_DateTimeString") ||
   		input.equalsIgnoreCase ("Interval"))
   	{
   		isDtType = true;
   	}

        return isDtType;

    }
    
    /**
     * Builds a CIMDateTime from element text according to the type element that wrapped it.
     * CIM_DateTimeString text is already in CIM form and is read as an interval when it contains a
     * colon, otherwise as an absolute value. Interval text is an XSD duration, and the other types
     * are XSD date or time forms; both are first rewritten by parseXSDDateTime. Any failure,
     * including null input, is swallowed and gives null.
     */
    private static CIMDateTime getDateTimeValue (String input, String nodeName )
    {
        CIMDateTime res = null;
        try
        {

            if(nodeName.equalsIgnoreCase ("CIM_DateTimeString")){

                // Schema:CIM_DateTimeString supports short form CIM Datetime
                if(input.contains (":")){
                    res = new CIMDateTimeInterval(input);
                } else {
                    res = new CIMDateTimeAbsolute(input);
                }
            }
            else if(nodeName.equalsIgnoreCase ("Interval"))
            	res = new CIMDateTimeInterval(parseXSDDateTime(input, nodeName));
       	    else
       	    	res = new CIMDateTimeAbsolute(parseXSDDateTime(input, nodeName));
        }
        catch(Throwable t){}
        return res;
    }
    
    /**
     * Rewrites XSD text into the 25-character CIM datetime string. Durations become
     * ddddddddhhmmss.mmmmmm:000, and dates or times become yyyymmddhhmmss.mmmmmm followed by a
     * sign and a three-digit minute offset, with asterisks for fields the input type lacks.
     */
    private static String parseXSDDateTime(String xsdDateTime, String jsCIMType)
    {
		/*
		 * 1st check if we have to handle an interval
		 * if yes - we tread it there and leave
		 */
        String timeStampStr ="00000000000000.000000:000";
    	if (jsCIMType.equalsIgnoreCase ("Interval")) {
    		char[] possibleChar = {'P','-', 'Y', 'M'};
    		// The first character, normally P, is dropped. The loop then removes everything up to
    		// a P, minus sign, Y or M found before the T, so 1Y2M3DT4H loses its years and months
    		// and 3DT4H remains.
    		String carry = xsdDateTime.substring(1);
    		for(char c: possibleChar){
    			int pos = carry.indexOf(c);
    			// An M after the T means minutes, so only markers before the time part are
    			// stripped, and in T5M the M is left for the minute parser.
    			int timePos = carry.indexOf('T');
    			// only strip the leading part in front of the time part
    			if(pos!=-1 && (timePos == -1 || pos < timePos)){
    				carry = carry.substring(pos+1);
    			}
    		}
        	
    		int day = 0, hours = 0, minutes = 0, seconds = 0; 
    		String dateStr ="00000000";
    		String hoursStr ="00";
    		String minStr ="00";
    		String secStr ="00";

    		// The day count is the number before D, for example 3 in 3DT4H.
    		int endPos = carry.indexOf('D');
    		if (endPos != -1) {
    			String dayPart = carry.substring(0, endPos);
    			carry = carry.substring(endPos + 1);
    			try {
    				day = Integer.parseInt(dayPart);
    			} catch (NumberFormatException ex) {
    				throw new IllegalArgumentException("Invalid interval: "
    						+ xsdDateTime);
    			}
    		}

    		String millis = "000000";

    		/*
    		 * the time part is only read behind the 'T'
    		 */
    		endPos = carry.indexOf('T');

    		// Hours, minutes and seconds are read only after T, so a duration without T keeps all
    		// three at zero.
    		if (endPos != -1) {
    			carry = carry.substring(endPos + 1);
    			/*
    			 * Get hours
    			 */
    			endPos = carry.indexOf('H');
    			if (endPos != -1) {
    				String hoursPart = carry.substring(0, endPos);
    				carry = carry.substring(endPos + 1);
    				try {
    					hours = Integer.parseInt(hoursPart);
    				} catch (NumberFormatException ex) {
    					throw new IllegalArgumentException("Invalid interval: "
    							+ xsdDateTime);
    				}
    			}
    			/*
    			 * Get minutes
    			 */
    			endPos = carry.indexOf('M');
    			if (endPos != -1) {
    				String minutesPart = carry.substring(0, endPos);

    				carry = carry.substring(endPos + 1);
    				try {
    					minutes = Integer.parseInt(minutesPart);
    				} catch (NumberFormatException ex) {
    					throw new IllegalArgumentException("Invalid interval: "
    							+ xsdDateTime);
    				}
    			}
    			/*
    			 * Get seconds and fractions
    			 */
    			endPos = carry.indexOf('S');
    			if (endPos != -1) {
    				String secondsPart = carry.substring(0, endPos);
    				// Fractional seconds are right-padded to six digits, so 70.5 gives millis
    				// 500000 and whole seconds 70.
    				int pos = secondsPart.indexOf('.');
    				if (pos != -1) {
    					if(secondsPart.length() > pos)
    					{
    						millis = secondsPart.substring(pos+1, secondsPart.length());
    						int z = millis.length();
    						while (z < 6) {millis += "0";z++;}
    					}
    					secondsPart = secondsPart.substring(0, pos);
    				}
    				try {
    					seconds = Integer.parseInt(secondsPart);
    				} catch (NumberFormatException ex) {
    					throw new IllegalArgumentException("Invalid interval: "
    							+ xsdDateTime);
    				}
    			}
    		}
    		/*
    		 * Set sec, min, hours and day
    		 */
    		if (seconds >= 60) {
    			// Overflowing fields carry upward. P1DT25H90M70.5S gives 70 s as 1 min 10 s, 91
    			// min as 1 h 31 min, and 26 h as 1 day 2 h, ending at day 2, 02:31:10.
    			int extraMin = seconds / 60;
    			minutes += extraMin;
    			seconds = seconds % 60;
    		}
    		if (minutes >= 60) {
    			int extraHours = minutes / 60;
    			hours += extraHours;
    			minutes = minutes % 60;
    		}

    		if (hours >= 24) {
    			int extraDays = hours / 24;
    			day += extraDays;
    			hours = hours % 24;
    		}

        	/*
        	 * Format the values
        	 */
    		DecimalFormat df = new DecimalFormat("00000000");
    		// The day count is padded to eight digits and the other fields to two, so the example
    		// above becomes 00000002023110.500000:000.
    		dateStr = df.format(day);

    		df = new DecimalFormat("00");
    		hoursStr = df.format(hours);
    		minStr = df.format(minutes);
    		secStr = df.format(seconds);

    		timeStampStr = dateStr + hoursStr + minStr + secStr +"."+ millis + ":000";

    	} else {
    		/*
    		 * now handle the non interval stuff
    		 */
        	/*
        	 * Example: 2009-07-02T09:14:08.531
        	 * Example: 2009-07-02
        	 * Example: 09:14:08.531
        	 * OffSet
        	 * 2004-04-02T09:14:08Z
        	 * 2004-04-02T09:14:08.531Z
        	 * 2004-04-02T09:14:08.531-05:00
        	 */
        	String date = "********";
        	// Asterisks mark fields the input type does not supply: a Date keeps the time and
        	// fraction as asterisks, and a Time keeps the date as asterisks.
        	String time = "******";

        	String inputParams = xsdDateTime;
        	String millis = "******";

        	String zone = "+";
        	String offSet = "000";
        	/*
        	 * Check if the input String is type of datetime or not
        	 */
        	if (jsCIMType.equalsIgnoreCase("Datetime") ||
        			jsCIMType.equalsIgnoreCase("Date"))
        	{
        		try {
        			// A Date or Datetime must begin with yyyy-mm-dd. The digits at positions 0 to
        			// 3, 5 to 6 and 8 to 9 are joined and the separators skipped; input too short
        			// for this is reported as an invalid date.
        			date = inputParams.substring(0, 4) + inputParams.substring(5, 7) + inputParams.substring(8, 10);

        			int pos = inputParams.indexOf('T');
        			if (pos != -1) {
        				inputParams = inputParams.substring(pos);
        			}
        		} catch (Throwable t) {
        			throw new IllegalArgumentException("Invalid Date: "+xsdDateTime);
        		}
        	}

        	if (jsCIMType.equalsIgnoreCase("Datetime")
        			|| jsCIMType.equalsIgnoreCase("Time")) {
        		// For a Time without T, indexOf gives -1 and the whole string is used. hh:mm:ss
        		// then gives hhmmss from positions 0 to 1, 3 to 4 and 6 to 7.
        		inputParams = inputParams.substring(inputParams.indexOf('T') + 1);
        		time = inputParams.substring(0, 2)
        		+ inputParams.substring(3, 5)
        		+ inputParams.substring(6, 8);
        		String tmp = inputParams.substring(8);

        		// The fraction runs up to the first Z, plus or minus sign and is padded to six
        		// digits, so .531+05:30 gives 531000 and leaves +05:30.
        		if (tmp.startsWith(".")) {
        			int length = tmp.length();
        			if (tmp.indexOf('Z') != -1) {
        				length = tmp.indexOf('Z');
        			} else if (tmp.indexOf('+') != -1) {
        				length = tmp.indexOf('+');
        			} else if (tmp.indexOf('-') != -1) {
        				length = tmp.indexOf('-');
        			}
        			millis = tmp.substring(1, length);
        			int z = millis.length();
        			while (z < 6) {
        				millis += "0";
        				z++;
        			}
        			tmp = tmp.substring(length);
        		} else {
        			millis = "000000";
        		}

        		// An offset of hh:mm becomes minutes: +05:30 gives 5*60+30 = 330, formatted as 330
        		// after the + sign. Z or no offset keeps +000.
        		if (tmp.startsWith("+") || tmp.startsWith("-")) {
        			zone = tmp.substring(0, 1);
        			String hours = tmp.substring(1, 3);
        			String minuts = tmp.substring(4, 6);

        			try {
        				int offSetInt = (Integer.parseInt(hours) * 60)
        				+ Integer.parseInt(minuts);
        				DecimalFormat df = new DecimalFormat("000");
        				offSet = df.format(offSetInt);
        			} catch (NumberFormatException exp) {
        				throw new IllegalArgumentException("Invalid UTC: "
        						+ xsdDateTime);
        			}
        		}
        	}
        	/*
        	 * Build the CIM datetime format
        	 */
        	timeStampStr = date + time + "." + millis + zone + offSet;
        }
    	
		return timeStampStr;
    }
    
    /**
     * Computes the embedded instance of a node object
     * @param embedded
     * @return the embedded instance, or null if the node holds none
     */
    public static CIMInstance getEmbeddedInstance (Node embedded) 
    {
        // Treats the node as an embedded instance only when its first child has a local name; a
        // text first child, or no children at all, gives null. Every child then becomes a string
        // property named by its local name. The class name is the part of the first child's
        // namespace URI after its last slash, for example CIM_Foo for x/y/CIM_Foo, and the path
        // uses an empty namespace.
        CIMInstance ci = null;
        
        NodeList nl = embedded.getChildNodes ();
        if(nl.getLength () > 0 )
        {
            String fClassName = null != nl.item (0) ? nl.item (0).getLocalName() : null;
            if(null != fClassName && !fClassName.equals ("#text"))
            {
                String nsName = nl.item (0).getNamespaceURI ();
                String cName = null;
                // cName stays null when the first child has no namespace URI or the URI contains
                // no slash.
                if(nsName != null && nsName.lastIndexOf ('/') >= 0 && nsName.lastIndexOf ('/') <= nsName.length ())
                    cName = nsName.substring (nsName.lastIndexOf ('/') + 1);
                ArrayList lst = new ArrayList ();
                String propName = null, propValue = null;
                for (int y = 0; y < nl.getLength (); y++)
                {
                    Node node2 = nl.item (y);
                    // Extract property name ...
                    propName = localName (node2.getNodeName ());
                    // ... and its value
                    propValue =  node2.getTextContent ();
                    CIMProperty cp = new CIMProperty (propName, 
                                                      CIMDataType.STRING_T,                  
                                                      propValue);
                    lst.add (cp);
                }
                ci = new CIMInstance (new CIMObjectPath (cName, ""), 
                                      (CIMProperty[]) lst.toArray 
                                                      (new CIMProperty[lst.size ()]));
            }
        }
        return ci;
    }
    
    /**
     * Extracts a child node
     * @param n
     * @param name
     * @return the first child whose local name matches, or null
     */
    private static Node getSubNode (Node n, String name)
    {
        // Only direct children are searched, and local names are compared ignoring case, so the
        // first child matching in either case is returned.
        if(n != null && name != null)
        {
            NodeList nl = n.getChildNodes ();
            for (int y = 0; y < nl.getLength (); y++)
            {
                Node node2 = nl.item (y);
                // Extract property name ...
                String propName = localName(node2.getNodeName ());
                if(propName != null && propName.equalsIgnoreCase (name))
                    return node2;
            }
        }
        return null;
    }
}
