/*
 * Checks that Precision.all() and Scale.all() list their constants in declaration order and return
 * a new array on each call, so a caller that changes the result does not affect the next caller.
 */
package coil.size;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class SizeValuesTest {

    @Test
    public void allGivesANewArrayInDeclarationOrder() {
        assertArrayEquals(new Precision[] {Precision.EXACT, Precision.INEXACT, Precision.AUTOMATIC}, Precision.all());
        assertNotSame(Precision.all(), Precision.all());
        assertArrayEquals(new Scale[] {Scale.FILL, Scale.FIT}, Scale.all());
        assertNotSame(Scale.all(), Scale.all());
    }
}
