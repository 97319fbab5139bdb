// Stands in for SmallAppWindow of Sony's Small Apps SDK: the window a Small App's host shows it in.
package com.sony.smallapp;

public class SmallAppWindow {

	public static class Attributes {
		public int width;
		public int height;
		public int flags;
	}

	private Attributes mAttributes = new Attributes();

	public Attributes getAttributes() {
		return mAttributes;
	}

	public void setAttributes(Attributes attributes) {
		mAttributes = attributes;
	}
}
