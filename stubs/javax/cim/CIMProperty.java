/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A
 * property value of an instance or a key of an object path.
 */
package javax.cim;

public class CIMProperty<E> extends CIMValuedElement<E> {

    private final boolean key;

    public CIMProperty(String name, CIMDataType type, E value) {
        this(name, type, value, false, false, null);
    }

    /**
     * The propagated flag and the origin class are accepted and not kept: nothing reads them.
     */
    public CIMProperty(String name, CIMDataType type, E value, boolean key, boolean propagated, String originClass) {
        super(name, type, value);
        this.key = key;
    }

    public boolean isKey() {
        return key;
    }
}
