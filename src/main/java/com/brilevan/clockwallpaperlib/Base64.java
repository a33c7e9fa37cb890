package com.brilevan.clockwallpaperlib;

/**
 * Standard Base64 decoding of billing keys and signatures.
 */
public class Base64 {

	public static byte[] decode(String source) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(source);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
