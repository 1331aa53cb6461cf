/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A
 * parameter of a method, with its qualifiers (IN, OUT, ...).
 */
package javax.cim;

public class CIMParameter<E> extends CIMTypedElement implements CIMQualifiedElementInterface {

    private final CIMQualifier<?>[] qualifiers;

    public CIMParameter(String name, CIMDataType type, CIMQualifier<?>[] qualifiers) {
        super(name, type);
        this.qualifiers = qualifiers;
    }

    @Override
    public CIMQualifier<?>[] getQualifiers() {
        return qualifiers;
    }
}
