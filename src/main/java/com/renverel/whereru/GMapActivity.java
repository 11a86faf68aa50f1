/*
 * Base map activity that holds public popup and MapView references, reports no route displayed,
 * checks network state on each resume, and leaves itemClicked empty.
 */
package com.renverel.whereru;

import android.view.View;

import com.renverel.whererulib.Util;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

public class GMapActivity extends MapActivity
{
    public View mPopView = null;
    public MapView mMapView = null;


    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Util.checkNetworkState(this, true);
    }

    public void itemClicked(int index) {
    }
}
