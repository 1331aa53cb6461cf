/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A
 * qualifier with its name, type and value.
 */
package javax.cim;

public class CIMQualifier<E> extends CIMValuedElement<E> {

    public CIMQualifier(String name, CIMDataType type, E value) {
        super(name, type, value);
    }
}
