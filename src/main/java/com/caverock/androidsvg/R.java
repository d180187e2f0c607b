package com.caverock.androidsvg;

public final class R {

	private R() {
		super();
	}

	public static final class attr {
		private attr() {
			super();
		}

		public static int css = 2130968994;
		public static int svg = 2130969805;
	}

	public static final class styleable {
		public static int SVGImageView_css = 0;
		public static int SVGImageView_svg = 1;

		public static int[] SVGImageView;
		static {
			SVGImageView = new int[]{2130968994, 2130969805};
		}

		private styleable() {
			super();
		}
	}
}
