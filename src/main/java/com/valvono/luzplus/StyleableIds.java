package com.valvono.luzplus;

/**
 * Attribute arrays for obtainStyledAttributes, each in ascending id order as it requires.
 */
public class StyleableIds {
	public static class MenuStyleables {
		/** The menu item attributes read from menu XML: 0 icon, 2 id, 7 title. */
		public static final int[] MenuItem = {
				android.R.attr.icon,
				android.R.attr.enabled,
				android.R.attr.id,
				android.R.attr.checked,
				android.R.attr.visible,
				android.R.attr.menuCategory,
				android.R.attr.orderInCategory,
				android.R.attr.title
		};

		/** 0 border on or off, 1 border colour, 2 border width, 3 shadow. */
		public static final int[] CircleImageView = {
				R.attr.border,
				R.attr.border_color,
				R.attr.border_width,
				R.attr.shadow
		};
	}
}
