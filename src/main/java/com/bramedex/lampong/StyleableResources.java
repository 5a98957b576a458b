package com.bramedex.lampong;

public class StyleableResources {
	public static class AspectRatioStyleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
