/*
 * Builds WS-Management SOAP requests with WSManagementRequests and checks what a server would
 * parse from them: the addressing header, the selector sets that name an instance by its keys, and
 * the body of each operation from create through identify. Each document is first written to text
 * and parsed again, and then read through namespace-aware DOM helpers. Most requests use the
 * fooPath fixture, whose Bar key is a reference to barPath, so selector sets nest a second
 * endpoint reference.
 */
package com.teltavex.wbem.client.adapter.wsman;

import static com.teltavex.cim.ws.WSCIMNamespaceConstants.NSURI_CLASS;
import static com.teltavex.cim.ws.WSCIMNamespaceConstants.NSURI_ENV;
import static com.teltavex.cim.ws.WSCIMNamespaceConstants.NSURI_WSA;
import static com.teltavex.cim.ws.WSCIMNamespaceConstants.NSURI_WSEN;
import static com.teltavex.cim.ws.WSCIMNamespaceConstants.NSURI_WSMAN;
import static com.teltavex.cim.ws.WSCIMNamespaceConstants.NSURI_WSMANID;
import static com.teltavex.cim.ws.WSCIMNamespaceConstants.NSURI_WSMB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavex.wbem.client.adapter.wsman.WSManagementRequests.EnumerationMode;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WSManagementRequestsTest {

    /**
     * Resource URI of CIM_Foo: the class namespace URI followed by the class name. fooPath carries
     * it explicitly, so every request about Foo is expected under this URI.
     */
    static final String FOO_URI = NSURI_CLASS + "CIM_Foo";
    /**
     * Anonymous addressing role expected in ReplyTo and in the Address of endpoint references
     * built from a path.
     */
    static final String ANON = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
    static final String ENUMERATE = "http://schemas.xmlsoap.org/ws/2004/09/enumeration/Enumerate";
    /**
     * Resource URI expected when a request is not tied to one class, as for associators and for a
     * pull given a class name.
     */
    static final String ALL_CLASSES = "http://schemas.dmtf.org/wbem/wscim/1/*";

    final WSManagementRequests requests = new WSManagementRequests();

    /**
     * Has a single key, Id=b1, in root/cimv2, and passes null as its resource URI, so tests can
     * see the URI the requests derive from the class name.
     */
    static CIMObjectPath barPath() {
        return new CIMObjectPath("http", "server", "5985", "root/cimv2", "CIM_Bar",
                new CIMProperty<?>[] {new CIMProperty<String>("Id", CIMDataType.STRING_T, "b1")}, null);
    }

    /**
     * Its keys are Name, then Bar, a reference to barPath. Selector order assertions depend on
     * this order.
     */
    static CIMObjectPath fooPath() {
        return new CIMObjectPath("http", "server", "5985", "root/interop", "CIM_Foo", new CIMProperty<?>[] {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, "f1"),
            new CIMProperty<CIMObjectPath>("Bar", new CIMDataType("CIM_Bar"), barPath())}, FOO_URI);
    }

    /**
     * Only Name is flagged as a key through the fourth constructor argument. Size is the uint32 7,
     * which the body must render as the text "7".
     */
    static CIMInstance fooInstance() {
        return new CIMInstance(fooPath(), new CIMProperty<?>[] {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, "f1", true, false, null),
            new CIMProperty<UnsignedInteger32>("Size", CIMDataType.UINT32_T, new UnsignedInteger32(7))});
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Needed because every lookup uses getElementsByTagNameNS and getLocalName. A parser that
        // is not namespace aware would leave them with nothing to match.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The document serialized and parsed again, as a server would read it. */
    static Document reparse(Document doc) throws Exception {
        StringWriter xml = new StringWriter();
        // An identity transformer writes the DOM out as text. Checking the copy parsed from that
        // text means assertions see only the names and namespaces the serialized XML really
        // carries.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        return parse(xml.toString());
    }

    static Element first(Node parent, String ns, String localName) {
        // Searches all descendants in document order, not only children, so an outer element is
        // found before anything nested in it. Document and Element each declare the method, hence
        // the two casts. The result is null when nothing matches, because item(0) of an empty list
        // is null.
        NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS(ns, localName)
                : ((Element) parent).getElementsByTagNameNS(ns, localName);
        return (Element) list.item(0);
    }

    static String text(Node parent, String ns, String localName) {
        Element element = first(parent, ns, localName);
        // Returns null for a missing element rather than throwing. In request, a missing MessageID
        // would then fail with a NullPointerException at startsWith.
        return element == null ? null : element.getTextContent();
    }

    /** The local names of the children of element. */
    static List<String> children(Element element) {
        List<String> names = new ArrayList<>();
        // Walks every child node, text nodes included. A text node has a null local name, so an
        // exact list comparison also proves no whitespace or text sits between the elements.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            names.add(n.getLocalName());
        }
        return names;
    }

    /** Name to text of each selector of the first SelectorSet below parent. */
    static Map<String, String> selectors(Node parent) {
        Map<String, String> selectors = new LinkedHashMap<>();
        Element set = first(parent, NSURI_WSMAN, "SelectorSet");
        // Every child is cast to Element, so a text node here throws ClassCastException, and a
        // missing SelectorSet throws NullPointerException. LinkedHashMap keeps document order for
        // the key order checks. A reference selector's value is the concatenated text of its
        // nested endpoint reference.
        for (Node n = set.getFirstChild(); n != null; n = n.getNextSibling()) {
            selectors.put(((Element) n).getAttribute("Name"), n.getTextContent());
        }
        return selectors;
    }

    /** Checks the header of a request and gives the request as a server reads it. */
    static Document request(Document doc, String action, String resourceURI) throws Exception {
        Document request = reparse(doc);
        Element header = first(request, NSURI_ENV, "Header");
        assertEquals("http://server:5985/wsman", text(header, NSURI_WSA, "To"));
        assertEquals(action, text(header, NSURI_WSA, "Action"));
        assertEquals(ANON, text(first(header, NSURI_WSA, "ReplyTo"), NSURI_WSA, "Address"));
        // Only the uuid: prefix is fixed here, since the rest of the identifier is not known to
        // the test.
        assertTrue(text(header, NSURI_WSA, "MessageID").startsWith("uuid:"));
        assertEquals(resourceURI, text(header, NSURI_WSMAN, "ResourceURI"));
        return request;
    }

    static Element body(Document request) {
        return first(request, NSURI_ENV, "Body");
    }

    @Test
    void createAndPutCarryTheInstance() throws Exception {
        Document create = request(requests.getCreateInstanceDocument(fooInstance()),
                "http://schemas.xmlsoap.org/ws/2004/09/transfer/Create", FOO_URI);
        // Create addresses no existing instance: its selector set holds only the namespace from
        // the path, not the keys.
        assertEquals(Map.of("__cimnamespace", "root/interop"), selectors(create));
        Element instance = first(body(create), FOO_URI, "CIM_Foo");
        // The body element is named after the class in the resource URI namespace, with one child
        // per instance property in instance order.
        assertEquals(List.of("Name", "Size"), children(instance));
        assertEquals("7", text(instance, FOO_URI, "Size"));

        String put = "http://schemas.xmlsoap.org/ws/2004/09/transfer/Put";
        Document putAll = request(requests.getSetInstanceDocument(fooInstance(), null), put, FOO_URI);
        // Put names the instance by its path keys, Name and then Bar, with the namespace selector
        // last.
        assertEquals(List.of("Name", "Bar", "__cimnamespace"), List.copyOf(selectors(putAll).keySet()));
        assertEquals(List.of("Name", "Size"), children(first(body(putAll), FOO_URI, "CIM_Foo")));
        // The property list entry "size" selects the Size property, so the match ignores case.
        // With a null list, every property is written, as putAll shows.
        Document putSize = request(requests.getSetInstanceDocument(fooInstance(), new String[] {"size"}), put, FOO_URI);
        assertEquals(List.of("Size"), children(first(body(putSize), FOO_URI, "CIM_Foo")));
    }

    @Test
    void getAndDeleteSelectTheInstanceByItsKeys() throws Exception {
        Document get = request(requests.getGetInstanceDocument(fooPath(), false, false, null),
                "http://schemas.xmlsoap.org/ws/2004/09/transfer/Get", FOO_URI);
        Map<String, String> selectors = selectors(get);
        assertEquals(List.of("Name", "Bar", "__cimnamespace"), List.copyOf(selectors.keySet()));
        assertEquals("f1", selectors.get("Name"));
        assertEquals("root/interop", selectors.get("__cimnamespace"));
        // The Bar selector holds an endpoint reference. Its ResourceURI comes from the class name,
        // since barPath has none, and its own selector set carries Id and root/cimv2.
        Element bar = first(first(get, NSURI_WSMAN, "SelectorSet"), NSURI_WSA, "EndpointReference");
        assertEquals("http://server:5985/wsman", text(bar, NSURI_WSA, "Address"));
        assertEquals(NSURI_CLASS + "CIM_Bar", text(bar, NSURI_WSMAN, "ResourceURI"));
        assertEquals(Map.of("Id", "b1", "__cimnamespace", "root/cimv2"), selectors(bar));
        // Get sends an empty body, because the selectors alone identify the instance.
        assertEquals(List.of(), children(body(get)));

        Document delete = request(requests.getDeleteInstanceDocument(fooPath()),
                "http://schemas.xmlsoap.org/ws/2004/09/transfer/Delete", FOO_URI);
        assertEquals("f1", selectors(delete).get("Name"));
    }

    @Test
    void enumerateNamesItsModeFilterAndMaximum() throws Exception {
        Element plain = first(request(requests.getEnumerateDocument(fooPath(), true, false, null, null, null, null,
                EnumerationMode.EnumerateObject), ENUMERATE, FOO_URI), NSURI_WSEN, "Enumerate");
        // With no query, no maximum and EnumerateObject, the Enumerate element has no children, so
        // that mode is never written.
        assertEquals(List.of(), children(plain));

        Element eprs = first(request(requests.getEnumerateDocument(fooPath(), true, false, null, null, "SELECT * FROM CIM_Foo",
                new UnsignedInteger32(10), EnumerationMode.EnumerateEPR), ENUMERATE, FOO_URI), NSURI_WSEN, "Enumerate");
        // With a query and a maximum, these children appear in this order, and the query goes in a
        // Filter carrying the CQL dialect.
        assertEquals(List.of("EnumerationMode", "Filter", "OptimizeEnumeration", "MaxElements"), children(eprs));
        assertEquals("EnumerateEPR", text(eprs, NSURI_WSMAN, "EnumerationMode"));
        assertEquals("SELECT * FROM CIM_Foo", text(eprs, NSURI_WSMAN, "Filter"));
        assertEquals("http://schemas.dmtf.org/wbem/cql/1/dsp0202.pdf", first(eprs, NSURI_WSMAN, "Filter").getAttribute("Dialect"));
        assertEquals("10", text(eprs, NSURI_WSEN, "MaxElements"));

        Document both = request(requests.getEnumerateDocument(fooPath(), true, false, null, null, null, null,
                EnumerationMode.EnumerateObjectAndEPR), ENUMERATE, FOO_URI);
        assertEquals("EnumerateObjectAndEPR", text(both, NSURI_WSMAN, "EnumerationMode"));
    }

    @Test
    void pullAndReleaseCarryTheEnumerationContext() throws Exception {
        String pullAction = "http://schemas.xmlsoap.org/ws/2004/09/enumeration/Pull";
        // Pull by path keeps the instance selectors and writes the maximum, 5, into the body with
        // the context.
        Document pull = request(requests.getPullResponseDocument(fooPath(), "ctx-1", new UnsignedInteger32(5)), pullAction, FOO_URI);
        assertEquals("ctx-1", text(body(pull), NSURI_WSEN, "EnumerationContext"));
        assertEquals("5", text(body(pull), NSURI_WSEN, "MaxElements"));
        assertEquals("f1", selectors(pull).get("Name"));

        // The overload taking a class name sends the request to the all-classes URI with no
        // selector set. Its null maximum leaves out MaxElements.
        Document pullAny = request(requests.getPullResponseDocument(fooPath(), "ctx-1", null, "CIM_Foo"), pullAction, ALL_CLASSES);
        assertNull(first(pullAny, NSURI_WSMAN, "SelectorSet"));
        assertNull(first(pullAny, NSURI_WSEN, "MaxElements"));

        // a path without a schema name is released under its class in the CIM schema
        Document release = request(requests.getReleaseDocument(barPath(), "ctx-2"),
                "http://schemas.xmlsoap.org/ws/2004/09/enumeration/Release", NSURI_CLASS + "CIM_Bar");
        // The context sits inside the Release element of the body.
        assertEquals("ctx-2", text(first(body(release), NSURI_WSEN, "Release"), NSURI_WSEN, "EnumerationContext"));
    }

    @Test
    void invokeCarriesTheInArguments() throws Exception {
        // An instance whose path has only a class name, to be passed as an embedded object
        // argument.
        CIMInstance setting = new CIMInstance(new CIMObjectPath("CIM_Setting"), new CIMProperty<?>[] {
            new CIMProperty<String>("Key", CIMDataType.STRING_T, "k1"),
            new CIMProperty<String>("Value", CIMDataType.STRING_T, "v1")});
        // The Action of an invoke is the resource URI, a slash and the method name.
        Document invoke = request(requests.getInvokeMethodDocument(fooPath(), "Go", new CIMArgument<?>[] {
            new CIMArgument<String>("Text", CIMDataType.STRING_T, "hello"),
            new CIMArgument<String[]>("List", CIMDataType.STRING_ARRAY_T, new String[] {"a", "b"}),
            new CIMArgument<CIMObjectPath>("Target", new CIMDataType("CIM_Bar"), barPath()),
            new CIMArgument<CIMInstance>("Setting", CIMDataType.OBJECT_T, setting)}, null), FOO_URI + "/Go", FOO_URI);

        Element input = first(body(invoke), FOO_URI, "Go_INPUT");
        // An array argument gives one element per value, so List appears twice. Elements follow
        // the argument order.
        assertEquals(List.of("Text", "List", "List", "Target", "Setting"), children(input));
        assertEquals("hello", text(input, FOO_URI, "Text"));
        assertEquals("b", input.getElementsByTagNameNS(FOO_URI, "List").item(1).getTextContent());
        Element target = first(input, FOO_URI, "Target");
        assertEquals(ANON, text(target, NSURI_WSA, "Address"));
        // A reference argument becomes an endpoint reference with the anonymous address. Reading
        // its ReferenceParameters back gives the original class, namespace and key.
        CIMObjectPath bar = WSCIMGetCIM.getCIMObjectPath(null, first(target, NSURI_WSA, "ReferenceParameters"));
        assertEquals("CIM_Bar", bar.getObjectName());
        assertEquals("root/cimv2", bar.getNamespace());
        assertEquals("b1", bar.getKeys()[0].getValue());
        // The object-typed argument is written as an embedded instance that reads back with its
        // class and property values.
        CIMInstance embedded = WSCIMGetCIM.getEmbeddedInstance(first(input, FOO_URI, "Setting"));
        assertEquals("CIM_Setting", embedded.getClassName());
        assertEquals("v1", embedded.getProperty("Value").getValue());
    }

    @Test
    void associatorsAndReferencesFilterOnTheObject() throws Exception {
        // A last argument of true asks for associated instances. It writes AssociatedInstances
        // under the associationFilter dialect, with result class, result role and the included
        // property "Id".
        Document associators = request(requests.getAssociatorsDocument(fooPath(), "CIM_Assoc", "CIM_Bar", "Owner", "Part",
                new String[] {"Id"}, null, null, new UnsignedInteger32(3), EnumerationMode.EnumerateObject, true),
                ENUMERATE, ALL_CLASSES);
        Element filter = first(associators, NSURI_WSMAN, "Filter");
        assertEquals("http://schemas.dmtf.org/wbem/wsman/1/cimbinding/associationFilter", filter.getAttribute("Dialect"));
        Element associated = first(filter, NSURI_WSMB, "AssociatedInstances");
        assertEquals(List.of("Object", "AssociationClassName", "Role", "ResultClassName", "ResultRole", "IncludeResultProperty"),
                children(associated));
        Element object = first(associated, NSURI_WSMB, "Object");
        assertEquals(ANON, text(object, NSURI_WSA, "Address"));
        assertEquals(FOO_URI, text(object, NSURI_WSMAN, "ResourceURI"));
        assertEquals("f1", selectors(object).get("Name"));
        assertEquals("3", text(associators, NSURI_WSEN, "MaxElements"));

        Document references = request(requests.getAssociatorsDocument(fooPath(), "CIM_Assoc", null, "Owner", null, null,
                null, null, null, EnumerationMode.EnumerateEPR, false), ENUMERATE, ALL_CLASSES);
        // A last argument of false asks for association instances. Null arguments add no element,
        // so only Object, AssociationClassName and Role ("Owner") remain.
        assertEquals(List.of("Object", "AssociationClassName", "Role"),
                children(first(references, NSURI_WSMB, "AssociationInstances")));
        assertEquals("EnumerateEPR", text(references, NSURI_WSMAN, "EnumerationMode"));
    }

    @Test
    void identifyAndTheHttpHeaders() throws Exception {
        // Parsed without request, since Identify carries no addressing header values to check. The
        // Header still comes before a Body holding only Identify.
        Document identify = reparse(requests.getIdentifyDocument());
        assertEquals(List.of("Header", "Body"), children(identify.getDocumentElement()));
        assertEquals(List.of("Identify"), children(body(identify)));
        assertEquals(NSURI_WSMANID, body(identify).getFirstChild().getNamespaceURI());

        // The HTTP headers for an XML request are exactly one entry, the SOAP content type with
        // UTF-8.
        assertEquals(Map.of("Content-Type", "application/soap+xml;charset=utf-8"), requests.getXmlRequestHeaders(identify));
    }
}
