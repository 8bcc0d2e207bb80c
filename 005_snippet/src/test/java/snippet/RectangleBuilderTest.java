/*
 * A new builder with nothing set builds an all-zero Rectangle, and chained setters fill x, y,
 * width and height. Each later build returns a separate instance.
 */
package snippet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.Rectangle;

import org.junit.Test;

public class RectangleBuilderTest {

    @Test
    public void buildsWithAndWithoutValues() {
        RectangleBuilder builder = RectangleBuilder.newBuilder();
        Rectangle empty = builder.build();
        assertEquals(new Rectangle(0, 0, 0, 0), empty);
        assertEquals(new Rectangle(1, 2, 3, 4), builder.x(1).y(2).width(3).height(4).build());
        assertNotSame(builder.build(), builder.build());
    }
}
