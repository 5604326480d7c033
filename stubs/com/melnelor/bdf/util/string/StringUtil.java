package com.melnelor.bdf.util.string;

/**
 * Stand-in for the maker's bdf framework (served by no registry): only the member this project calls.
 */
public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

}
