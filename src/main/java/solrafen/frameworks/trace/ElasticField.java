/*
 * Formats a key and value as @prefix.key {value} using this constant's prefix; a null value prints
 * as null.
 */
package solrafen.frameworks.trace;

public enum ElasticField {

    BROWSE("browse"),
    TRANSFER("transfer");

    private final String mPrefix;

    ElasticField(final String pPrefix) {
        this.mPrefix = pPrefix;
    }

    public String toField(final String pKey, final Object pValue) {
        return "@" + mPrefix + "." + pKey + " {" + String.valueOf(pValue) + "}";
    }
}
