/*
 * Browse result holder: ResultCode stays -1 until set, and Content starts as an empty, non-null
 * array.
 */
package com.fendefen.unzip.nativeCompression.models;

import org.json.JSONArray;

public class NativeBrowseResult {
    public int ResultCode=-1;
    public JSONArray Content=new JSONArray();
}
