/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. An
 * element that carries qualifiers, looked up by name without regard to case.
 */
package javax.cim;

import java.util.Objects;

public interface CIMQualifiedElementInterface {

    CIMQualifier<?>[] getQualifiers();

    default boolean hasQualifier(String name) {
        return getQualifier(name) != null;
    }

    /**
     * The value of the named qualifier, or null when the element does not carry it.
     */
    default Object getQualifierValue(String name) {
        CIMQualifier<?> qualifier = getQualifier(name);
        return qualifier == null ? null : qualifier.getValue();
    }

    default boolean hasQualifierValue(String name, Object value) {
        return hasQualifier(name) && Objects.equals(getQualifierValue(name), value);
    }

    private CIMQualifier<?> getQualifier(String name) {
        for (CIMQualifier<?> qualifier : getQualifiers()) {
            if (qualifier.getName().equalsIgnoreCase(name)) {
                return qualifier;
            }
        }
        return null;
    }
}
