/*
 * Stand-in for the JSR 48 WBEM API (javax.cim), which no reachable registry serves: only the
 * members that this project calls. A named CIM element; CIM names compare without regard to case.
 */
package javax.cim;

public abstract class CIMElement implements Comparable<CIMElement> {

    private final String name;

    protected CIMElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(CIMElement other) {
        return name.compareToIgnoreCase(other.getName());
    }
}
