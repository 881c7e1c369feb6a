/*
 * Keeps targeting values as process-wide statics read through getters. Gender defaults to UNKNOWN
 * and every other value to null. Both the birthday string and the age are derived from the single
 * stored birth date.
 */
package com.adsmogo.util;

import java.util.GregorianCalendar;
import java.util.Set;

/**
 * User targeting handed to the networks; unset values leave each network's default.
 */
public class AdsMogoTargeting {
	public enum Gender {
		UNKNOWN, MALE, FEMALE
	}

	private static Gender gender = Gender.UNKNOWN;
	private static GregorianCalendar birthDate;
	private static String postalCode;
	private static String keywords;
	private static Set<String> keywordSet;
	private static String appName;

	public static Gender getGender() {
		return gender;
	}

	public static GregorianCalendar getBirthDate() {
		return birthDate;
	}

	public static String getBirthday() {
		if (birthDate == null)
			return null;
		// MONTH is zero-based, hence the +1; MONTH 2 with day 5 formats as the four-digit year
		// followed by 0305.
		return String.format("%04d%02d%02d", birthDate.get(GregorianCalendar.YEAR),
				birthDate.get(GregorianCalendar.MONTH) + 1, birthDate.get(GregorianCalendar.DAY_OF_MONTH));
	}

	/** -1 when the birth date is unset */
	public static int getAge() {
		if (birthDate == null)
			return -1;
		GregorianCalendar now = new GregorianCalendar();
		int age = now.get(GregorianCalendar.YEAR) - birthDate.get(GregorianCalendar.YEAR);
		// Takes one year off when today's day of the year comes before the birth day's: born on
		// day 100, checked on day 50 thirty years later, this gives 29.
		if (now.get(GregorianCalendar.DAY_OF_YEAR) < birthDate.get(GregorianCalendar.DAY_OF_YEAR))
			age--;
		return age;
	}

	public static String getPostalCode() {
		return postalCode;
	}

	public static String getKeywords() {
		return keywords;
	}

	public static Set<String> getKeywordSet() {
		return keywordSet;
	}

	public static String getAppName() {
		return appName;
	}
}
