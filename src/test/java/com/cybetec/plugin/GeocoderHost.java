/*
 * A Robolectric shadow of Geocoder. Tests register an address under a name with put, and every
 * shadowed Geocoder answers getFromLocationName from that one static map.
 */
package com.cybetec.plugin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host's geocoding for the tests: the addresses that a test gives for each looked-up name.
 */
@Implements(Geocoder.class)
public class GeocoderHost
{
    /**
     * The map is static, so it is shared by all Geocoder instances. This class never clears it, so
     * an entry stays until the same name is put again.
     */
    static final Map<String, List<Address>> ADDRESSES = new HashMap<String, List<Address>>();

    static void put(String name, String street, double latitude, double longitude)
    {
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(street);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        // Replaces any earlier list stored under the name. List.of gives an immutable one-address
        // list.
        ADDRESSES.put(name, List.of(address));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults)
    {
        List<Address> list = ADDRESSES.getOrDefault(name, new ArrayList<Address>());
        // An unknown name gives an empty list. maxResults caps the count: 5 on a one-address list
        // gives that address, and 0 gives an empty list.
        return list.subList(0, Math.min(maxResults, list.size()));
    }
}
