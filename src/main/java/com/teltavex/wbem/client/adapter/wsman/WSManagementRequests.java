/*
 * Builds WS-Management SOAP request documents as DOM trees for CIM operations: create, put,
 * delete, get, enumerate, pull, release, method invocation, association queries and Identify. Each
 * public builder starts from a fresh document from getNewDocument, creates its env:Body content
 * unattached, and then calls buildRequestDocument. That call installs the Envelope as the root,
 * declares the namespace prefixes the caller listed, writes the WS-Addressing and WS-Management
 * header, and adds the body last. Enumeration-style requests share buildEnumerationDocument, which
 * adds the wsen:Enumerate body before delegating to the same envelope builder.
 */
package com.teltavex.wbem.client.adapter.wsman;

import com.teltavex.cim.ws.WSCIMNamespaceConstants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.brileria.wbem.cimxml.XmlResponse;
import org.brileria.wbem.security.WBEMServerAuthentication;
import org.xml.sax.SAXException;

public class WSManagementRequests extends WSManagementTagConstants {

    /**
     * WS-Addressing anonymous URI. It is used as every request's ReplyTo address and as the
     * wsa:Address of the endpoint references written into bodies.
     */
    private final static String ANON = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

    /**
     * Each value selects the text of wsman:EnumerationMode in buildEnumerationDocument.
     * EnumerateObject writes no mode element at all, so the default object enumeration applies.
     */
    public enum EnumerationMode {

        EnumerateEPR, EnumerateObjectAndEPR, EnumerateObject
    }

    public Document getCreateInstanceDocument(CIMInstance ci) throws Exception {
        return getCreateModifyDocument("http://schemas.xmlsoap.org/ws/2004/09/transfer/Create", ci, null);
    }

    /**
     * Shared by Create and Put: reqUrl becomes the wsa:Action. The body holds the instance
     * serialized with the property filter, under the resource URI taken from the path's schema
     * name.
     */
    public Document getCreateModifyDocument(String reqUrl, CIMInstance ci, String[] localPropertyList) throws Exception {
        // create the new document
        Document newDoc = getNewDocument();
        ArrayList<String> elts = new ArrayList<String>();
        elts.add("env");
        elts.add("wsa");
        elts.add("wsman");

        CIMObjectPath cop = ci.getObjectPath();

        String msgID = getUUID();
        String toEndpoint = getEndpointString(cop);

        String className = cop.getXmlSchemaName();

        // build the body using class name
        Element body = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Body");
        body.appendChild(WSCIMGetXML.getCIMInstance(newDoc, ci, localPropertyList, ANON, className, "i", null));

        // The body is already built from the full instance at this point, so only the header
        // selectors are affected. For Create the path is cut down to class name and namespace, so
        // no key selectors are sent. Put keeps the full path so its selectors identify the target
        // instance. The comparison ignores case.
        if (reqUrl.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/09/transfer/Create")) {
            // removing instance-level info (keys, etc) for create
            cop = new CIMObjectPath(ci.getObjectPath().getObjectName(), ci.getObjectPath().getNamespace());
        }

        Document modDoc = buildRequestDocument(newDoc, elts, toEndpoint, msgID, ANON, reqUrl,
                className, body, cop, null);

        return modDoc;

    }

    /**
     * Delete carries an empty body; the instance to remove is identified only by the selector set
     * that buildRequestDocument derives from inCop.
     */
    public Document getDeleteInstanceDocument(CIMObjectPath inCop)
        throws Exception {

        // create the new document
        Document newDoc = getNewDocument();

        ArrayList<String> elts = new ArrayList<String>();
        elts.add("env");
        elts.add("wsa");
        elts.add("wsman");
        String msgID = getUUID();
        String toEndpoint = getEndpointString(inCop);
        Element body = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Body");
        Document modDoc = buildRequestDocument(newDoc, elts, toEndpoint, msgID, ANON,
                "http://schemas.xmlsoap.org/ws/2004/09/transfer/Delete",
                inCop.getXmlSchemaName(), body, inCop, null);
        return modDoc;
    }

    /**
     * Passes a null className, so the resource URI comes from inCop and its selectors are kept.
     */
    public Document getPullResponseDocument(CIMObjectPath inCop, String ec, UnsignedInteger32 maxel) throws Exception {
        return getPullResponseDocument(inCop, ec, maxel, null);
    }
    
    /**
     * Only whether className is null matters; its value is never written. A non-null className
     * switches the request to the wildcard resource URI with no selectors.
     */
    public Document getPullResponseDocument(CIMObjectPath inCop, String ec, UnsignedInteger32 maxel, String className) throws Exception {
        // create the new document
        Document newDoc = getNewDocument();
        ArrayList<String> elts = new ArrayList<String>();
        elts.add("env");
        elts.add("wsa");
        elts.add("wsman");
        elts.add("wsen");
        elts.add("wxf");

        // build the PULL node;
        Element body = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Body");
        Element pull = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsen"), "wsen:Pull");
        body.appendChild(pull);
        Element enumContext = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsen"), "wsen:EnumerationContext");
        // ec must be the enumeration context returned by an earlier Enumerate or Pull, since the
        // server resumes from it.
        enumContext.setTextContent(ec);
        pull.appendChild(enumContext);
        // Without maxel no MaxElements is sent and the server picks the batch size.
        if (null != maxel) {
            Element max = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsen"), "wsen:MaxElements");
            max.setTextContent(maxel.toString());
            pull.appendChild(max);
        }

        String msgID = getUUID();
        String toEndpoint = getEndpointString(inCop);
        String requestClass = inCop.getXmlSchemaName();
        if (className != null) {
            requestClass = "http://schemas.dmtf.org/wbem/wscim/1/*";
            // inCop is nulled only after getEndpointString has used it, so the wsa:To still comes
            // from the path while the selector set is left out.
            inCop = null;
        }
        Document modDoc = buildRequestDocument(newDoc, elts, toEndpoint, msgID, ANON,
                "http://schemas.xmlsoap.org/ws/2004/09/enumeration/Pull",
                requestClass, body, inCop, null);
        return modDoc;
    }

    /**
     * Only inCop, filter, maxel and emode change the result; the other parameters do not reach the
     * document. emode must not be null, because buildEnumerationDocument calls emode.equals.
     */
    public Document getEnumerateDocument(CIMObjectPath inCop, boolean deep, boolean localOnly,
            String[] propertyList, String filterType, String filter,
            UnsignedInteger32 maxel, EnumerationMode emode) throws Exception {
        Document newDoc = getNewDocument();
        Element filter_elt = null;
        // A filter string is sent as a CQL-dialect wsman:Filter. With a null filter the
        // enumeration is unfiltered.
        if (null != filter) { // add filter element if there is a filter to send
            filter_elt = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsman"), "wsman:Filter");
            filter_elt.setAttribute("Dialect", "http://schemas.dmtf.org/wbem/cql/1/dsp0202.pdf");
            filter_elt.setTextContent(filter);
        }
        return buildEnumerationDocument(newDoc, inCop, emode, filter_elt, maxel, false);
    }

    public Document getGetInstanceDocument(CIMObjectPath inCop, boolean localOnly,
            boolean includeQualifiers, String[] propertyList) throws Exception {
        // localOnly, includeQualifiers and propertyList are accepted and ignored
        Document newDoc = getNewDocument();
        ArrayList<String> elts = new ArrayList<String>();
        elts.add("env");
        elts.add("wsa");
        elts.add("wsman");

        Element body = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Body");
        String msgID = getUUID();
        String toEndpoint = getEndpointString(inCop);
        String schemaURI = inCop.getXmlSchemaName();

        Document modDoc = buildRequestDocument(newDoc, elts, toEndpoint, msgID, ANON,
                "http://schemas.xmlsoap.org/ws/2004/09/transfer/Get",
                schemaURI, body, inCop, null);
        return modDoc;
    }

    public Document getSetInstanceDocument(CIMInstance ci,
            String[] localPropertyList) throws Exception {
        return getCreateModifyDocument("http://schemas.xmlsoap.org/ws/2004/09/transfer/Put", ci, localPropertyList);
    }

    public Document getExecQueryDocument(CIMObjectPath namespace, String query,
            String queryLang) throws WBEMException {
        return null;
    }

    /**
     * Declares a prefix "m" bound to the class schema URI, so the body element reads
     * m:<methodName>_INPUT in that namespace. For a class URI ending in CIM_Foo and methodName
     * Reboot, the Action is that URI plus "/Reboot" and the body element is m:Reboot_INPUT.
     */
    public Document getInvokeMethodDocument(CIMObjectPath inCop, String methodName,
            CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws Exception {
        String msgID = getUUID();
        String toEndpoint = getEndpointString(inCop);
        String className = inCop.getXmlSchemaName();

        Document newDoc = getNewDocument();
        // Initial map capacity is one slot for the method prefix plus one per input argument, e.g.
        // three arguments give 4.
        int inargnums = 1;

        if (null != inArgs) // only try if there are any INPUT args to report
        {
            inargnums += inArgs.length; // plus one for the cim namespace
        }
        HashMap<String, String> additional_nsp = new HashMap<String, String>(inargnums);
        ArrayList<String> elts = new ArrayList<String>();
        elts.add("env");
        elts.add("wsa");
        elts.add("wsman");
        elts.add("cim");
        String ns = "m";

        Element body = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Body");
        // the class name is declared as the namespace of the method prefix
        additional_nsp.put(ns, className);
        // Created with createElement, not createElementNS, so its namespace comes only from the
        // xmlns:m declaration that buildRequestDocument puts on the envelope.
        Element method = newDoc.createElement(ns + ":" + methodName + "_INPUT");
        body.appendChild(method);
        if (null != inArgs) {
            for (int f = 0; f < inArgs.length; f++) {
                // Null entries in inArgs are skipped rather than serialized.
                if (null != inArgs[f]) {
                    // The shared additional_nsp map is passed along. Whatever entries it holds
                    // when buildRequestDocument runs are all declared on the envelope.
                    WSCIMGetXML.getValuedElement(newDoc, inArgs[f].getName(), inArgs[f].getDataType(), inArgs[f].getValue(),
                                ns, ANON, className, method, additional_nsp);
                }
            }
        }

        Document modDoc = buildRequestDocument(newDoc, elts, toEndpoint, msgID, ANON, className + "/" + methodName,
                className, body, inCop, additional_nsp);

        return modDoc;
    }

    /**
     * The object is written inside the filter as an endpoint reference, and
     * buildEnumerationDocument is told so. The request therefore uses the wildcard resource URI
     * and carries no selector set. assocName and assocEltName are not written.
     */
    public Document getAssociatorsDocument(CIMObjectPath objectName, String assocClass, String resultClass,
            String role, String resultRole, String[] propertyList,
            String assocName, String assocEltName, UnsignedInteger32 maxel,
            EnumerationMode emode, boolean associators_vs_instances) throws Exception {
        Document newDoc = getNewDocument();
        Element filter = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsman"), "wsman:Filter");
        filter.setAttribute("Dialect", "http://schemas.dmtf.org/wbem/wsman/1/cimbinding/associationFilter");
        String assocElementName = "AssociatedInstances";
        // true asks for the instances at the other end of the association (AssociatedInstances);
        // false asks for the association instances themselves (AssociationInstances).
        if (associators_vs_instances == false) {
            assocElementName = "AssociationInstances";
        }

        Element assocs = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmb"), "wsmb:" + assocElementName);
        filter.appendChild(assocs);
        Element object = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmb"), "wsmb:Object");
        Element addr = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsa"), "wsa:Address");
        addr.setTextContent(ANON);
        object.appendChild(addr);
        object.appendChild(WSCIMGetXML.getReferenceParametersFromObjectPath(newDoc, objectName.getXmlSchemaName(), objectName));
        assocs.appendChild(object);

        if (assocClass != null) {
            Element ac = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmb"), "wsmb:AssociationClassName");
            ac.setTextContent(assocClass);
            assocs.appendChild(ac);
        }

        // Role is placed by mode: before ResultClassName for AssociatedInstances, after it for
        // AssociationInstances. The two checks below add Role at most once, since the mode flag
        // makes them exclusive.
        if (role != null && associators_vs_instances == true) {
            Element ro = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmb"), "wsmb:Role");
            ro.setTextContent(role);
            assocs.appendChild(ro);
        }

        if (resultClass != null) {
            Element rc = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmb"), "wsmb:ResultClassName");
            rc.setTextContent(resultClass);
            assocs.appendChild(rc);
        }

        if (role != null && associators_vs_instances == false) {
            Element ro = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmb"), "wsmb:Role");
            ro.setTextContent(role);
            assocs.appendChild(ro);
        }

        // ResultRole is written in both modes, after Role.
        if (resultRole != null) {
            Element rr = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmb"), "wsmb:ResultRole");
            rr.setTextContent(resultRole);
            assocs.appendChild(rr);
        }

        // Each listed property becomes its own IncludeResultProperty element, in list order. A
        // null list adds none.
        if (propertyList != null) {
            for (String ip : propertyList) {
                Element rp = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmb"), "wsmb:IncludeResultProperty");
                rp.setTextContent(ip);
                assocs.appendChild(rp);
            }
        }

        return buildEnumerationDocument(newDoc, objectName, emode, filter, maxel, true);
    }

    /**
     * No selector set is sent; the enumeration context alone names what to release. When the path
     * has no schema name, the resource URI falls back to NSURI_CLASS followed by the object name.
     */
    public Document getReleaseDocument(CIMObjectPath inCop, String enumContext) throws Exception {
        Document newDoc = getNewDocument();
        ArrayList<String> elts = new ArrayList<String>();
        elts.add("env");
        elts.add("wsa");
        elts.add("wsen");
        elts.add("wsman");

        Element body = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Body");
        Element release = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsen"), "wsen:Release");
        body.appendChild(release);
        Element enumContextElt = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsen"), "wsen:EnumerationContext");
        enumContextElt.setTextContent(enumContext);
        release.appendChild(enumContextElt);

        String msgID = getUUID();
        String toEndpoint = getEndpointString(inCop);

        Document modDoc = buildRequestDocument(newDoc, elts, toEndpoint, msgID, ANON,
                "http://schemas.xmlsoap.org/ws/2004/09/enumeration/Release",
                inCop.getXmlSchemaName() == null ? (WSCIMNamespaceConstants.NSURI_CLASS + inCop.getObjectName()) : inCop.getXmlSchemaName(), body, null, null);
        return modDoc;
    }

    public Document getIndicationDeliveryDocument(CIMInstance ci) throws WBEMException {
        return null;
    }

    public Document getIndicationDeliveryDocument(CIMInstance[] ci) throws WBEMException {
        return null;
    }

    public Iterator<?> getCIMResponse(Document xmlResponse, String base_namespace, String schemaURLformat)
            throws IOException, WBEMException {
        return null;
    }

    public Document getXMLResponse(XmlResponse cimResponse, Document requestDocument,
            WBEMServerAuthentication auth, DataOutputStream systemOut)
            throws IOException, SAXException {

        return null;
    }

    /**
     * The request document is not consulted. Every call returns a new map holding only the SOAP
     * 1.2 content type with UTF-8.
     */
    public Map<String, String> getXmlRequestHeaders(Document requestDocument) throws WBEMException {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/soap+xml;charset=utf-8");
        return header;
    }

    public String getError(WBEMException pArg0, boolean pArg1) {
        return null;
    }

    /**
     * newDoc must still have no root, and filter_elt, if given, must belong to newDoc. Children of
     * wsen:Enumerate are appended in this order: mode, filter, then OptimizeEnumeration together
     * with MaxElements.
     */
    private Document buildEnumerationDocument(Document newDoc, CIMObjectPath inCop, EnumerationMode emode,
            Element filter_elt, UnsignedInteger32 maxel, boolean associators) throws Exception {
        ArrayList<String> elts = new ArrayList<String>();
        elts.add("env");
        elts.add("wsa");
        elts.add("wsman");
        elts.add("wsen");
        elts.add("wxf");

        Element body = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Body");
        Element enmr = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsen"), "wsen:Enumerate");
        body.appendChild(enmr);
        if (emode.equals(EnumerationMode.EnumerateEPR)) {
            Element emodeEl = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsman"), "wsman:EnumerationMode");
            emodeEl.setTextContent("EnumerateEPR");
            enmr.appendChild(emodeEl);
        } else if (emode.equals(EnumerationMode.EnumerateObjectAndEPR)) {
            Element emodeEl = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsman"), "wsman:EnumerationMode");
            emodeEl.setTextContent("EnumerateObjectAndEPR");
            enmr.appendChild(emodeEl);
        }
        if (filter_elt != null) {
            enmr.appendChild(filter_elt);
        }
        // OptimizeEnumeration is sent only alongside MaxElements, so a null maxel leaves both out.
        if (null != maxel) {
            Element optimize = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsman"), "wsman:OptimizeEnumeration");
            enmr.appendChild(optimize);
            Element max = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsen"), "wsen:MaxElements");
            max.setTextContent(maxel.toString());
            enmr.appendChild(max);
        }

        String msgID = getUUID();
        // The endpoint is read before the associators branch can null inCop.
        String toEndpoint = getEndpointString(inCop);

        Document modDoc;
        String className;

        // For association queries the object is already described inside the filter. The request
        // is therefore addressed to the wildcard resource URI with no selectors.
        if (associators == true) {
            className = "http://schemas.dmtf.org/wbem/wscim/1/*";
            inCop = null;
        } else {
            className = inCop.getXmlSchemaName();
        }

        modDoc = buildRequestDocument(newDoc, elts, toEndpoint, msgID, ANON,
                "http://schemas.xmlsoap.org/ws/2004/09/enumeration/Enumerate",
                className, body, inCop, null);
        return modDoc;
    }

    /**
     * Identify skips buildRequestDocument, so it has an empty Header with no To, Action or
     * MessageID, and wsmid:Identify as the only body child.
     */
    public Document getIdentifyDocument() throws Exception {
        Document newDoc = getNewDocument();

        Element envelope = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Envelope");
        newDoc.appendChild(envelope);

        Element header = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Header");
        envelope.appendChild(header);

        Element body = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Body");
        envelope.appendChild(body);

        Element identify = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsmid"), "wsmid:Identify");
        body.appendChild(identify);

        return newDoc;
    }

    /**
     * newDoc must have no document element yet; a DOM document takes only one, and a second
     * appendChild of a root throws. Header children are written in this order: To, Action,
     * ReplyTo/Address, MessageID, ResourceURI and the optional selector set. The header is
     * attached before the body so the SOAP Header precedes the Body.
     */
    private static Document buildRequestDocument(Document newDoc, ArrayList<String> elts,
            String toEndpoint, String msgID, String replyTo, String requestUrl, String schemaURI, Element body,
            CIMObjectPath inCop, HashMap<String, String> nsprefix_localname) throws Exception {


        Element envelope = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Envelope");

        // Every prefix in elts is declared on the envelope via WSCIMNamespaceConstants. Callers
        // list each prefix their body uses, e.g. Pull adds wsen and wxf.
        for (String k : elts) {
            envelope.setAttribute("xmlns:" + k, WSCIMNamespaceConstants.getNamespace(k));
        }
        // Extra prefixes come after the fixed ones, so a key equal to one in elts replaces that
        // declaration. Null keys are skipped.
        if (nsprefix_localname != null && !nsprefix_localname.isEmpty()) {

            for (String ele : nsprefix_localname.keySet()) {
                if (ele != null) {
                    envelope.setAttribute("xmlns:" + ele, nsprefix_localname.get(ele));
                }
            }
        }
        newDoc.appendChild(envelope);

        Element header = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("env"), "env:Header");

        Element to = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsa"), "wsa:To");
        to.setTextContent(toEndpoint);
        header.appendChild(to);

        Element action = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsa"), "wsa:Action");
        action.setTextContent(requestUrl);
        header.appendChild(action);

        Element reply = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsa"), "wsa:ReplyTo");
        Element address = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsa"), "wsa:Address");
        address.setTextContent(replyTo);
        reply.appendChild(address);
        header.appendChild(reply);

        Element msg = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsa"), "wsa:MessageID");
        msg.setTextContent(msgID);
        header.appendChild(msg);

        Element resource = newDoc.createElementNS(WSCIMNamespaceConstants.getNamespace("wsman"), "wsman:ResourceURI");
        resource.setTextContent(schemaURI);
        header.appendChild(resource);

        // With a null inCop no selector element is written. Create, associators, wildcard Pull and
        // Release rely on this.
        if (inCop != null) {
            header.appendChild(WSCIMGetXML.getSelectorFromObjectPath(newDoc, inCop, true, toEndpoint, schemaURI));
        }

        envelope.appendChild(header);

        // A null body yields an envelope with only a header.
        if (body != null) {
            envelope.appendChild(body);
        }
        return newDoc;

    }
}
