/*
 * Plain mutable holder for one job: type, ID (empty by default), progress, message, timestamps,
 * password need, outcome and outputs.
 */
package com.fendefen.unzip.models;

public class Job
{
    public String Type;
    public String ID = "";
    public double Progress;
    public String Message;
    public boolean InProgress;
    public String Input;
    public long StartTimestamp;
    public long EndTimestamp;
    public boolean RequiresPassword;
    public boolean Success;
    public String OutputParents;
    public String OutputChildren;
}
