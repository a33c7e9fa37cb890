package com.brilevan.animatedscenelib;

public final class R {
	public static final class drawable {
		public static final int snow_1 = 2131165401;
		public static final int snow_2 = 2131165402;
		public static final int snow_3 = 2131165403;
		public static final int snow_4 = 2131165404;
		public static final int snow_5 = 2131165405;

		private drawable() {}
	}
	public static final class id {
		public static final int text_hint = 2131230907;

		private id() {}
	}
	public static final class layout {
		public static final int info = 2131427361;
		public static final int main = 2131427363;

		private layout() {}
	}
	public static final class string {
		public static final int app_name = 2131623972;
		public static final int description = 2131624000;
		public static final int hello = 2131624017;
		public static final int install_info_text = 2131624021;
		public static final int service_name = 2131624060;
		public static final int tap_here = 2131624076;

		private string() {}
	}
	public static final class xml {
		public static final int scene = 2131820590;
		public static final int wallpaper = 2131820597;

		private xml() {}
	}
	
	
	/*
	 * to prevent instantiation
	 */
	private R() {}
}
