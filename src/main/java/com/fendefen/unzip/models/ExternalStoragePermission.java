/*
 * Pairs a path string with a URI string; both fields are package-private and start unset.
 */
package com.fendefen.unzip.models;

public class ExternalStoragePermission
{
    String path;
    String uri;
}
