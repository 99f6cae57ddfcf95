/*
 * Keeps only the anchor and icon settings.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (Play services are not served): only what IconProvider
 * uses, the anchor and the icon of a marker.
 */
public class MarkerOptions {
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private BitmapDescriptor icon;

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
