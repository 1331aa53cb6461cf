/*
 * Tests WSCIMGetCIM's readers against hand-written WS-Management responses, and checks that
 * documents built by WSManagementRequests read back as they were written. response wraps a body
 * fragment in an envelope whose header holds only wsa:Action. referenceParameters,
 * endpointReference and instance build the fragments that several tests reuse. SERVER is the path
 * that readers take server details from: results name the host "server" even though the documents
 * never do. parse, reparse, FOO_URI and the sample paths are shared with WSManagementRequestsTest.
 */
package com.teltavex.wbem.client.adapter.wsman;

import static com.teltavex.cim.ws.WSCIMNamespaceConstants.NSURI_CLASS;
import static com.teltavex.wbem.client.adapter.wsman.WSManagementRequestsTest.FOO_URI;
import static com.teltavex.wbem.client.adapter.wsman.WSManagementRequestsTest.parse;
import static com.teltavex.wbem.client.adapter.wsman.WSManagementRequestsTest.reparse;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavex.cim.ws.WSCIMMapping;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;

class WSCIMGetCIMTest {

    /**
     * Declares the prefixes that body fragments use without declaring them, with p bound to the
     * resource URI of CIM_Foo; fragments in any other namespace declare their own prefix, as wxf,
     * q and e do.
     */
    static final String ENVELOPE = "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'"
            + " xmlns:wsa='http://schemas.xmlsoap.org/ws/2004/08/addressing'"
            + " xmlns:wsman='http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd'"
            + " xmlns:wsen='http://schemas.xmlsoap.org/ws/2004/09/enumeration'"
            + " xmlns:cim='http://schemas.dmtf.org/wbem/wscim/1/common' xmlns:p='" + FOO_URI + "'>";
    /**
     * SERVER has no keys and the namespace root/cimv2; a result that carries no __cimnamespace
     * selector is expected to fall back to that namespace.
     */
    static final CIMObjectPath SERVER = new CIMObjectPath("http", "server", "5985", "root/cimv2", "CIM_Foo", null, FOO_URI);

    /**
     * The action string sets the response type, and a fault action makes each reader throw.
     */
    static Document response(String action, String body) throws Exception {
        return parse(ENVELOPE + "<s:Header><wsa:Action>" + action + "</wsa:Action></s:Header><s:Body>" + body
                + "</s:Body></s:Envelope>");
    }

    /** The reference parameters of an instance of CIM_Foo in root/interop with the key Name. */
    static String referenceParameters(String name) {
        // Every reference built here names root/interop, so results taken from it can be told
        // apart from SERVER's root/cimv2.
        return "<wsa:ReferenceParameters><wsman:ResourceURI>" + FOO_URI + "</wsman:ResourceURI><wsman:SelectorSet>"
                + "<wsman:Selector Name='Name'>" + name + "</wsman:Selector>"
                + "<wsman:Selector Name='__cimnamespace'>root/interop</wsman:Selector></wsman:SelectorSet></wsa:ReferenceParameters>";
    }

    static String endpointReference(String name) {
        return "<wsa:EndpointReference><wsa:Address>http://server:5985/wsman</wsa:Address>" + referenceParameters(name)
                + "</wsa:EndpointReference>";
    }

    static String instance(String name) {
        return "<p:CIM_Foo><p:Name>" + name + "</p:Name></p:CIM_Foo>";
    }

    static Object value(CIMInstance instance, String name) {
        return instance.getProperty(name).getValue();
    }

    /**
     * assertSame requires the reader to use the shared DATETIME_T constant; the returned value is
     * the CIM datetime string form.
     */
    static String dateTime(CIMInstance instance, String name) {
        assertSame(CIMDataType.DATETIME_T, instance.getProperty(name).getDataType());
        return value(instance, name).toString();
    }

    @Test
    void instanceOfAGetResponse() throws Exception {
        // One body covers most value kinds: a repeated element, a reference, the four XML Schema
        // time forms, a raw CIM datetime, and datetime markup whose text is not a valid time.
        CIMInstance foo = WSCIMGetCIM.getCIMInstance(response("http://schemas.xmlsoap.org/ws/2004/09/transfer/GetResponse",
                "<p:CIM_Foo><p:Name>f1</p:Name><p:Tag>a</p:Tag><p:Tag>b</p:Tag><p:Owner><wsa:Address>x</wsa:Address>"
                + referenceParameters("o1") + "</p:Owner>"
                + "<p:Stamp><cim:Datetime>2009-07-02T09:14:08.531-05:00</cim:Datetime></p:Stamp>"
                + "<p:Day><cim:Date>2009-07-02</cim:Date></p:Day><p:Clock><cim:Time>09:14:08.5Z</cim:Time></p:Clock>"
                + "<p:Span><cim:Interval>P1DT2H3M4.5S</cim:Interval></p:Span>"
                + "<p:Raw><cim:CIM_DateTimeString>20240102030405.000000+060</cim:CIM_DateTimeString></p:Raw>"
                + "<p:Odd><cim:Datetime>soon</cim:Datetime></p:Odd></p:CIM_Foo>"), SERVER);

        assertEquals("CIM_Foo", foo.getClassName());
        // The host comes from SERVER, not from the document.
        assertEquals("server", foo.getObjectPath().getHost());
        assertEquals(FOO_URI, foo.getObjectPath().getXmlSchemaName());
        assertEquals("f1", value(foo, "Name"));
        // Repeated Tag elements merge into a single String[] of type STRING_ARRAY_T.
        assertArrayEquals(new String[] {"a", "b"}, (String[]) value(foo, "Tag"));
        assertSame(CIMDataType.STRING_ARRAY_T, foo.getProperty("Tag").getDataType());
        CIMObjectPath owner = (CIMObjectPath) value(foo, "Owner");
        // The reference's class name is taken from the path in its reference parameters, and its
        // namespace from the __cimnamespace selector.
        assertEquals("CIM_Foo", foo.getProperty("Owner").getDataType().getRefClassName());
        assertEquals("root/interop", owner.getNamespace());
        assertEquals("o1", owner.getKeys()[0].getValue());
        // For 2009-07-02T09:14:08.531-05:00, the date and time become 20090702091408, the
        // milliseconds .531 fill six digits as 531000, and the -05:00 offset becomes -300 minutes.
        assertEquals("20090702091408.531000-300", dateTime(foo, "Stamp"));
        // A date alone leaves the hour-to-microsecond fields as asterisks, with offset +000.
        assertEquals("20090702******.******+000", dateTime(foo, "Day"));
        // A time alone stars the date; 08.5 becomes 08.500000, and Z becomes +000.
        assertEquals("********091408.500000+000", dateTime(foo, "Clock"));
        // P1DT2H3M4.5S becomes 00000001 days, 02 hours, 03 minutes and 04.500000 seconds, followed
        // by the interval marker :000.
        assertEquals("00000001020304.500000:000", dateTime(foo, "Span"));
        // Text that is already a CIM datetime is kept as it is.
        assertEquals("20240102030405.000000+060", dateTime(foo, "Raw"));
        // text that is no datetime stays a string
        assertEquals("soon", value(foo, "Odd"));
        // A value that fails datetime parsing falls back to a plain string with type STRING_T.
        assertSame(CIMDataType.STRING_T, foo.getProperty("Odd").getDataType());
    }

    @Test
    void instancesOfEnumerationsWithAndWithoutEndpointReferences() throws Exception {
        ArrayList<CIMInstance> items = new ArrayList<>();
        // The reader appends to the list it is given and returns the enumeration context. Each
        // wsman:Item pairs an instance with its EPR, and the second item adds whitespace between
        // them, which must not change the result.
        String context = WSCIMGetCIM.getCIMInstances(response("http://schemas.xmlsoap.org/ws/2004/09/enumeration/PullResponse",
                "<wsen:PullResponse><wsen:EnumerationContext>ctx-2</wsen:EnumerationContext><wsen:Items>"
                + "<wsman:Item>" + instance("a") + endpointReference("a") + "</wsman:Item>"
                + "<wsman:Item>\n  " + instance("b") + "\n  " + endpointReference("b") + "\n</wsman:Item>"
                + "</wsen:Items></wsen:PullResponse>"), SERVER, items);
        assertEquals("ctx-2", context);
        assertEquals(2, items.size());
        assertEquals("b", value(items.get(1), "Name"));
        // The instance's path comes from its paired EPR, giving the key b and the namespace
        // root/interop.
        assertEquals("b", items.get(1).getObjectPath().getKeys()[0].getValue());
        assertEquals("root/interop", items.get(1).getObjectPath().getNamespace());

        items.clear();
        // Here the instances sit directly in wsen:Items without EPRs, and an empty
        // EnumerationContext makes the reader return null.
        assertNull(WSCIMGetCIM.getCIMInstances(response("http://schemas.xmlsoap.org/ws/2004/09/enumeration/EnumerateResponse",
                "<wsen:EnumerateResponse><wsen:Items>" + instance("a") + instance("b")
                + "</wsen:Items><wsen:EnumerationContext/></wsen:EnumerateResponse>"), SERVER, items));
        assertEquals(2, items.size());
        assertEquals("a", value(items.get(0), "Name"));
        // Without an EPR, the namespace falls back to SERVER's root/cimv2.
        assertEquals("root/cimv2", items.get(0).getObjectPath().getNamespace());
    }

    @Test
    void objectPathsContextAndEndOfAnEnumeration() throws Exception {
        Document eprs = response("http://schemas.xmlsoap.org/ws/2004/09/enumeration/PullResponse",
                "<wsen:PullResponse><wsen:EnumerationContext>ctx-3</wsen:EnumerationContext><wsen:Items>"
                + endpointReference("a") + endpointReference("b") + "</wsen:Items><wsen:EndOfSequence/></wsen:PullResponse>");
        ArrayList<CIMObjectPath> paths = new ArrayList<>();
        // Each EPR in Items becomes one path, and the context is returned just as
        // getEnumerationContext returns it.
        assertEquals("ctx-3", WSCIMGetCIM.getCIMObjectPaths(eprs, SERVER, paths));
        assertEquals(2, paths.size());
        assertEquals("CIM_Foo", paths.get(1).getObjectName());
        assertEquals("b", paths.get(1).getKeys()[0].getValue());
        assertEquals("ctx-3", WSCIMGetCIM.getEnumerationContext(eprs));
        // The presence of wsen:EndOfSequence alone reports that the enumeration is finished.
        assertTrue(WSCIMGetCIM.isEndOfSequence(eprs));

        Document more = response("http://schemas.xmlsoap.org/ws/2004/09/enumeration/EnumerateResponse",
                "<wsen:EnumerateResponse><wsen:EnumerationContext></wsen:EnumerationContext></wsen:EnumerateResponse>");
        // An empty context element counts as no context, and a missing EndOfSequence reads as
        // false.
        assertNull(WSCIMGetCIM.getEnumerationContext(more));
        assertFalse(WSCIMGetCIM.isEndOfSequence(more));
    }

    @Test
    void objectPathOfACreateResponse() throws Exception {
        // The argument order differs from getCIMInstance: the server path comes first and the
        // document second. The reference parameters of the created resource supply the class,
        // namespace and key.
        CIMObjectPath created = WSCIMGetCIM.getCIMObjectPath(SERVER, response(
                "http://schemas.xmlsoap.org/ws/2004/09/transfer/CreateResponse",
                "<wxf:ResourceCreated xmlns:wxf='http://schemas.xmlsoap.org/ws/2004/09/transfer'><wsa:Address>x</wsa:Address>"
                + referenceParameters("new") + "</wxf:ResourceCreated>"));
        assertEquals("CIM_Foo", created.getObjectName());
        assertEquals("server", created.getHost());
        assertEquals("root/interop", created.getNamespace());
        assertEquals("Name", created.getKeys()[0].getName());
        assertEquals("new", created.getKeys()[0].getValue());

        // a reference key is one key, however its selector is laid out
        CIMObjectPath owned = WSCIMGetCIM.getCIMObjectPath(SERVER, response(
                "http://schemas.xmlsoap.org/ws/2004/09/transfer/CreateResponse",
                "<wxf:ResourceCreated xmlns:wxf='http://schemas.xmlsoap.org/ws/2004/09/transfer'><wsa:Address>x</wsa:Address>"
                + "<wsa:ReferenceParameters><wsman:ResourceURI>" + FOO_URI + "</wsman:ResourceURI><wsman:SelectorSet>"
                + "<wsman:Selector Name='Owner'>\n  " + endpointReference("o1") + "\n</wsman:Selector>"
                + "</wsman:SelectorSet></wsa:ReferenceParameters></wxf:ResourceCreated>"));
        // A selector holding whitespace and an EPR is counted as one key whose value is a nested
        // path.
        assertEquals(1, owned.getKeys().length);
        assertEquals("o1", ((CIMObjectPath) owned.getKeys()[0].getValue()).getKeys()[0].getValue());
    }

    @Test
    void methodResponseGivesTheReturnValueAndTheOutArguments() throws Exception {
        // The caller allocates the output array; four slots fit Text, List, Target and Setting,
        // because ReturnValue is returned separately rather than stored in the array.
        CIMArgument<?>[] out = new CIMArgument<?>[4];
        // The method name picks the Go_OUTPUT element out of the body.
        Object returned = WSCIMGetCIM.getMethodResponse(response(FOO_URI + "/GoResponse",
                "<p:Go_OUTPUT><p:Text>hello</p:Text><p:List>x</p:List><p:List>y</p:List><p:List>z</p:List>"
                + "<p:Target><wsa:Address>x</wsa:Address>" + referenceParameters("t1") + "</p:Target>"
                + "<p:Setting><q:Value xmlns:q='" + NSURI_CLASS + "CIM_Setting'>v1</q:Value></p:Setting>"
                + "<p:ReturnValue>0</p:ReturnValue></p:Go_OUTPUT>"), "Go", out);

        // The return value comes back as the element's text, not as a number.
        assertEquals("0", returned);
        assertEquals("hello", out[0].getValue());
        assertEquals("List", out[1].getName());
        // The three List elements merge into one argument whose value is an array.
        assertArrayEquals(new String[] {"x", "y", "z"}, (String[]) out[1].getValue());
        assertEquals("t1", ((CIMObjectPath) out[2].getValue()).getKeys()[0].getValue());
        assertEquals("CIM_Foo", out[2].getDataType().getRefClassName());
        // A child in another class namespace makes the argument an embedded instance of type
        // OBJECT_T, whose class CIM_Setting is taken from that namespace.
        assertSame(CIMDataType.OBJECT_T, out[3].getDataType());
        CIMInstance setting = (CIMInstance) out[3].getValue();
        assertEquals("CIM_Setting", setting.getClassName());
        assertEquals("v1", value(setting, "Value"));
    }

    @Test
    void identifyResponse() throws Exception {
        // An Identify response has no header; each child of IdentifyResponse becomes a property of
        // a WSMAN_Identify instance.
        CIMInstance identity = WSCIMGetCIM.getIdentifyInstance(parse(
                "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'><s:Body><i:IdentifyResponse"
                + " xmlns:i='http://schemas.dmtf.org/wbem/wsman/identity/1/wsmanidentity.xsd'><i:ProductVendor>Acme</i:ProductVendor>"
                + "<i:ProductVersion>1.0</i:ProductVersion></i:IdentifyResponse></s:Body></s:Envelope>"), SERVER);
        assertEquals("WSMAN_Identify", identity.getClassName());
        assertEquals("Acme", value(identity, "ProductVendor"));
        assertEquals("1.0", value(identity, "ProductVersion"));
    }

    @Test
    void aFaultBecomesAnExceptionInEveryReader() throws Exception {
        // The fault carries a code, a subcode, a reason and a CIM_Error detail, and the checks
        // below draw on each part.
        Document fault = response("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault",
                "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>wsman:InvalidSelectors</s:Value></s:Subcode>"
                + "</s:Code><s:Reason><s:Text xml:lang='en'>No such key</s:Text></s:Reason><s:Detail>"
                + "<e:CIM_Error xmlns:e='" + NSURI_CLASS + "CIM_Error'><e:CIMStatusCode>6</e:CIMStatusCode></e:CIM_Error>"
                + "</s:Detail></s:Fault>");
        WBEMException exception = WSCIMGetCIM.getException(fault);
        // The ID is CIM_ERR_FAILED even though CIM_Error reports status 6. The message is the
        // code, the subcode in brackets, then the reason.
        assertEquals(WBEMException.CIM_ERR_FAILED, exception.getID());
        assertEquals("s:Sender[wsman:InvalidSelectors] No such key", exception.getMessage());
        // The CIM_Error element in the detail is expected as an attached CIMInstance, with its
        // property values as text.
        assertEquals("CIM_Error", exception.getCIMErrors()[0].getClassName());
        assertEquals("6", value(exception.getCIMErrors()[0], "CIMStatusCode"));

        // Every reader is listed, including getEnumerationContext and isEndOfSequence, so that
        // none of them can ignore a fault.
        List<Executable> readers = List.of(
            () -> WSCIMGetCIM.getCIMInstance(fault, SERVER),
            () -> WSCIMGetCIM.getCIMInstances(fault, SERVER, new ArrayList<>()),
            () -> WSCIMGetCIM.getCIMObjectPaths(fault, SERVER, new ArrayList<>()),
            () -> WSCIMGetCIM.getEnumerationContext(fault),
            () -> WSCIMGetCIM.isEndOfSequence(fault),
            () -> WSCIMGetCIM.getMethodResponse(fault, "Go", new CIMArgument<?>[0]),
            () -> WSCIMGetCIM.getIdentifyInstance(fault, SERVER));
        for (Executable reader : readers) {
            // Only the end of the message is checked, so a reader may add text before the reason.
            assertTrue(assertThrows(WBEMException.class, reader).getMessage().endsWith("No such key"));
        }
    }

    @Test
    void requestsReadBackAsTheyWereWritten() throws Exception {
        WSManagementRequests requests = new WSManagementRequests();
        CIMDateTime stamp = new CIMDateTimeAbsolute("20240102030405.000000+060");
        CIMInstance foo = new CIMInstance(WSManagementRequestsTest.fooPath(), new CIMProperty<?>[] {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, "f1"),
            new CIMProperty<String[]>("Tag", CIMDataType.STRING_ARRAY_T, new String[] {"a", "b"}),
            new CIMProperty<CIMObjectPath>("Owner", new CIMDataType("CIM_Bar"), WSManagementRequestsTest.barPath()),
            new CIMProperty<CIMDateTime>("Stamp", CIMDataType.DATETIME_T, stamp)});

        // The Create request's instance is read as if it were a Get response; the server path is
        // null, so the namespace must come from the document itself.
        CIMInstance created = WSCIMGetCIM.getCIMInstance(reparse(requests.getCreateInstanceDocument(foo)), null);
        assertEquals("CIM_Foo", created.getClassName());
        assertEquals("root/interop", created.getObjectPath().getNamespace());
        assertEquals("f1", value(created, "Name"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) value(created, "Tag"));
        CIMObjectPath owner = (CIMObjectPath) value(created, "Owner");
        assertEquals("CIM_Bar", owner.getObjectName());
        assertEquals("root/cimv2", owner.getNamespace());
        assertEquals("b1", owner.getKeys()[0].getValue());
        // WSCIMGetXML writes a CIMDateTime as a CIM_DateTimeString element, so the value round
        // trips unchanged.
        assertEquals(stamp.toString(), dateTime(created, "Stamp"));

        Document get = reparse(requests.getGetInstanceDocument(foo.getObjectPath(), false, false, null));
        // With a null server path, the class, namespace and keys come from the ResourceURI and
        // SelectorSet in the request header.
        CIMObjectPath path = WSCIMGetCIM.getCIMObjectPath(null, get);
        assertEquals("CIM_Foo", path.getObjectName());
        assertEquals("root/interop", path.getNamespace());
        assertEquals("f1", path.getKeys()[0].getValue());
        // The second key is a reference, which WSCIMGetXML writes as an EPR inside its selector
        // and which is read back here as a path.
        CIMObjectPath bar = (CIMObjectPath) path.getKeys()[1].getValue();
        assertEquals("Bar", path.getKeys()[1].getName());
        assertEquals("CIM_Bar", bar.getObjectName());
        assertEquals("b1", bar.getKeys()[0].getValue());
        // The mapping's own path reader is expected to give the same class, namespace and key from
        // the same Get request.
        CIMObjectPath mapped = new WSCIMMapping().getCIMObjectPath(get);
        assertEquals("CIM_Foo", mapped.getObjectName());
        assertEquals("root/interop", mapped.getNamespace());
        assertEquals("f1", mapped.getKeys()[0].getValue());
    }
}
