/*
 * Abstract class whose static initialize() method does nothing.
 */
package com.fendefen.unzip;

public abstract class InitializerBase {

    public static void initialize() {}
}
