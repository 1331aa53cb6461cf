package com.teltavex.wbem.client.adapter.wsman;

import java.util.UUID;

import javax.cim.CIMObjectPath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Base of the WS-Management request builders: new documents, message ids and endpoint addresses.
 */
public class WSManagementTagConstants {

    /**
     * A new, empty, namespace-aware document.
     */
    protected Document getNewDocument() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().newDocument();
    }

    /**
     * A fresh WS-Addressing message id.
     */
    protected String getUUID() {
        return "uuid:" + UUID.randomUUID();
    }

    /**
     * The wsa:To address of the WS-Management service of the server that the path names.
     */
    protected String getEndpointString(CIMObjectPath cop) {
        return cop.getScheme() + "://" + cop.getHost() + ":" + cop.getPort() + "/wsman";
    }
}
