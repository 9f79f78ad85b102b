/*
 * Defines two scale constants; all() returns a new array each call.
 */
package coil.size;

public enum Scale {
    FILL,

    FIT;

    /**
     * Returns all values in declaration order.
     */
    public static final Scale[] all() {
        return new Scale[]{FILL, FIT};
    }
}
