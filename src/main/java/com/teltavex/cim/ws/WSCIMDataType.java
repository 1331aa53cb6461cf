/*
 * Translates the integer CIM data type codes 0 through 14 into two parallel vocabularies: a
 * prefixed CIM type name from getType and an XML Schema type name from getXSType. Both switches
 * use the same numbering, and both reject any other code with an IllegalArgumentException whose
 * message ends with that code.
 */
package com.teltavex.cim.ws;

import javax.cim.CIMDataType;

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
            case CIMDataType.UINT8:
                return CIM_NS + CIM_UINT8;

            case CIMDataType.SINT8:
                return CIM_NS + CIM_SINT8;

            case CIMDataType.UINT16:
                return CIM_NS + CIM_UINT16;

            case CIMDataType.SINT16:
                return CIM_NS + CIM_SINT16;

            case CIMDataType.UINT32:
                return CIM_NS + CIM_UINT32;

            case CIMDataType.SINT32:
                return CIM_NS + CIM_SINT32;

            case CIMDataType.UINT64:
                return CIM_NS + CIM_UINT64;

            case CIMDataType.SINT64:
                return CIM_NS + CIM_SINT64;

            case CIMDataType.STRING:
                return CIM_NS + CIM_STRING;

            case CIMDataType.BOOLEAN:
                return CIM_NS + CIM_BOOLEAN;

            case CIMDataType.REAL32:
                return CIM_NS + CIM_REAL32;

            case CIMDataType.REAL64:
                return CIM_NS + CIM_REAL64;

            case CIMDataType.DATETIME:
                return CIM_NS + CIM_DATETIME;

            case CIMDataType.CHAR16:
                return CIM_NS + CIM_CHAR;

            case CIMDataType.REFERENCE:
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
            case CIMDataType.UINT8:
                return "xs:unsignedByte";

            case CIMDataType.SINT8:
                return "xs:byte";

            case CIMDataType.UINT16:
                return "xs:unsignedShort";

            case CIMDataType.SINT16:
                return "xs:short";

            case CIMDataType.UINT32:
                return "xs:unsignedInt";

            case CIMDataType.SINT32:
                return "xs:int";

            case CIMDataType.UINT64:
                return "xs:unsignedLong";

            case CIMDataType.SINT64:
                return "xs:long";

            case CIMDataType.STRING:
                return "xs:string";

            case CIMDataType.BOOLEAN:
                return "xs:boolean";

            case CIMDataType.REAL32:
                return "xs:float";

            case CIMDataType.REAL64:
                return "xs:double";

            case CIMDataType.DATETIME:
                return "xs:dateTime";

            case CIMDataType.CHAR16:
                return "xs:string";

            case CIMDataType.REFERENCE:
                return "xs:anyType";

            default:
                throw new IllegalArgumentException(ERROR_INVALID_TYPE + type);
        }
    }
}
