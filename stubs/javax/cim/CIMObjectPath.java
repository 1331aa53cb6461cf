/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. The path
 * of a class or an instance: where its server is, its namespace, its class, its keys and its XML
 * schema name (the WS-Management resource URI).
 */
package javax.cim;

public class CIMObjectPath {

    private final String scheme;
    private final String host;
    private final String port;
    private final String namespace;
    private final String objectName;
    private final CIMProperty<?>[] keys;
    private final String xmlSchemaName;

    public CIMObjectPath(String objectName) {
        this(objectName, null);
    }

    public CIMObjectPath(String objectName, String namespace) {
        this(objectName, namespace, null);
    }

    public CIMObjectPath(String objectName, String namespace, CIMProperty<?>[] keys) {
        this(null, null, null, namespace, objectName, keys, null);
    }

    public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
            CIMProperty<?>[] keys, String xmlSchemaName) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.namespace = namespace;
        this.objectName = objectName;
        this.keys = keys == null ? new CIMProperty<?>[0] : keys;
        this.xmlSchemaName = xmlSchemaName;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getObjectName() {
        return objectName;
    }

    public CIMProperty<?>[] getKeys() {
        return keys;
    }

    public String getXmlSchemaName() {
        return xmlSchemaName;
    }
}
