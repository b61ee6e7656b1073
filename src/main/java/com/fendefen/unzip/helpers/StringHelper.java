/*
 * Joins strings with a semicolon between them and none at the end.
 */
package com.fendefen.unzip.helpers;

public class StringHelper {
    /**
     * {"a","b","c"} gives "a;b;c"; an empty array gives an empty string.
     */
    public String ArrayToString(String[] values){
        StringBuilder totalString = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if(totalString.length()+values[i].length()+1 > Integer.MAX_VALUE){
                continue;
            }

            totalString.append(values[i]);
            if (i != values.length - 1) totalString.append(";");
        }
        return totalString.toString();
    }
}
