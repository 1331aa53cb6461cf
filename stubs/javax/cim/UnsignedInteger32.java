/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A CIM
 * uint32 value, from 0 to 4294967295.
 */
package javax.cim;

public class UnsignedInteger32 {

    private final long value;

    public UnsignedInteger32(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new NumberFormatException("Out of the uint32 range: " + value);
        }
        this.value = value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
