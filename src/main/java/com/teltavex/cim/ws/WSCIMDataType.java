/*
 * Translates the integer CIM data type codes 0 through 14 into two parallel vocabularies: a
 * prefixed CIM type name from getType and an XML Schema type name from getXSType. Both switches
 * use the same numbering, and both reject any other code with an IllegalArgumentException whose
 * message ends with that code.
 */
package com.teltavex.cim.ws;

/**
 * Maps CIM data type codes to CIM and XML Schema type names.
 */
class WSCIMDataType {

    /**
     * Prefix of the message for unknown codes; the code is appended to it, so a call with 15 gives
     * a message ending in 15.
     */
    private static final String ERROR_INVALID_TYPE = "The type passed in is not a CIM Data Type: ";

    /**
     * These are unprefixed CIM type names; getType always prepends CIM_NS, so code 0 comes back as
     * cim:cimUnsignedByte.
     */
    private static final String CIM_UINT8 = "cimUnsignedByte";
    private static final String CIM_SINT8 = "cimByte";
    private static final String CIM_UINT16 = "cimUnsignedShort";
    private static final String CIM_SINT16 = "cimShort";
    private static final String CIM_UINT32 = "cimUnsignedInt";
    private static final String CIM_SINT32 = "cimInt";
    private static final String CIM_UINT64 = "cimUnsignedLong";
    private static final String CIM_SINT64 = "cimLong";
    private static final String CIM_STRING = "cimString";
    private static final String CIM_BOOLEAN = "cimBoolean";
    private static final String CIM_REAL32 = "cimFloat";
    private static final String CIM_REAL64 = "cimDouble";
    private static final String CIM_DATETIME = "cimDateTime";
    private static final String CIM_REF = "cimReference";
    private static final String CIM_CHAR = "cimChar16";

    /**
     * Namespace prefix, colon included, joined to every name that getType returns.
     */
    private static final String CIM_NS = "cim:";

    /**
     * Builds the result by plain concatenation of CIM_NS and one name. Its codes must stay aligned
     * with getXSType because callers index both by the same numbers; note that 13 maps to the char
     * name and 14 to the reference name, which is not the order of the constants above.
     */
    protected static String getType(int type) {
        switch (type) {
            case 0:
                return CIM_NS + CIM_UINT8;

            case 1:
                return CIM_NS + CIM_SINT8;

            case 2:
                return CIM_NS + CIM_UINT16;

            case 3:
                return CIM_NS + CIM_SINT16;

            case 4:
                return CIM_NS + CIM_UINT32;

            case 5:
                return CIM_NS + CIM_SINT32;

            case 6:
                return CIM_NS + CIM_UINT64;

            case 7:
                return CIM_NS + CIM_SINT64;

            case 8:
                return CIM_NS + CIM_STRING;

            case 9:
                return CIM_NS + CIM_BOOLEAN;

            case 10:
                return CIM_NS + CIM_REAL32;

            case 11:
                return CIM_NS + CIM_REAL64;

            case 12:
                return CIM_NS + CIM_DATETIME;

            case 13:
                return CIM_NS + CIM_CHAR;

            case 14:
                return CIM_NS + CIM_REF;

            // Negative codes and codes above 14 end up here, and no fallback name is produced.
            default:
                throw new IllegalArgumentException(ERROR_INVALID_TYPE + type);
        }
    }

    /**
     * Uses the same numbering as getType. Several CIM types collapse onto one schema type: codes 8
     * and 13 both give xs:string, and a reference (14) widens to xs:anyType, so this mapping
     * cannot be inverted.
     */
    protected static String getXSType(int type) {
        switch (type) {
            case 0:
                return "xs:unsignedByte";

            case 1:
                return "xs:byte";

            case 2:
                return "xs:unsignedShort";

            case 3:
                return "xs:short";

            case 4:
                return "xs:unsignedInt";

            case 5:
                return "xs:int";

            case 6:
                return "xs:unsignedLong";

            case 7:
                return "xs:long";

            case 8:
                return "xs:string";

            case 9:
                return "xs:boolean";

            case 10:
                return "xs:float";

            case 11:
                return "xs:double";

            case 12:
                return "xs:dateTime";

            case 13:
                return "xs:string";

            case 14:
                return "xs:anyType";

            default:
                throw new IllegalArgumentException(ERROR_INVALID_TYPE + type);
        }
    }
}
