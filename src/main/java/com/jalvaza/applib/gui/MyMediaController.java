/*
 * Declares an empty public class in the gui package that holds no fields or methods.
 */
package com.jalvaza.applib.gui;

public class MyMediaController {
}
