/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A time
 * interval in CIM form: ddddddddhhmmss.mmmmmm:000.
 */
package javax.cim;

public class CIMDateTimeInterval extends CIMDateTime {

    public CIMDateTimeInterval(String text) {
        super(text, ":");
        if (!text.endsWith(":000")) {
            throw new IllegalArgumentException("Not a CIM interval: " + text);
        }
    }
}
