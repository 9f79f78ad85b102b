/*
 * Defines three precision constants; all() builds a new array of them each call.
 */
package coil.size;

public enum Precision {
    EXACT,

    INEXACT,

    AUTOMATIC;

    /**
     * Returns all values in declaration order.
     */
    public static final Precision[] all() {
        return new Precision[]{EXACT, INEXACT, AUTOMATIC};
    }
}
