/*
 * Represents a distance unit as the string "imperial" or "metric", chosen from a locale's country
 * or from the fixed list of both. It returns the localized long or short unit name for display.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.utils.localization.Localization;

import java.util.ArrayList;
import java.util.Locale;

public class DistanceUnit {

	public static String IMPERIAL = "imperial";
	public static String METRIC = "metric";

	private String type;
	
	public DistanceUnit(String type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		return type;
	}
	
	public static DistanceUnit getByLocale(Locale l) {
		// Imperial is the default when there is no locale or no country code.
		String type = IMPERIAL;
		
		if (l != null) {
			String country = l.getISO3Country();
			
			if (country != null) {
				// Only the ISO3 codes USA, MMR and GBR keep imperial, and all other countries get
				// metric.
				if (!country.equalsIgnoreCase("usa") && !country.equalsIgnoreCase("mmr") && !country.equalsIgnoreCase("gbr")) {
					type = METRIC;
				} else {
					type = IMPERIAL;
				}
			}
		}
		
		return new DistanceUnit(type);
	}
	
	public String getUnit(Context ctx) {
		if (ctx == null) return "";
		
		// Any type other than exactly "imperial" is shown as kilometers.
		if (type.equals(IMPERIAL)) {
			return Localization.getStringByName(ctx, "settings_metric_miles");
		} else {
			return Localization.getStringByName(ctx, "settings_metric_kilometers");
		}
	}
	
	public String getShortUnit(Context ctx) {
		if (ctx == null) return "";
		
		if (type.equals(IMPERIAL)) {
			return Localization.getStringByName(ctx, "settings_metric_miles_short");
		} else {
			return Localization.getStringByName(ctx, "settings_metric_kilometers_short");
		}
	}
	
	public static ArrayList<DistanceUnit> getAvailableUnits() {
		// A new list is built on each call, with imperial first and metric second.
		ArrayList<DistanceUnit> units = new ArrayList<DistanceUnit>();
		units.add(new DistanceUnit(IMPERIAL));
		units.add(new DistanceUnit(METRIC));
		
		return units;
	}
}
