/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A typed
 * element with a value.
 */
package javax.cim;

public abstract class CIMValuedElement<E> extends CIMTypedElement {

    private final E value;

    protected CIMValuedElement(String name, CIMDataType type, E value) {
        super(name, type);
        this.value = value;
    }

    public E getValue() {
        return value;
    }
}
