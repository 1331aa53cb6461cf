/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A named
 * element with a CIM data type.
 */
package javax.cim;

public abstract class CIMTypedElement extends CIMElement {

    private final CIMDataType type;

    protected CIMTypedElement(String name, CIMDataType type) {
        super(name);
        this.type = type;
    }

    public CIMDataType getDataType() {
        return type;
    }
}
