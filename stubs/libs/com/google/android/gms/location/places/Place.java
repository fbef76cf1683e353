// Stand-in for Play services' place model (com.google.android.gms.location.places.Place, not served): the members the app reads.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
