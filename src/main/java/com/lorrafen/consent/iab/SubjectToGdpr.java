/*
 * Three GDPR applicability states, each carrying the string stored under IABConsent_SubjectToGDPR.
 */
package com.lorrafen.consent.iab;

public enum SubjectToGdpr {
	CMPGDPRUnknown("-1"),
	CMPGDPRDisabled("0"),
	CMPGDPREnabled("1");

	private final String value;

	SubjectToGdpr(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
