/*
 * Describes a theme carried as JSON through Gson: a nested ColorScheme, a nested FontSize and a
 * font style string, each under its own key. It has only setters, and LoginSession holds an
 * instance under its branding key.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

/**
 * POJO Class describes the Theme configuration which is parsed from JSON
 *
 */
public class ThemeConfig {
	
	@SerializedName("color")
	private ColorScheme color;
	@SerializedName("fontSize")
	private FontSize fontSize;
	/**
	 * Kept as a raw string, with no set of allowed values enforced here.
	 */
	@SerializedName("fontStyle")
	private String fontStyle;
	
	public void setColor(ColorScheme color) {
		this.color = color;
	}
	
	public void setFontSize(FontSize fontSize) {
		this.fontSize = fontSize;
	}
	
	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}
	
	/**
	 * Holds twelve named colors, each as a string exactly as it appears in the JSON; nothing here
	 * parses or checks the value.
	 */
	public static class ColorScheme {
		
		/**
		 * The JSON keys start with a capital letter while the Java fields start lowercase, so
		 * these annotations are what make the names match. Removing one would change that field's
		 * key.
		 */
		@SerializedName("PrimaryButton")
		private String primaryButton;
		@SerializedName("PrimaryBackground")
		private String primaryBackground;
		@SerializedName("ContentBackground")
		private String contentBackground;
		@SerializedName("SymbolicGreen")
		private String symbolicGreen;
		@SerializedName("SymbolicRed")
		private String symbolicRed;
		@SerializedName("Separators")
		private String separators;
		@SerializedName("ControlBackground")
		private String controlBackground;
		@SerializedName("PrimaryText")
		private String primaryText;
		@SerializedName("PrimaryContentText")
		private String primaryContentText;
		@SerializedName("SecondaryContentText")
		private String secondaryContentText;
		@SerializedName("TertiaryContentText")
		private String tertiaryContentText;
		@SerializedName("DimmedText")
		private String dimmedText;
		
		public void setPrimaryButton (String primaryButton) {
			this.primaryButton = primaryButton;
		}
		
		public void setPrimaryBackground(String primaryBackground) {
			this.primaryBackground = primaryBackground;
		}
		
		public void setContentBackground(String contentBackground) {
			this.contentBackground = contentBackground;
		}
		
		public void setSymbolicGreen(String symbolicGreen) {
			this.symbolicGreen = symbolicGreen;
		}
		
		public void setSymbolicRed(String symbolicRed) {
			this.symbolicRed = symbolicRed;
		}
		
		public void setSeparators(String separators) {
			this.separators = separators;
		}
		
		public void setControlBackground(String controlBackground) {
			this.controlBackground = controlBackground;
		}
		
		public void setPrimaryText(String primaryText) {
			this.primaryText = primaryText;
		}
		
		public void setPrimaryContentText(String primaryContentText) {
			this.primaryContentText = primaryContentText;
		}
		
		public void setSecondaryContentText(String secondaryContentText) {
			this.secondaryContentText = secondaryContentText;
		}
		
		public void setTertiaryContentText(String tertiaryContentText) {
			this.tertiaryContentText = tertiaryContentText;
		}
		
		public void setDimmedText(String dimmedText) {
			this.dimmedText = dimmedText;
		}
		
	}
	
	/**
	 * Holds three float sizes; a key missing from the JSON leaves its field at 0.
	 */
	public static class FontSize {
		/**
		 * The field names drop the Restrictive prefix used in the JSON keys, and each setter takes
		 * the prefixed name as its parameter; for example, setLabelStyle fills the field behind
		 * the RestrictiveLabelStyle key.
		 */
		@SerializedName("RestrictiveLabelStyle")
		private float labelStyle;
		@SerializedName("RestrictiveSmallLabelStyle")
		private float smallLabelStyle;
		@SerializedName("RestrictiveButtonStyle")
		private float buttonStyle;
		
		public void setLabelStyle(float restrictiveLabelStyle) {
			labelStyle = restrictiveLabelStyle;
		}
		
		public void setSmallLabelStyle(float restrictiveSmallLabelStyle) {
			this.smallLabelStyle = restrictiveSmallLabelStyle;
		}
		
		public void setButtonStyle(float restrictiveButtonStyle) {
			this.buttonStyle = restrictiveButtonStyle;
		}
		
	}
	
}
