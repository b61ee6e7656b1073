/*
 * Empty abstract class with no members, usable only as a supertype.
 */
package com.fendefen.unzip;

public abstract class MarkerBaseSeven {

}
