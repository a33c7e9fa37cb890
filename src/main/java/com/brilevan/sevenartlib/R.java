package com.brilevan.sevenartlib;

/**
 * The resource ids of the library.
 */
public final class R {

	private R() {
	}

	public static final class drawable {

		private drawable() {
		}

		public static final int shadow = 0x7f0700d7;
	}

	public static final class layout {

		private layout() {
		}

		public static final int frame = 0x7f0b001f;
		public static final int live_frame = 0x7f0b0022;
	}

	public static final class id {

		private id() {
		}

		public static final int background_image = 0x7f080044;
		public static final int preview_container = 0x7f080085;

	}
}
