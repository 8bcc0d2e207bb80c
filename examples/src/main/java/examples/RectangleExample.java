package examples;

import snippet.RectangleBuilder;

/** Builds one Rectangle and prints it. */
public class RectangleExample {

    public static void main(String[] args) {
        System.out.println(RectangleBuilder.newBuilder().x(1).y(2).width(30).height(40).build());
    }
}
