package com.elnolor.music;

/**
 * The app's resource ids that its views read, by the names they use.
 */
final class ResourceIds {
	static final class Styleable {
		/** Indexes: 0 fixed, 1 heightRatio, 2 ratioAnchor, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
