/*
 * Decodes an IAB consent string written in the URL-safe Base64 alphabet into '0'/'1' characters,
 * reads the purpose bits and per-vendor consents, and stores them through ConsentPrefs.
 * applyConsent saves the GDPR flag, and parseBits fills purposeConsents and vendorConsents, either
 * from a bit field or from ranges via buildVendorConsents. saveParsedConsents then writes both.
 * The two fields outlive each call, so a parse that stops early saves the earlier values again.
 */
package com.lorrafen.consent.iab;

import android.content.Context;
import android.util.Base64;

import androidx.core.util.Pair;

import com.lorrafen.consent.log.ConsentLog;

import java.util.ArrayList;
import java.util.List;

public class IabConsentParser {
	private final Context context;
	private int maxVendorId;
	private VendorSection header;
	private String purposeConsents = "";
	private String vendorConsents = "";

	public IabConsentParser(Context context) {
		this.context = context;
		// Every construction marks a consent tool as present, before any string is parsed.
		ConsentPrefs.saveCmpPresent(context, true);
	}

	public void applyConsent(Pair<String, SubjectToGdpr> iabConsent) {
		// The GDPR flag is saved first, so it is stored even if the string then fails to decode.
		ConsentPrefs.saveSubjectToGdpr(context, iabConsent.second);
		parseConsentString(iabConsent.first);
	}

	private void parseConsentString(String iabConsentString) {
		String replacedString;
		byte[] bytes;
		try {
			// Maps the URL-safe characters to the standard alphabet. The raw string is saved
			// before decoding, so an undecodable string is still stored while the parsed purpose
			// and vendor values are not written.
			replacedString = iabConsentString.replaceAll("_", "/").replaceAll("-", "+");
			ConsentPrefs.saveConsentString(context, iabConsentString);
			bytes = Base64.decode(replacedString, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			ConsentLog.logSevere("Error parsing IABConsentString. " + e.getLocalizedMessage());
			return;
		}

		StringBuilder builder = toBitString(bytes);
		ConsentLog.logInfo("IABConsentString is " + replacedString);
		parseBits(builder);
		saveParsedConsents();
	}

	private void saveParsedConsents() {
		ConsentPrefs.savePurposeConsents(context, purposeConsents);
		ConsentPrefs.saveVendorConsents(context, vendorConsents);
	}

	/**
	 * Reads the purpose consents and the vendor consents (bit field or range encoded) from the bit string.
	 */
	private void parseBits(StringBuilder bitsString) {
		int len = bitsString.length();
		// Layout read here: purposes in bits 132 to 155 (24 bits), max vendor id in bits 156 to
		// 171 (16 bits), and the encoding flag at bit 172. An empty string empties the purpose and
		// vendor fields; with 1 to 172 bits they keep their current values.
		if (len == 0) {
			purposeConsents = "";
			vendorConsents = "";
		}
		if (len > 172) {
			maxVendorId = parseBinary(bitsString.substring(156, 172));
			char bitFieldEncoding = bitsString.charAt(172);
			if (bitFieldEncoding == '0') {
				// On overrun this returns before the purposes are set, so saveParsedConsents
				// stores the previous purpose and vendor strings together.
				if (173 + maxVendorId > len) {
					ConsentLog.logSevere("Error parsing IABConsentString. Vendor bit field exceeds consent string length.");
					return;
				}
				purposeConsents = bitsString.substring(132, 156);
				// With maxVendorId 3 and 180 bits, 176 is within length, and vendorConsents is
				// bits 173 to 175, one character per vendor id starting at 1.
				vendorConsents = bitsString.substring(173, 173 + maxVendorId);
			} else {
				purposeConsents = bitsString.substring(132, 156);
				// 186 is 173 plus the default-consent bit and the 12-bit entry count; below that
				// the purposes are set but vendorConsents keeps its previous value.
				if (len >= 174 + 12) {
					header = new VendorSection();
					char defaultConsent = bitsString.charAt(173);
					header.setDefaultConsent(defaultConsent);
					int numEntries = parseBinary(bitsString.substring(174, 186));
					header.setNumEntries(numEntries);
					int start = 186;
					int end;
					for (int i = 0; i < numEntries; i++) {
						// Each early return skips buildVendorConsents, so vendorConsents stays
						// unchanged while the purposes are already updated.
						if (start >= len) {
							ConsentLog.logSevere("Error parsing IABConsentString. Vendor range entries exceed consent string length.");
							return;
						}
						final char singleOrRange = bitsString.charAt(start);
						// Length after the flag bit: one 16-bit id for a single vendor, or a
						// 16-bit start and a 16-bit end for a range.
						final int entryLength = singleOrRange == '0' ? 16 : 32;
						if (start + 1 + entryLength > len) {
							ConsentLog.logSevere("Error parsing IABConsentString. Vendor range entries exceed consent string length.");
							return;
						}
						final VendorRange entry = new VendorRange();
						header.getEntries().add(entry);
						entry.setSingleOrRange(singleOrRange);
						start++;
						if (singleOrRange == '0') {
							end = start + 16;
							entry.setSingleVendorId(bitsString.substring(start, end));
							start = end;
						} else {
							end = start + 16;
							entry.setStartVendorId(bitsString.substring(start, end));
							// For a range entry whose flag is at 186, the start id is bits 187 to
							// 202, the end id is bits 203 to 218, and the next entry begins at
							// 219.
							start = end + 16;
							entry.setEndVendorId(bitsString.substring(end, start));
						}
					}

					buildVendorConsents();
				}
			}
		}
	}

	private void buildVendorConsents() {
		// Index 0 is unused so vendor ids index the array directly; single ids outside 1 to
		// maxVendorId are dropped.
		boolean[] vendorIds = new boolean[maxVendorId + 1];
		for (VendorRange entry : header.getEntries()) {
			if (entry.getSingleOrRange() == '0') {
				int id = parseBinary(entry.getSingleVendorId());
				if (id >= 1 && id <= maxVendorId) {
					vendorIds[id] = true;
				}
			} else {
				// Range ends are clamped to 1 and maxVendorId; a range that is reversed or lies
				// wholly outside that span is skipped.
				int s = Math.max(parseBinary(entry.getStartVendorId()), 1);
				int e = Math.min(parseBinary(entry.getEndVendorId()), maxVendorId);
				if (s > e) continue;

				for (int j = s; j <= e; j++) {
					vendorIds[j] = true;
				}
			}
		}

		// Listed vendors get the opposite of the default. With maxVendorId 5, default '0' and a
		// range 2 to 3, this gives "01100".
		StringBuilder consents = new StringBuilder();
		for (int i = 1; i <= maxVendorId; i++) {
			if (vendorIds[i]) {
				consents.append(header.getDefaultConsent() != '0' ? '0' : '1');
			} else {
				consents.append(header.getDefaultConsent() == '0' ? '0' : '1');
			}
		}
		vendorConsents = consents.toString();
	}

	private StringBuilder toBitString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			for (int i = 0; i < 8; i++) {
				// Writes the most significant bit first, so byte 0xA0 becomes "10100000"; the
				// shift moves the next bit into the 128 position.
				sb.append((b & 128) == 0 ? 0 : 1);
				b <<= 1;
			}
		}
		return sb;
	}

	private int parseBinary(String binaryString) {
		return Integer.parseInt(binaryString, 2);
	}

	/**
	 * Created anew for each range-encoded parse; the entry list is made on first access, and
	 * numEntries is only read by toString.
	 */
	class VendorSection {
		private char defaultConsent;
		private int numEntries;
		private List<VendorRange> entries;

		char getDefaultConsent() {
			return defaultConsent;
		}

		void setDefaultConsent(char defaultConsent) {
			this.defaultConsent = defaultConsent;
		}

		void setNumEntries(int numEntries) {
			this.numEntries = numEntries;
		}

		List<VendorRange> getEntries() {
			if (entries == null) {
				entries = new ArrayList<>();
			}
			return entries;
		}

		@Override
		public String toString() {
			return "\ndefaultConsent=" + defaultConsent +
				"\nnumEntries=" + numEntries +
				"\nentries=" + entries;
		}
	}

	/**
	 * Keeps vendor ids as raw 16-character bit strings, which buildVendorConsents converts later.
	 */
	class VendorRange {
		private char singleOrRange;
		private String singleVendorId;
		private String startVendorId;
		private String endVendorId;

		char getSingleOrRange() {
			return singleOrRange;
		}

		void setSingleOrRange(char singleOrRange) {
			this.singleOrRange = singleOrRange;
		}

		String getSingleVendorId() {
			return singleVendorId;
		}

		void setSingleVendorId(String singleVendorId) {
			this.singleVendorId = singleVendorId;
		}

		String getStartVendorId() {
			return startVendorId;
		}

		void setStartVendorId(String startVendorId) {
			this.startVendorId = startVendorId;
		}

		String getEndVendorId() {
			return endVendorId;
		}

		void setEndVendorId(String endVendorId) {
			this.endVendorId = endVendorId;
		}

		@Override
		public String toString() {
			return "\nsingleOrRange=" + singleOrRange +
				"\nsingleVendorId=" + singleVendorId +
				"\nstartVendorId=" + startVendorId +
				"\nendVendorId=" + endVendorId;
		}
	}
}
