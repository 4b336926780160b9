package com.calronix.parkingbudapest;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the map of the parking zones.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
    }
}
