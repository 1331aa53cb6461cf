/*
 * Tests that WSCIMMapping, driven through the CIMMapping interface, writes XSD schemas and XML
 * documents for classes and instances, reads instances and object paths out of WS-Management
 * envelopes, and removes generated files on close. fooClass builds one class whose qualifiers
 * cover each restriction case. produceXsd runs a mapping into the JUnit temporary folder and
 * parses the resulting schema. named and values pick elements and attributes out of the XML Schema
 * namespace, so that assertions can compare lists in document order. The close test runs in a
 * child JVM because removal is expected only when that JVM exits.
 */
package com.teltavex.cim.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavex.cim.CIMMapping;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class WSCIMMappingTest {

    /**
     * The only namespace that named and values search, so any schema element outside it is
     * invisible to those assertions.
     */
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    /**
     * The namespace in which the XML class document is expected to place property, parameter and
     * qualifier elements.
     */
    private static final String CIMQ = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/qualifiers";

    /**
     * JUnit supplies a fresh folder for each test and deletes it afterwards; every schema, and the
     * class XML, is written here.
     */
    @TempDir
    Path dir;

    /**
     * Typed as Object so that one helper can build qualifiers of any CIM type.
     */
    static CIMQualifier<?> qualifier(String name, CIMDataType type, Object value) {
        return new CIMQualifier<Object>(name, type, value);
    }

    static CIMQualifier<?> flag(String name) {
        return qualifier(name, CIMDataType.BOOLEAN_T, true);
    }

    /**
     * Entries can be single values, closed ranges such as "2..5", open ranges such as "..4" or
     * "0x10..", or ".." for every value that no other entry lists.
     */
    static CIMQualifier<?> valueMap(String... values) {
        return qualifier("ValueMap", CIMDataType.STRING_ARRAY_T, values);
    }

    /**
     * The default value is always null; key marks the property as a key, which the schema is
     * expected to make mandatory.
     */
    static CIMClassProperty<?> property(String name, CIMDataType type, boolean key, CIMQualifier<?>... qualifiers) {
        return new CIMClassProperty<Object>(name, type, null, qualifiers, key);
    }

    /**
     * Each property exercises one mapping rule: string length facets on Name, numeric bounds on
     * Size, an unbounded octet array (size 0) on Data, an embedded object on Obj, a size-4 array
     * on Items, mixed ValueMaps on Code and Level, and Required on Color. The name parameter lets
     * the same shape carry the CIM_, ACME_ or PRS_ prefix.
     */
    static CIMClass fooClass(String name) {
        CIMClassProperty<?>[] properties = {
            property("Name", CIMDataType.STRING_T, true, qualifier("MaxLen", CIMDataType.UINT32_T, new UnsignedInteger32(16)),
                    qualifier("MinLen", CIMDataType.UINT32_T, new UnsignedInteger32(1))),
            property("Size", CIMDataType.SINT64_T, false, qualifier("MinValue", CIMDataType.SINT64_T, -5L),
                    qualifier("MaxValue", CIMDataType.SINT64_T, 5L)),
            property("Data", new CIMDataType(CIMDataType.UINT8, 0), false, flag("OctetString"),
                    qualifier("MaxLen", CIMDataType.UINT32_T, new UnsignedInteger32(8))),
            property("Obj", CIMDataType.STRING_T, false, flag("EmbeddedObject")),
            property("Items", new CIMDataType(CIMDataType.STRING, 4), false),
            property("Code", CIMDataType.UINT16_T, false, valueMap("0", "2..5", "..")),
            property("Level", CIMDataType.UINT8_T, false, valueMap("..4", "7", "0x10..")),
            property("Color", CIMDataType.UINT16_T, false, flag("Required"), valueMap("1", "2"))};
        // The IN and OUT qualifiers decide whether a parameter appears in Go_INPUT or in
        // Go_OUTPUT.
        CIMParameter<?>[] parameters = {
            new CIMParameter<Object>("In", CIMDataType.STRING_T, new CIMQualifier<?>[] {flag("IN")}),
            new CIMParameter<Object>("Out", CIMDataType.STRING_T, new CIMQualifier<?>[] {flag("OUT")})};
        // The uint32 return type is expected to become a ReturnValue element of type
        // cim:cimUnsignedInt in Go_OUTPUT.
        CIMMethod<?>[] methods = {new CIMMethod<Object>("Go", CIMDataType.UINT32_T, new CIMQualifier<?>[0], parameters)};
        // The Version qualifier is expected to appear as the cim:Version attribute of the class
        // XML root.
        return new CIMClass(name, new CIMQualifier<?>[] {qualifier("Version", CIMDataType.STRING_T, "2.1.0")},
                properties, methods);
    }

    /**
     * Namespace awareness is required; without it, getElementsByTagNameNS and getLocalName cannot
     * match the elements that the assertions look for.
     */
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static Document parse(Path file) throws Exception {
        return parse(Files.readString(file));
    }

    /** The xs:localName element whose name attribute is name. */
    static Element named(Document xsd, String localName, String name) {
        // Searches all descendants, not just children, and returns the first match in document
        // order.
        NodeList elements = xsd.getElementsByTagNameNS(XS, localName);
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (name.equals(element.getAttribute("name"))) {
                return element;
            }
        }
        // Failing here names both the kind of element and the name that was missing, so the test
        // reports what the schema lacks.
        throw new AssertionError("no " + localName + " " + name);
    }

    /** The attribute attr of each descendant xs:localName, in document order. */
    static List<String> values(Element parent, String localName, String attr) {
        // DOM getAttribute returns "" for an absent attribute, which is why the expected minOccurs
        // and maxOccurs lists contain empty strings.
        List<String> values = new ArrayList<>();
        NodeList elements = parent.getElementsByTagNameNS(XS, localName);
        for (int i = 0; i < elements.getLength(); i++) {
            values.add(((Element) elements.item(i)).getAttribute(attr));
        }
        return values;
    }

    /**
     * Calls run in the required order: initialize, then the prefix option, then the format, then
     * produce. The schema is read back from class name plus ".xsd" under the temporary folder.
     */
    Document produceXsd(CIMClass cls, String prefix, String uri) throws Exception {
        CIMMapping mapping = new WSCIMMapping();
        mapping.initialize(dir.toString());
        mapping.setProperty(prefix, uri);
        mapping.setFormat("xsd");
        mapping.produceMappedElement(cls);
        return parse(dir.resolve(cls.getName() + ".xsd"));
    }

    @Test
    void xsdOfAClassHasItsPropertiesMethodsAndType() throws Exception {
        // A CIM_ class ignores the URI given for its prefix; its target namespace is always
        // NSURI_CLASS plus the class name.
        Document xsd = produceXsd(fooClass("CIM_Foo"), "CIM", "http://ignored.example/");

        assertEquals(WSCIMNamespaceConstants.NSURI_CLASS + "CIM_Foo", xsd.getDocumentElement().getAttribute("targetNamespace"));
        // Only In belongs to the input message; Out and the method's ReturnValue make up the
        // output message, in that order.
        assertEquals(List.of("In"), values(named(xsd, "element", "Go_INPUT"), "element", "name"));
        assertEquals(List.of("Out", "ReturnValue"), values(named(xsd, "element", "Go_OUTPUT"), "element", "name"));
        assertEquals("cim:cimUnsignedInt", named(xsd, "element", "ReturnValue").getAttribute("type"));
        assertEquals("class:CIM_Foo_Type", named(xsd, "element", "CIM_Foo").getAttribute("type"));

        Element type = named(xsd, "complexType", "CIM_Foo_Type");
        // The property references are expected in alphabetical order (Code, Color, Data, …, Size),
        // not in the order fooClass declares them.
        assertEquals(List.of("class:Code", "class:Color", "class:Data", "class:Items", "class:Level", "class:Name",
                "class:Obj", "class:Size"), values(type, "element", "ref"));
        // only keys and Required properties must occur; arrays are bounded by their size
        assertEquals(List.of("0", "", "0", "0", "0", "", "0", "0"), values(type, "element", "minOccurs"));
        // Data is a size-0 array and becomes "unbounded", while Items has size 4 and becomes 4.
        // Scalars carry no maxOccurs, so their entries are "".
        assertEquals(List.of("", "", "unbounded", "4", "", "", "", ""), values(type, "element", "maxOccurs"));
        // Only these two cases are checked: the non-key array Items is nillable, and the key Name
        // carries no nillable attribute.
        assertEquals("true", named(xsd, "element", "Items").getAttribute("nillable"));
        assertEquals("", named(xsd, "element", "Name").getAttribute("nillable"));
        // A string with the EmbeddedObject qualifier is expected to become xs:anyType rather than
        // a string type.
        assertEquals("xs:anyType", named(xsd, "element", "Obj").getAttribute("type"));
    }

    @Test
    void xsdRestrictionsFollowTheQualifiers() throws Exception {
        Document xsd = produceXsd(fooClass("CIM_Foo"), "CIM", "http://ignored.example/");

        Element name = named(xsd, "element", "Name");
        // MaxLen 16 and MinLen 1 become maxLength and minLength facets on a restriction of
        // cim:cimString.
        assertEquals(List.of("cim:cimString"), values(name, "restriction", "base"));
        assertEquals(List.of("16"), values(name, "maxLength", "value"));
        assertEquals(List.of("1"), values(name, "minLength", "value"));
        Element size = named(xsd, "element", "Size");
        // MinValue -5 and MaxValue 5 become inclusive numeric bounds.
        assertEquals(List.of("-5"), values(size, "minInclusive", "value"));
        assertEquals(List.of("5"), values(size, "maxInclusive", "value"));
        // The OctetString qualifier turns the uint8 array into base64 binary.
        assertEquals(List.of("cim:cimBase64Binary"), values(named(xsd, "element", "Data"), "restriction", "base"));
        // A ValueMap with only single values is expected to yield just an enumeration, one facet
        // per entry.
        assertEquals(List.of("1", "2"), values(named(xsd, "element", "Color"), "enumeration", "value"));

        // ranges: "..4" has no lower bound, "0x10.." is hexadecimal and has no upper one
        Element level = named(xsd, "element", "Level");
        // When ranges and single values are mixed, the first restriction is expected on
        // cim:cimAnySimpleType; get(0) checks only that first restriction.
        assertEquals("cim:cimAnySimpleType", values(level, "restriction", "base").get(0));
        assertEquals(List.of("4"), values(level, "maxInclusive", "value"));
        assertEquals(List.of("7"), values(level, "enumeration", "value"));
        // "0x10.." is read as hexadecimal: 0x10 gives the lower bound 16.
        assertEquals(List.of("16"), values(level, "minInclusive", "value"));

        // ".." stands for the values that nothing else lists: 1, and 6 up
        Element code = named(xsd, "element", "Code");
        // For "0", "2..5" and ".." on this uint16, 0 is listed and 2 to 5 is a range, so ".." adds
        // the value 1 and an open range starting at 6. The result is the enumeration values 0 and
        // 1, the lower bounds 2 and 6, and a single upper bound of 5.
        assertEquals(List.of("0", "1"), values(code, "enumeration", "value"));
        assertEquals(List.of("2", "6"), values(code, "minInclusive", "value"));
        assertEquals(List.of("5"), values(code, "maxInclusive", "value"));

        // A direct check of the type table, independent of any class.
        assertEquals("xs:dateTime", WSCIMDataType.getXSType(CIMDataType.DATETIME));
    }

    @Test
    void onlyAVendorPrefixTakesItsNamespaceFromTheProperties() throws Exception {
        // For ACME_Foo the prefix option supplies the base, and the target namespace is that base
        // followed by the class name.
        assertEquals("http://acme.example/schema/ACME_Foo",
                produceXsd(fooClass("ACME_Foo"), "ACME", "http://acme.example/schema/").getDocumentElement().getAttribute("targetNamespace"));
        // PRS_Foo receives the same option but is expected to keep the NSURI_CLASS base, as a CIM_
        // class does.
        assertEquals(WSCIMNamespaceConstants.NSURI_CLASS + "PRS_Foo",
                produceXsd(fooClass("PRS_Foo"), "PRS", "http://acme.example/schema/").getDocumentElement().getAttribute("targetNamespace"));
    }

    @Test
    void xmlOfAClassHasItsQualifiersPropertiesMethodsAndParameters() throws Exception {
        // The class XML writer is used directly, with null as its second argument; writeFile takes
        // a path without an extension and writes CIM_Foo.xml.
        new WSCIMXMLMapping(fooClass("CIM_Foo"), null).writeFile(dir.resolve("CIM_Foo").toString());

        Element root = parse(dir.resolve("CIM_Foo.xml")).getDocumentElement();
        assertEquals("CIM_Foo", root.getLocalName());
        // Class qualifiers are expected as prefixed attributes on the root element, which is named
        // after the class.
        assertEquals("2.1.0", root.getAttribute("cim:Version"));
        // Properties are elements in the qualifier namespace, and each property's qualifiers are
        // its child elements.
        Element name = (Element) root.getElementsByTagNameNS(CIMQ, "Name").item(0);
        assertEquals("16", name.getElementsByTagNameNS(CIMQ, "MaxLen").item(0).getTextContent());
        Element code = (Element) root.getElementsByTagNameNS(CIMQ, "Code").item(0);
        // The three-entry ValueMap array is expected as three separate ValueMap elements.
        assertEquals(3, code.getElementsByTagNameNS(CIMQ, "ValueMap").getLength());
        // Parameters nest inside their method's element and are marked with type="param".
        Element in = (Element) root.getElementsByTagNameNS(CIMQ, "In").item(0);
        assertEquals("Go", in.getParentNode().getLocalName());
        assertEquals("param", in.getAttribute("type"));
        assertEquals("true", in.getElementsByTagNameNS(CIMQ, "IN").item(0).getTextContent());
    }

    @Test
    void xmlOfAnInstanceHasAnElementPerValue() throws Exception {
        CIMMapping mapping = new WSCIMMapping();
        mapping.initialize(dir.toString());
        mapping.setFormat("XML");
        CIMInstance instance = new CIMInstance(new CIMObjectPath("CIM_Inst"), new CIMProperty<?>[] {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, "n1", true, false, null),
            new CIMProperty<String[]>("Tags", CIMDataType.STRING_ARRAY_T, new String[] {"a", "b"}),
            new CIMProperty<String[]>("Unset", CIMDataType.STRING_ARRAY_T, null)});
        // Instance XML goes to the working directory, not to the temporary folder, so the test
        // deletes the file itself in finally.
        File file = new File("CIM_Inst.xml");
        try {
            mapping.produceMappedInstance(instance);

            Element root = parse(file.toPath()).getDocumentElement();
            // The root element is expected to carry the bare class name, with no prefix.
            assertEquals("CIM_Inst", root.getNodeName());
            Element name = (Element) root.getElementsByTagName("Name").item(0);
            assertEquals("n1", name.getTextContent());
            // The key flag of Name is expected as a cim:key attribute.
            assertEquals("true", name.getAttribute("cim:key"));
            // An array property becomes one element per entry, in array order.
            NodeList tags = root.getElementsByTagName("Tags");
            assertEquals("a", tags.item(0).getTextContent());
            assertEquals("b", tags.item(1).getTextContent());
            // A null array is expected to produce no element at all.
            assertEquals(0, root.getElementsByTagName("Unset").getLength());
        } finally {
            file.delete();
        }
    }

    @Test
    void instanceFromADocumentAndAnExceptionFromAFault() throws Exception {
        CIMMapping mapping = new WSCIMMapping();
        // The mapping is used only for reading, so initialize is never called.
        mapping.setFormat("xml");
        // The class comes from the local name of the body's element; without a class definition,
        // values stay as text, so Size reads as "3" rather than a number.
        CIMInstance instance = mapping.getCIMInstance(parse("<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'>"
                + "<s:Body><p:CIM_Foo xmlns:p='" + WSCIMNamespaceConstants.NSURI_CLASS + "CIM_Foo'>"
                + "<p:Name>n1</p:Name><p:Size>3</p:Size></p:CIM_Foo></s:Body></s:Envelope>"));
        assertEquals("CIM_Foo", instance.getClassName());
        assertEquals(2, instance.getProperties().length);
        assertEquals("n1", instance.getProperty("Name").getValue());
        assertEquals("3", instance.getProperty("Size").getValue());

        Document fault = parse("<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope' "
                + "xmlns:wsa='http://schemas.xmlsoap.org/ws/2004/08/addressing'><s:Header>"
                + "<wsa:Action>http://schemas.xmlsoap.org/ws/2004/08/addressing/fault</wsa:Action></s:Header></s:Envelope>");
        // A fault is recognised from the wsa:Action header alone, since this envelope has no body.
        assertThrows(WBEMException.class, () -> mapping.getCIMInstance(fault));
    }

    @Test
    void objectPathFromADocument() throws Exception {
        // The selector text has surrounding spaces, and the key is expected back trimmed to "n1".
        String head = "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope' xmlns:w='http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd'>"
                + "<s:Header><w:ResourceURI>" + WSCIMNamespaceConstants.NSURI_CLASS + "CIM_Foo</w:ResourceURI><w:SelectorSet>"
                + "<w:Selector Name='Name'> n1 </w:Selector>";
        String tail = "</w:SelectorSet></s:Header></s:Envelope>";
        CIMMapping mapping = new WSCIMMapping();

        // The __cimnamespace selector becomes the path's namespace, not a key, so exactly one key
        // remains.
        CIMObjectPath path = mapping.getCIMObjectPath(parse(head + "<w:Selector Name='__cimnamespace'>root/interop</w:Selector>" + tail));
        assertEquals("CIM_Foo", path.getObjectName());
        assertEquals("root/interop", path.getNamespace());
        assertEquals(1, path.getKeys().length);
        assertEquals("Name", path.getKeys()[0].getName());
        assertEquals("n1", path.getKeys()[0].getValue());

        // With no __cimnamespace selector, the namespace defaults to root/cimv2.
        assertEquals("root/cimv2", mapping.getCIMObjectPath(parse(head + tail)).getNamespace());
    }

    @Test
    void closeRemovesAllButTheSchemasAtExitAndOnlyXmlAndXsdAreFormats() throws Exception {
        // Two schemas and two other files are spread over the folder and a subfolder, so the test
        // shows that removal reaches into subfolders and spares .xsd files.
        Files.createDirectories(dir.resolve("sub"));
        for (String name : new String[] {"A.xsd", "A.xml", "sub/B.xsd", "sub/B.txt"}) {
            Files.writeString(dir.resolve(name), "x");
        }
        // The child uses the same Java and class path as this test. inheritIO lets the child's
        // output and errors appear in this test's output.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), CloseMapping.class.getName(), dir.toString()).inheritIO().start();
        // A non-zero exit means the child failed, and the file checks that follow would then prove
        // nothing.
        assertEquals(0, child.waitFor());

        assertTrue(Files.exists(dir.resolve("A.xsd")));
        assertTrue(Files.exists(dir.resolve("sub/B.xsd")));
        assertFalse(Files.exists(dir.resolve("A.xml")));
        assertFalse(Files.exists(dir.resolve("sub/B.txt")));

        // A format other than XML or XSD is rejected as soon as it is set.
        assertThrows(IllegalArgumentException.class, () -> new WSCIMMapping().setFormat("HTML"));
    }

    /** Runs a mapping on a folder and closes it, in a JVM of its own. */
    public static class CloseMapping {
        /**
         * Produces nothing: initialize names the folder and close acts on the files that the test
         * placed there.
         */
        public static void main(String[] args) {
            CIMMapping mapping = new WSCIMMapping();
            mapping.initialize(args[0]);
            mapping.close();
        }
    }
}
