/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. The
 * range of a CIM uint64 value.
 */
package javax.cim;

import java.math.BigInteger;

public class UnsignedInteger64 {

    public static final BigInteger MIN_VALUE = BigInteger.ZERO;
    public static final BigInteger MAX_VALUE = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
}
