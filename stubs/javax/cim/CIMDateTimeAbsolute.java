/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A point
 * in time in CIM form: yyyymmddhhmmss.mmmmmmsutc, s being '+' or '-' and utc the offset in minutes.
 */
package javax.cim;

public class CIMDateTimeAbsolute extends CIMDateTime {

    public CIMDateTimeAbsolute(String text) {
        super(text, "+-");
    }
}
