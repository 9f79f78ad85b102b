/*
 * Builds a resolver from a View by wrapping it in g_2. A second entry point takes the padding flag
 * from a bitmask.
 */
package coil.size;

import android.view.View;

public abstract class ViewSizeResolvers {

    /**
     * Creates a resolver backed by {@code view}.
     *
     * @param view The view to use to resolve the size.
     * @param subtractPadding Passed on to the resolver.
     */
    public static final l_2 create(
            View view,
            boolean subtractPadding
    ) {
        return new g_2(view, subtractPadding);
    }

    // Uses subtractPadding = true when bit 2 of mask is set
    public static l_2 createWithDefaults(View view, boolean subtractPadding, int mask, Object marker) {
        // With mask 2, true is passed even if subtractPadding is false; with mask 0,
        // subtractPadding passes through; marker is never read.
        return create(view, (mask & 2) != 0 || subtractPadding);
    }
}
