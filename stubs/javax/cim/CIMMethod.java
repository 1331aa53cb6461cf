/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A method
 * of a class: its return type, qualifiers and parameters.
 */
package javax.cim;

public class CIMMethod<E> extends CIMTypedElement implements CIMQualifiedElementInterface {

    private final CIMQualifier<?>[] qualifiers;
    private final CIMParameter<?>[] parameters;

    public CIMMethod(String name, CIMDataType returnType, CIMQualifier<?>[] qualifiers, CIMParameter<?>[] parameters) {
        super(name, returnType);
        this.qualifiers = qualifiers;
        this.parameters = parameters;
    }

    @Override
    public CIMQualifier<?>[] getQualifiers() {
        return qualifiers;
    }

    public CIMParameter<?>[] getParameters() {
        return parameters;
    }
}
