/*
 * Plain holder for one codec's library index, id, encoder flag and name, filled by the constructor
 * in that order.
 */
package com.fendefen.unzip.nativeCompression.models;

public class NativeCodec {

    public int codecLibIndex;
    public long codecId;
    public boolean codecEncoderIsAssigned;
    public String codecName;

    public NativeCodec(int lib, long id, boolean enc, String name){
        this.codecLibIndex=lib;
        this.codecId=id;
        this.codecEncoderIsAssigned=enc;
        this.codecName=name;
    }
}
