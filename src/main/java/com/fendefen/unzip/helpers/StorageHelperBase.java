/*
 * Declares an empty abstract class that contributes no fields or methods.
 */
package com.fendefen.unzip.helpers;

public abstract class StorageHelperBase
{
}
