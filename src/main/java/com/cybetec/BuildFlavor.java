package com.cybetec;

/**
 * The flavours of the app; this version is the kids' one.
 */
public enum BuildFlavor
{
    KIDS, SPORT_1, AIR_DOCTOR;

    private static final BuildFlavor CURRENT = KIDS;

    public boolean isCurrent()
    {
        return this == CURRENT;
    }
}
