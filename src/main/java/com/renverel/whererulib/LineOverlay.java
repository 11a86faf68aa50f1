/*
 * Declares LineOverlay, a public class with no fields or methods.
 */
package com.renverel.whererulib;

public class LineOverlay 
{

}
