package com.belrito.android.umslibrary.model;

import java.util.ArrayList;

/**
 * The features the gateway announces in its version reply, system wide and for the user's domain.
 */
public class FeatureBean {

	private ArrayList<Feature> system;
	private ArrayList<Feature> domain;

	public ArrayList<Feature> getSystem() {
		return system;
	}

	public ArrayList<Feature> getDomain() {
		return domain;
	}

	public static class Feature {

		private String name;
		private boolean enabled;
		private int level;
		private boolean extraEnabled;

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public int getLevel() {
			return level;
		}

		public boolean isExtraEnabled() {
			return extraEnabled;
		}
	}
}
