/*
 * Stand-in for the reader maker's licensed photo decoder (a native library that no registry
 * serves). It decodes nothing: it has no licence that it could check, so wltGetBMP always refuses,
 * writes no zp.bmp and returns a failure code, and PriteriaIDcard's photo stays null.
 * Compiled for the library and its tests only; the build leaves it out of the jar.
 */
package com.ivsign.android.IDCReader;

public class IDCReaderSDK {

	/** Accepts the folder that holds base.dat and license.lic and keeps nothing; returns 0. */
	public static int wltInit(String workPath) {
		return 0;
	}

	/** Refuses: no photo is decoded and no file is written. */
	public static int wltGetBMP(byte[] wltData, byte[] license) {
		return -1;
	}
}
