package com.sollario.utilities;

/**
 * Shared switches for the maker's libraries.
 */
public class Consts {
    /** Turns on verbose library logging. */
    public static boolean isDebug = false;
}
