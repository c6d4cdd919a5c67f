/*
 * Plain entry point that forwards its arguments to VisualEstApplication.main, which launches
 * JavaFX.
 */
package com.galtenix.visualest;

public class MainClass {
    public static void main(String[] args) {
        VisualEstApplication.main(args);
    }
}
