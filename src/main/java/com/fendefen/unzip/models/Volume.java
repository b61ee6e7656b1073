/*
 * Holds a volume's name, path and display path, set by the three-argument constructor or left null
 * by the empty one.
 */
package com.fendefen.unzip.models;

public class Volume
{
    public String name;
    public String path;

    public String displayPath;

    public Volume(String _name, String _path, String _displayPath)
    {
        name = _name;
        path = _path;
        displayPath = _displayPath;
    }

    public Volume() {}
}
