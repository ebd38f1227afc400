/*
 * A template tag: its numeric id and its name.
 */
package com.cybetec.model.template;

public class Tag
{
    public final int id;
    public final String name;

    public Tag(int id, String name)
    {
        this.id = id;
        this.name = name;
    }
}
