/*
 * Stand-in for the JSR 48 WBEM API (javax.wbem): only the members that this project calls. An
 * error of a WBEM operation: its CIM status code, its message and the CIM_Error instances that the
 * server sent with it.
 */
package javax.wbem;

import javax.cim.CIMInstance;

public class WBEMException extends Exception {

    public static final int CIM_ERR_FAILED = 1;

    private final int id;
    private final CIMInstance[] cimErrors;

    public WBEMException(int id) {
        this(id, null);
    }

    public WBEMException(int id, String message) {
        this(id, message, null);
    }

    public WBEMException(int id, String message, CIMInstance[] cimErrors) {
        super(message);
        this.id = id;
        this.cimErrors = cimErrors;
    }

    public int getID() {
        return id;
    }

    public CIMInstance[] getCIMErrors() {
        return cimErrors;
    }
}
