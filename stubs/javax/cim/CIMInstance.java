/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. An
 * instance: its object path and its property values.
 */
package javax.cim;

public class CIMInstance {

    private final CIMObjectPath path;
    private final CIMProperty<?>[] properties;

    public CIMInstance(CIMObjectPath path, CIMProperty<?>[] properties) {
        this.path = path;
        this.properties = properties;
    }

    public CIMObjectPath getObjectPath() {
        return path;
    }

    public String getClassName() {
        return path.getObjectName();
    }

    public CIMProperty<?>[] getProperties() {
        return properties;
    }

    /**
     * The named property, or null when the instance has none of that name.
     */
    public CIMProperty<?> getProperty(String name) {
        for (CIMProperty<?> property : properties) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }
}
