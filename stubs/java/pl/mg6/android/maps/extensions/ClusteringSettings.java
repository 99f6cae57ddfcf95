/*
 * Only the icon callback interface.
 */
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the Android Maps Extensions' ClusteringSettings (not served): only the
 * IconDataProvider interface that IconProvider implements.
 */
public class ClusteringSettings {

	public interface IconDataProvider {
		MarkerOptions getIconData(int markersCount);
	}
}
