package com.valvavia.base.util;

/**
 * Shared constants.
 */
public class AppConstants {

	/**
	 * Entries asked for in one page of a file list.
	 */
	public static final int PAGE_SIZE_LARGE = 30;
}
