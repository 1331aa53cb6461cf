/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A CIM
 * data type: a type code, whether it is an array and of what size (0 for unbounded), and for a
 * reference the class it refers to. The shared type objects are single instances.
 */
package javax.cim;

public class CIMDataType {

    public static final int UINT8 = 0;
    public static final int SINT8 = 1;
    public static final int UINT16 = 2;
    public static final int SINT16 = 3;
    public static final int UINT32 = 4;
    public static final int SINT32 = 5;
    public static final int UINT64 = 6;
    public static final int SINT64 = 7;
    public static final int STRING = 8;
    public static final int BOOLEAN = 9;
    public static final int REAL32 = 10;
    public static final int REAL64 = 11;
    public static final int DATETIME = 12;
    public static final int CHAR16 = 13;
    public static final int REFERENCE = 14;
    /** an embedded object or instance */
    public static final int OBJECT = 15;

    public static final CIMDataType UINT8_T = new CIMDataType(UINT8, false, 0, null);
    public static final CIMDataType UINT16_T = new CIMDataType(UINT16, false, 0, null);
    public static final CIMDataType UINT32_T = new CIMDataType(UINT32, false, 0, null);
    public static final CIMDataType SINT64_T = new CIMDataType(SINT64, false, 0, null);
    public static final CIMDataType STRING_T = new CIMDataType(STRING, false, 0, null);
    public static final CIMDataType BOOLEAN_T = new CIMDataType(BOOLEAN, false, 0, null);
    public static final CIMDataType DATETIME_T = new CIMDataType(DATETIME, false, 0, null);
    public static final CIMDataType OBJECT_T = new CIMDataType(OBJECT, false, 0, null);
    public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, true, 0, null);
    public static final CIMDataType DATETIME_ARRAY_T = new CIMDataType(DATETIME, true, 0, null);
    public static final CIMDataType OBJECT_ARRAY_T = new CIMDataType(OBJECT, true, 0, null);

    private final int type;
    private final boolean array;
    private final int size;
    private final String refClassName;

    private CIMDataType(int type, boolean array, int size, String refClassName) {
        this.type = type;
        this.array = array;
        this.size = size;
        this.refClassName = refClassName;
    }

    /**
     * An array of the given type code; a size of 0 leaves it unbounded.
     */
    public CIMDataType(int type, int size) {
        this(type, true, size, null);
    }

    /**
     * A reference to the named class.
     */
    public CIMDataType(String refClassName) {
        this(REFERENCE, false, 0, refClassName);
    }

    /**
     * An array of references to the named class.
     */
    public CIMDataType(String refClassName, int size) {
        this(REFERENCE, true, size, refClassName);
    }

    public int getType() {
        return type;
    }

    public boolean isArray() {
        return array;
    }

    public int getSize() {
        return size;
    }

    /**
     * The referenced class, or null when this is not a reference type.
     */
    public String getRefClassName() {
        return refClassName;
    }
}
