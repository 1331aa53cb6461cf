/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A method
 * argument with its name, type and value.
 */
package javax.cim;

public class CIMArgument<E> extends CIMValuedElement<E> {

    public CIMArgument(String name, CIMDataType type, E value) {
        super(name, type, value);
    }
}
