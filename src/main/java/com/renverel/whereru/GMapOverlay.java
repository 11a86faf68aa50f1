/*
 * Keeps a list of markers for a Google Maps MapView, centring each marker drawable on its point,
 * and shows a pop view with the tapped item's title and snippet. Adding, removing or clearing
 * items calls populate() so the base overlay rebuilds its items through createItem and size. Taps
 * go to the activity held in mContext, which must be a GMapActivity or the casts throw. Touch
 * tracking records the press point and hides the pop view when a release was not a drag.
 */
package com.renverel.whereru;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class GMapOverlay extends ItemizedOverlay<OverlayItem> {

	private static final String LOG_TAG = "GMapOverlay";
	
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	
	private Context mContext = null;
	
	/**
	 * Written only by onTouchEvent: mX and mY hold the ACTION_DOWN point, and mMove turns true
	 * past the drag threshold and is reset on ACTION_UP.
	 */
	private boolean mMove = false; // drag | click
	private float mX = 0;
	private float mY = 0;
	
	public GMapOverlay(Drawable defaultMaker, Context context) {
		super(boundCenter(defaultMaker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		
		/*
		 * set view to center, to let pop overlay right.
		 */
		Drawable maker = overlay.getMarker(0);
		// Items with no marker of their own are left as they are and use the default marker bound
		// in the constructor.
		if(maker != null) {
			overlay.setMarker(boundCenter(maker));
		}		
		mOverlays.add(overlay);
		// populate must follow each change to the list, or the base overlay keeps its old item
		// set.
		populate();
	}
	
	public void removeOverlay(OverlayItem overlay) {
		mOverlays.remove(overlay);
		Log.d(LOG_TAG, "removeOverlay " + mOverlays.size());
		populate();
	}
	
	public void changeMarker(int location, Drawable marker) {
		// An out-of-range index is silently ignored.
		if((location >= 0) && (location < mOverlays.size())) {
			mOverlays.get(location).setMarker(boundCenter(marker));
		}
	}
		
	public void clear() {
		mOverlays.clear();
		Log.d(LOG_TAG, "clear " + mOverlays.size());
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		GMapActivity gmapAct = ((GMapActivity)mContext);
		gmapAct.itemClicked(index);
		
		if(gmapAct.mPopView != null) {
			OverlayItem item = mOverlays.get(index);
			
			// The pop view must already carry MapView.LayoutParams; setting its geo point and
			// calling updateViewLayout anchors it at the tapped item.
			MapView.LayoutParams geo = (MapView.LayoutParams) gmapAct.mPopView.getLayoutParams();
			geo.point = item.getPoint();
			gmapAct.mMapView.updateViewLayout(gmapAct.mPopView, geo);
			
			gmapAct.mPopView.setVisibility(View.VISIBLE);
			TextView title = (TextView) gmapAct.findViewById(R.id.popview_text_title);
			TextView text = (TextView) gmapAct.findViewById(R.id.popview_text_desc);
			title.setText(item.getTitle());
			text.setText(item.getSnippet());
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final int action = event.getAction();		
		
		if(action == MotionEvent.ACTION_DOWN) {
			mX = event.getX();
			mY = event.getY();
		} else if(action == MotionEvent.ACTION_UP) {
			if(mMove) {
				mMove = false;
			} else {
				if(((GMapActivity)mContext).mPopView != null) {
					int visible = ((GMapActivity)mContext).mPopView.getVisibility();
					if(visible == View.VISIBLE) {
						((GMapActivity)mContext).mPopView.setVisibility(View.GONE);
					}
				}
			}
		} else if(action == MotionEvent.ACTION_MOVE) {
			// A drag is flagged when X or Y moves by more than 10 either way from the ACTION_DOWN
			// point; shorter moves still count as a click and hide the pop view on ACTION_UP.
			if(Math.abs(event.getX() - mX) > 10.0 || Math.abs(event.getY() - mY) > 10.0) {
				mMove = true;
			}
		}
		// Leaving the event unconsumed lets the map still handle it.
		return false;
	}	
}
