package com.ixrania.helpers;

/**
 * The base of the static helper classes.
 */
public class BaseHelper {
}
