/*
 * Lists the call divert conditions, each carrying a display label that toString returns and that
 * fromString maps back to a constant.
 */
package ge.lemondo.myphone.models;

public enum CallDivertType {

    BUSY("Busy"),
    UNANSWERED("Unanswered"),
    UNREACHABLE("Unreachable"),
    ALWAYS("Always");

    private final String name;

    CallDivertType(String name) {
        this.name = name;
    }

    /**
     * Compares against the label exactly, so "busy" does not match BUSY, unlike fromString.
     */
    public boolean equalsName(String otherName) {
        // (otherName == null) check is not needed because name.equals(null) returns false
        return otherName != null && name.equals(otherName);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Looks up the label ignoring case, e.g. "busy" gives BUSY. Null or an unknown label gives
     * null, so callers must check the result.
     */
    public static CallDivertType fromString(String text) {
        if (text != null) {
            for (CallDivertType type : CallDivertType.values()) {
                if (text.equalsIgnoreCase(type.name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
