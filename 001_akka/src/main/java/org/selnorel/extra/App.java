/*
 * Entry point that only prints a greeting to standard output.
 */
package org.selnorel.extra;

/**
 * 启动类
 */
public class App {
    public static void main(String[] args) {
        System.out.println( "Hello World!" );
    }
}
