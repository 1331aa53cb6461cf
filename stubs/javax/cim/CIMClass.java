/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A class
 * with its qualifiers, properties and methods.
 */
package javax.cim;

public class CIMClass extends CIMElement implements CIMQualifiedElementInterface {

    private final CIMQualifier<?>[] qualifiers;
    private final CIMClassProperty<?>[] properties;
    private final CIMMethod<?>[] methods;

    public CIMClass(String name, CIMQualifier<?>[] qualifiers, CIMClassProperty<?>[] properties, CIMMethod<?>[] methods) {
        super(name);
        this.qualifiers = qualifiers;
        this.properties = properties;
        this.methods = methods;
    }

    @Override
    public CIMQualifier<?>[] getQualifiers() {
        return qualifiers;
    }

    public CIMClassProperty<?>[] getProperties() {
        return properties;
    }

    public CIMMethod<?>[] getMethods() {
        return methods;
    }
}
