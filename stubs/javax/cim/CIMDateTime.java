/*
 * Stand-in for the JSR 48 WBEM API (javax.cim): only the members that this project calls. A CIM
 * datetime value, kept as its 25-character CIM text; '*' stands for digits that are not known.
 */
package javax.cim;

public abstract class CIMDateTime {

    private final String text;

    /**
     * Keeps text when it has digits or '*' in every place but the separators at 14 and 21, and the
     * given separator at 21; any other text is refused.
     */
    protected CIMDateTime(String text, String separators) {
        if (text == null || text.length() != 25 || text.charAt(14) != '.' || separators.indexOf(text.charAt(21)) < 0) {
            throw new IllegalArgumentException("Not a CIM datetime: " + text);
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (i != 14 && i != 21 && c != '*' && (c < '0' || c > '9')) {
                throw new IllegalArgumentException("Not a CIM datetime: " + text);
            }
        }
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
