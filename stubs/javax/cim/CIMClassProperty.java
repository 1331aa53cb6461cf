/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A
 * property declared by a class, with its qualifiers.
 */
package javax.cim;

public class CIMClassProperty<E> extends CIMProperty<E> implements CIMQualifiedElementInterface {

    private final CIMQualifier<?>[] qualifiers;

    public CIMClassProperty(String name, CIMDataType type, E value, CIMQualifier<?>[] qualifiers, boolean key) {
        super(name, type, value, key, false, null);
        this.qualifiers = qualifiers;
    }

    @Override
    public CIMQualifier<?>[] getQualifiers() {
        return qualifiers;
    }
}
