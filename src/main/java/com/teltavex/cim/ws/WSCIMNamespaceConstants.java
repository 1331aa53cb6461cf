/*
 * Holds the fixed prefix and URI pairs used by the WS-CIM mapping and resolves a prefix to its URI
 * through a static table that is built lazily. getNamespace builds the table on first use, so
 * callers never need an instance; constructing one simply rebuilds the table from the same
 * constants. Unknown prefixes return null.
 */
package com.teltavex.cim.ws;

import java.util.Hashtable;

/**
 * static name space mapping
 */
public final class WSCIMNamespaceConstants {
    /**
     * Class
     */
    public static final String NSPREFIX_CLASS = "class";
    /**
     * Class
     */
    public static final String NSURI_CLASS = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/";
    /**
     * cim
     */
    public static final String NSPREFIX_CIM = "cim";
    /**
     * cim
     */
    public static final String NSURI_CIM = "http://schemas.dmtf.org/wbem/wscim/1/common";
    /**
     * cimQ
     */
    public static final String NSPREFIX_CIMQ = "cimQ";
    /**
     * cimQ
     */
    public static final String NSURI_CIMQ = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/qualifiers";
    /**
     * wsa
     */
    public static final String NSPREFIX_WSA = "wsa";
    /**
     * wsa
     */
    public static final String NSURI_WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    /**
     * wsdl
     */
    public static final String NSPREFIX_WSDL = "wsdl";
    /**
     * wsdl
     */
    public static final String NSURI_WSDL = "http://schemas.xmlsoap.org/wsdl/";
    /**
     * xs
     */
    public static final String NSPREFIX_XS = "xs";
    /**
     * xs
     */
    public static final String NSURI_XS = "http://www.w3.org/2001/XMLSchema";
    /**
     * xsi
     */
    public static final String NSPREFIX_XSI = "xsi";
    /**
     * xsi
     */
    public static final String NSURI_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * env
     */
    public static final String NSPREFIX_ENV = "env";
    /**
     * env
     */
    public static final String NSURI_ENV = "http://www.w3.org/2003/05/soap-envelope";
    /**
     * wse
     */
    public static final String NSPREFIX_WSE = "wse";
    /**
     * wse
     */
    public static final String NSURI_WSE = "http://schemas.xmlsoap.org/ws/2004/08/eventing";
    /**
     * wsen
     */
    public static final String NSPREFIX_WSEN = "wsen";
    /**
     * wsen
     */
    public static final String NSURI_WSEN = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";
    /**
     * wsman
     */
    public static final String NSPREFIX_WSMAN = "wsman";
    /**
     * wsman
     */
    public static final String NSURI_WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
    /**
     * wsmid
     */
    public static final String NSPREFIX_WSMANID = "wsmid";
    /**
     * wsmid
     */
    public static final String NSURI_WSMANID = "http://schemas.dmtf.org/wbem/wsman/identity/1/wsmanidentity.xsd";
    /**
     * wxf
     */
    public static final String NSPREFIX_WXF = "wxf";
    /**
     * wxf
     */
    public static final String NSURI_WXF = "http://schemas.xmlsoap.org/ws/2004/09/transfer";
    /**
     * wsp
     */
    public static final String NSPREFIX_WSP = "wsp";
    /**
     * wsp
     */
    public static final String NSURI_WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    /**
     * wsmb
     */
    public static final String NSPREFIX_WSMB = "wsmb";
    /**
     * wsmb
     */
    public static final String NSURI_WSMB = "http://schemas.dmtf.org/wbem/wsman/1/cimbinding.xsd";
    /**
     * namespace mapping storage
     */
    private static Hashtable<String, String> mTable;

    /**
     * Instances carry no state of their own; construction only re-runs initialize, which swaps in
     * a new shared table with the same entries.
     */
    public WSCIMNamespaceConstants() {
        initialize();
    }

    private static void initialize() {
        // The initial capacity of 15 equals the fifteen prefixes put below. Each call assigns a
        // new table instead of clearing the old one.
        mTable = new Hashtable<String, String>(15);
        // The class URI ends in a slash so that callers can append a class name to it, as
        // WSCIMMapping and WSCIMXMLMapping do to form a namespace for each class.
        mTable.put(NSPREFIX_CLASS, NSURI_CLASS);
        mTable.put(NSPREFIX_CIM, NSURI_CIM);
        // cimQ is the namespace that WSCIMXMLMapping gives to its root, member and qualifier
        // elements.
        mTable.put(NSPREFIX_CIMQ, NSURI_CIMQ);

        // The addressing, transfer, enumeration, eventing and management entries below are
        // resolvable here, but the mappers of this package look up only the class, cim, cimQ,
        // xs and xsi prefixes.
        mTable.put(NSPREFIX_WSA, NSURI_WSA);
        mTable.put(NSPREFIX_WSDL, NSURI_WSDL);

        mTable.put(NSPREFIX_XS, NSURI_XS);
        mTable.put(NSPREFIX_XSI, NSURI_XSI);

        mTable.put(NSPREFIX_ENV, NSURI_ENV);

        mTable.put(NSPREFIX_WSE, NSURI_WSE);
        mTable.put(NSPREFIX_WSEN, NSURI_WSEN);
        mTable.put(NSPREFIX_WSMAN, NSURI_WSMAN);
        mTable.put(NSPREFIX_WSMANID, NSURI_WSMANID);
        mTable.put(NSPREFIX_WXF, NSURI_WXF);
        mTable.put(NSPREFIX_WSP, NSURI_WSP);
        mTable.put(NSPREFIX_WSMB, NSURI_WSMB);
    }

    /**
     * Returns the URI registered for prefix, or null for an unregistered one. Lookup is
     * case-sensitive, so CIMQ does not match cimQ, and Hashtable.get throws NullPointerException
     * for a null prefix.
     */
    public static String getNamespace(String prefix) {
        // The table is built on first lookup, and every build yields the same fifteen entries, so
        // the result does not depend on which build a caller sees.
        if (mTable == null) {
            initialize();
        }
        return mTable.get(prefix);
    }

}
