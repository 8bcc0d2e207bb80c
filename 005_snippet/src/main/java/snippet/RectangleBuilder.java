/*
 * Collects a rectangle's position and size through chained setter calls, and turns them into a
 * java.awt.Rectangle when build is called. Setters may be called in any order or repeated, and the
 * last value set wins.
 */
package snippet;

import java.awt.Rectangle;

public final class RectangleBuilder {
    //  snippet-start:[design-pattern.java.builder.create]
    public static RectangleBuilder newBuilder() {
        return new RectangleBuilder();
    }
    //  snippet-end:[design-pattern.java.builder.create]

    //  snippet-start:[design-pattern.java.builder.setting]
    public RectangleBuilder x(int x) {
        mX = x;
        // Returning the same builder lets the calls chain.
        return this;
    }

    public RectangleBuilder y(int y) {
        mY = y;
        return this;
    }

    public RectangleBuilder width(int w) {
        mWidth = w;
        return this;
    }

    public RectangleBuilder height(int h) {
        mHeight = h;
        return this;
    }
    //  snippet-end:[design-pattern.java.builder.setting]

    //  snippet-start:[design-pattern.java.builder.build]
    public Rectangle build() {
        // Any value never set stays at the int default of 0, so newBuilder().width(5).build()
        // gives a 5-by-0 rectangle at the origin.
        return new Rectangle(mX, mY, mWidth, mHeight);
    }
    //  snippet-end:[design-pattern.java.builder.build]

    // snippet-start:[design-pattern.java.builder.fields]
    int mX;
    int mY;
    int mWidth;
    int mHeight;
    //  snippet-end:[design-pattern.java.builder.fields]
}
