package com.cybetec.model.data;

/**
 * The parts of a collection that the model holds.
 */
public class DataCollection
{
    int firstPart = Integer.MAX_VALUE;
    int lastPart = -1;
    boolean noParts;

    public static boolean isFirstPart(int part)
    {
        return part == 0;
    }

    void addPart(int part)
    {
        firstPart = Math.min(firstPart, part);
        lastPart = Math.max(lastPart, part);
    }
}
