// Stand-in for Play services' place picker (com.google.android.gms.location.places.ui.PlacePicker, not served):
// the picker screen is whatever answers the intent; the chosen place comes back as extras "name", "address", "latitude", "longitude".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static class IntentBuilder {
        public Intent build(Activity activity) {
            return new Intent(ACTION);
        }
    }

    public static Place getPlace(Context context, Intent data) {
        final String name = data.getStringExtra("name"), address = data.getStringExtra("address");
        final LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        return new Place() {
            public CharSequence getName() { return name; }
            public CharSequence getAddress() { return address; }
            public LatLng getLatLng() { return latLng; }
        };
    }
}
