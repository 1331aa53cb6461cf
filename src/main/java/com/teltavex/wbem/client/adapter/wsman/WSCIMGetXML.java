package com.teltavex.wbem.client.adapter.wsman;

import com.teltavex.cim.ws.WSCIMNamespaceConstants;

import java.util.HashMap;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes object paths, instances and values into WS-Management request documents, in the forms
 * that WSCIMGetCIM reads back.
 */
public class WSCIMGetXML {

    private static final String ANON = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
    private static final String __CIMNAMESPACE = "__cimnamespace";

    /**
     * The wsman:SelectorSet of a path: a selector per key, and with withNamespace the path's
     * namespace as the __cimnamespace selector.
     * @param resourceURI the resource URI of the path; a referenced path without an XML schema name
     *        takes the same base
     */
    public static Element getSelectorFromObjectPath(Document doc, CIMObjectPath cop, boolean withNamespace,
            String address, String resourceURI) {
        Element selectorSet = createElement(doc, WSCIMNamespaceConstants.NSPREFIX_WSMAN, "SelectorSet");
        for (CIMProperty<?> key : cop.getKeys()) {
            Element selector = addSelector(doc, selectorSet, key.getName());
            if (key.getValue() instanceof CIMObjectPath) {
                Element epr = createElement(doc, WSCIMNamespaceConstants.NSPREFIX_WSA, "EndpointReference");
                addEndpointReference(doc, epr, address, (CIMObjectPath) key.getValue(), resourceURI);
                selector.appendChild(epr);
            } else if (key.getValue() != null) {
                selector.setTextContent(key.getValue().toString());
            }
        }
        if (withNamespace && cop.getNamespace() != null) {
            addSelector(doc, selectorSet, __CIMNAMESPACE).setTextContent(cop.getNamespace());
        }
        return selectorSet;
    }

    /**
     * The wsa:ReferenceParameters of a path: its resource URI and its SelectorSet.
     */
    public static Element getReferenceParametersFromObjectPath(Document doc, String resourceURI, CIMObjectPath cop) {
        Element refParams = createElement(doc, WSCIMNamespaceConstants.NSPREFIX_WSA, "ReferenceParameters");
        Element uri = createElement(doc, WSCIMNamespaceConstants.NSPREFIX_WSMAN, "ResourceURI");
        uri.setTextContent(resourceURI);
        refParams.appendChild(uri);
        refParams.appendChild(getSelectorFromObjectPath(doc, cop, true, ANON, resourceURI));
        return refParams;
    }

    /**
     * The element of an instance, &lt;prefix:ClassName&gt; in the namespace resourceURI, with its
     * properties; only those in propertyList when there is one.
     */
    public static Element getCIMInstance(Document doc, CIMInstance ci, String[] propertyList, String address,
            String resourceURI, String prefix, HashMap<String, String> namespaces) {
        Element instance = doc.createElementNS(resourceURI, prefix + ":" + ci.getClassName());
        for (CIMProperty<?> property : ci.getProperties()) {
            if (propertyList == null || contains(propertyList, property.getName())) {
                getValuedElement(doc, property.getName(), property.getDataType(), property.getValue(), prefix,
                        address, resourceURI, instance, namespaces);
            }
        }
        return instance;
    }

    /**
     * Appends &lt;prefix:name&gt; holding value to parent, once per entry of an array. An embedded
     * instance's prefix and namespace are put into namespaces, when it is given.
     */
    public static void getValuedElement(Document doc, String name, CIMDataType type, Object value, String prefix,
            String address, String resourceURI, Element parent, HashMap<String, String> namespaces) {
        Object[] values = (value != null && type != null && type.isArray()) ? (Object[]) value : new Object[] {value};
        for (Object entry : values) {
            Element element = doc.createElementNS(resourceURI, prefix + ":" + name);
            if (entry instanceof CIMObjectPath) {
                addEndpointReference(doc, element, address, (CIMObjectPath) entry, resourceURI);
            } else if (entry instanceof CIMInstance) {
                CIMInstance embedded = (CIMInstance) entry;
                String embeddedPrefix = prefix + "e";
                String embeddedURI = getResourceURI(embedded.getObjectPath(), resourceURI);
                if (namespaces != null) {
                    namespaces.put(embeddedPrefix, embeddedURI);
                }
                for (CIMProperty<?> property : embedded.getProperties()) {
                    getValuedElement(doc, property.getName(), property.getDataType(), property.getValue(),
                            embeddedPrefix, address, embeddedURI, element, namespaces);
                }
            } else if (entry instanceof CIMDateTime) {
                Element dateTime = createElement(doc, WSCIMNamespaceConstants.NSPREFIX_CIM, "CIM_DateTimeString");
                dateTime.setTextContent(entry.toString());
                element.appendChild(dateTime);
            } else if (entry == null) {
                element.setAttributeNS(WSCIMNamespaceConstants.NSURI_XSI, "xsi:nil", "true");
            } else {
                element.setTextContent(entry.toString());
            }
            parent.appendChild(element);
        }
    }

    /**
     * Appends the wsa:Address and the wsa:ReferenceParameters of the path to element.
     */
    private static void addEndpointReference(Document doc, Element element, String address, CIMObjectPath path,
            String resourceURI) {
        Element addr = createElement(doc, WSCIMNamespaceConstants.NSPREFIX_WSA, "Address");
        addr.setTextContent(address);
        element.appendChild(addr);
        element.appendChild(getReferenceParametersFromObjectPath(doc, getResourceURI(path, resourceURI), path));
    }

    /**
     * The path's XML schema name, or else its class under the base of a resource URI beside it.
     */
    private static String getResourceURI(CIMObjectPath path, String besideURI) {
        if (path.getXmlSchemaName() != null) {
            return path.getXmlSchemaName();
        }
        return besideURI.substring(0, besideURI.lastIndexOf('/') + 1) + path.getObjectName();
    }

    private static Element addSelector(Document doc, Element selectorSet, String name) {
        Element selector = createElement(doc, WSCIMNamespaceConstants.NSPREFIX_WSMAN, "Selector");
        selector.setAttribute("Name", name);
        selectorSet.appendChild(selector);
        return selector;
    }

    private static Element createElement(Document doc, String prefix, String localName) {
        return doc.createElementNS(WSCIMNamespaceConstants.getNamespace(prefix), prefix + ":" + localName);
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
