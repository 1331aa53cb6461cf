/*
 * Example of both halves of the library, doing only the hosts' part: it drives WSCIMMapping through
 * CIMMapping as a MOF compiler would, then builds a WS-Management Get request and reads the Get
 * response document named on the command line.
 *
 * Run from the project's root:
 *   mvn -B -q compile && java -cp target/classes example/WSCIMExample.java example/get-response.xml
 */
import com.teltavex.cim.CIMMapping;
import com.teltavex.cim.ws.WSCIMMapping;
import com.teltavex.wbem.client.adapter.wsman.WSCIMGetCIM;
import com.teltavex.wbem.client.adapter.wsman.WSManagementRequests;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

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
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * main runs both halves in order and shares one CIMObjectPath between them: it is the instance's
 * path, the target of the Get request and the path the response reader takes server details from.
 */
public class WSCIMExample {

    private static final String SCHEMA = "http://acme.example/wscim/";

    public static void main(String[] args) throws Exception {
        // The MOF compiler's part: a class to XSD, an instance to XML.
        CIMQualifier<?>[] none = new CIMQualifier<?>[0];
        // Name is the only key (last argument true) and carries a MaxLen of 64 to restrict its
        // schema type; StartService takes no parameters and returns a uint32.
        CIMClass service = new CIMClass("ACME_Service", none, new CIMClassProperty<?>[] {
            new CIMClassProperty<String>("Name", CIMDataType.STRING_T, null, new CIMQualifier<?>[] {
                new CIMQualifier<UnsignedInteger32>("MaxLen", CIMDataType.UINT32_T, new UnsignedInteger32(64))}, true),
            new CIMClassProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, null, none, false)},
            new CIMMethod<?>[] {new CIMMethod<Object>("StartService", CIMDataType.UINT32_T, none, new CIMParameter<?>[0])});
        // Scheme, host and port name the server that the request addresses, root/cimv2 is the
        // namespace, and Name=sshd is the single key selector.
        CIMObjectPath path = new CIMObjectPath("http", "localhost", "5985", "root/cimv2", "ACME_Service",
                new CIMProperty<?>[] {new CIMProperty<String>("Name", CIMDataType.STRING_T, "sshd")}, SCHEMA + "ACME_Service");
        CIMInstance sshd = new CIMInstance(path, new CIMProperty<?>[] {
            new CIMProperty<String>("Name", CIMDataType.STRING_T, "sshd", true, false, null),
            new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, true)});

        Path outdir = Files.createTempDirectory("wscim");
        CIMMapping mapping = new WSCIMMapping();
        // initialize has to come first because it names the folder for the schema; the prefix
        // option and the format are then set before each produce call.
        mapping.initialize(outdir.toString());
        // ACME matches the prefix of the class name, so the schema's target namespace is expected
        // to be this URI followed by the class name.
        mapping.setProperty("ACME", SCHEMA);
        mapping.setFormat("XSD");
        mapping.produceMappedElement(service);
        System.out.println("Schema written: " + outdir.resolve("ACME_Service.xsd"));
        mapping.setFormat("XML");
        mapping.produceMappedInstance(sshd);
        // The instance file goes to the working directory, not to outdir, so the printed path is
        // resolved from there.
        System.out.println("Instance written: " + new File("ACME_Service.xml").getAbsolutePath());
        // The tests expect close to delete every file under the folder except the .xsd schemas,
        // when the JVM exits.
        mapping.close();

        // The WBEM client's part: a Get request out, the Get response in.
        System.out.println(print(new WSManagementRequests().getGetInstanceDocument(path, false, false, null)));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The DOM has to be namespace-aware, as it is in every test; args[0] must name the
        // response file, and a fault response throws WBEMException instead of returning an
        // instance.
        CIMInstance got = WSCIMGetCIM.getCIMInstance(dbf.newDocumentBuilder().parse(new File(args[0])), path);
        System.out.println("Instance read: " + got.getClassName() + " in " + got.getObjectPath().getNamespace());
        for (CIMProperty<?> property : got.getProperties()) {
            Object value = property.getValue();
            // Repeated elements come back as a single String[] value, so arrays are printed entry
            // by entry rather than by identity.
            System.out.println("  " + property.getName() + " = "
                    + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        }
    }

    private static String print(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // An identity transform with indenting turns the request DOM into readable text.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(xml));
        return xml.toString();
    }
}
