/*
 * Declares an empty abstract class in the helpers package, with no members.
 */
package com.fendefen.unzip.helpers;

public abstract class ReservedHelperFour {
}
