package com.renverel.whereru;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class GLocationOverlay extends GMapOverlay {

    private Context mContext = null;

    public GLocationOverlay(Drawable defaultMarker, Context context) {
        super(defaultMarker, context);
        mContext = context;
    }

    /**
     * Set the position for overlay of current location
     *
     * @param gPoint The GeoPoint of current location
     */
    public void setMyLocation(GeoPoint gPoint) {
        // Clearing first keeps at most one current-location marker in this overlay.
        clear();
        OverlayItem overlayItem = new OverlayItem(gPoint, " ",
                "    " + mContext.getString(R.string.my_location_desc) + "     ");
        addOverlay(overlayItem);
    }
}
