package com.cybetec.util.device;

import android.location.Location;

public class LocationUtils
{
    // "lat,lng" as {lat, lng}, or null when it doesn't parse
    public static double[] convertCoordinates(String value)
    {
        try {
            String[] parts = value.split(",");
            return new double[]{ Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
        }
        catch (Exception e) {
            return null;
        }
    }

    // the distance in km, or in miles when asked
    public static float distanceToObject(double lat1, double lng1, double lat2, double lng2, boolean miles)
    {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0] / (miles ? 1609.344f : 1000f);
    }
}
