/*
 * Ranks firmware tags per device and turns a catalog into an update plan. deviceFor maps a profile
 * name to a catalog key, and rank reads a tag against that key's patterns. candidate filters
 * entries by device, release status, app version, a full sha256, base tag and a positive rank;
 * plan sorts the candidates and keeps those above the running tag. notes and sinceText render the
 * plan's change text, and shouldNotify checks its offer against the tags already announced.
 */
package com.zalbemex.radio.fw;

import com.zalbemex.Firmware;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pick an update out of a catalog, and decide whether to announce it.
 *
 * <p>Tags are ranked by {@link #rank}: 0 is the factory state, higher
 * numbers are newer own images, -1 is a tag that is not recognized.
 */
public final class FirmwareUpdates {

	private FirmwareUpdates() {}

	/* Device keys as the catalog uses them. */
	public static final String ARMOR_26_ULTRA = "ulefone-armor-26-ultra";
	public static final String ATOM_XL = "unihertz-atom-xl";

	/**
	 * Armor rank maps this exact tag to 0.
	 */
	private static final String ARMOR_FACTORY = "DMR003.UV4T.V022";
	/**
	 * Required as baseTag of every Atom update; ranked Atom tags are this tag plus one letter.
	 */
	private static final String ATOM_BASE = "DMR006.U4A.V076";
	/**
	 * FW followed by one to three digits, ranked by that number: FW12 ranks 12, and FW012 also
	 * ranks 12 because parseInt drops leading zeros.
	 */
	private static final Pattern ARMOR = Pattern.compile("DMR003\\.FW(\\d{1,3})\\.V022");
	/**
	 * One capital letter after the base: A ranks 1, C ranks 3.
	 */
	private static final Pattern ATOM = Pattern.compile("DMR006\\.U4A\\.V076([A-Z])");

	/** The catalog device key for a profile name, or null. */
	public static String deviceFor(String profileName) {
		if ("ulefone-armor26ultra".equals(profileName)) return ARMOR_26_ULTRA;
		if ("unihertz-atomxl".equals(profileName)) return ATOM_XL;
		// Any other profile name gives null, which plan and candidate treat as no device.
		return null;
	}

	/** The factory tag of a device, or an empty string. */
	public static String factoryTag(String device) {
		if (ARMOR_26_ULTRA.equals(device)) return ARMOR_FACTORY;
		if (ATOM_XL.equals(device)) return ATOM_BASE;
		return "";
	}

	/** Is the tag one of this device's own images: a ranked update, or on
	 * the Armor a stub tag? */
	public static boolean ownImage(String device, String tag) {
		if (tag == null || device == null) return false;
		// Rank 0, the factory state, is not an own image; on the Armor, Firmware.stubTag tags
		// count even without a rank.
		return rank(device, tag) > 0
				|| (ARMOR_26_ULTRA.equals(device) && Firmware.stubTag(tag));
	}

	/** The rank of a tag for a device: 0 is the factory state, higher is
	 * newer; -1 means unknown. */
	public static int rank(String device, String tag) {
		if (tag == null || device == null) return -1;
		// Only outer whitespace is ignored; matching is case-sensitive and covers the whole tag.
		String t = tag.trim();
		if (ARMOR_26_ULTRA.equals(device)) {
			if (ARMOR_FACTORY.equals(t)) return 0;
			Matcher m = ARMOR.matcher(t);
			return m.matches() ? Integer.parseInt(m.group(1)) : -1;
		}
		if (ATOM_XL.equals(device)) {
			Matcher m = ATOM.matcher(t);
			if (m.matches()) return m.group(1).charAt(0) - 'A' + 1;
			/* A known AGold tag counts as the factory state. */
			return AgoldFirmware.variant(t) == AgoldFirmware.Variant.KNOWN ? 0 : -1;
		}
		return -1;
	}

	/* The base tag an update image for this device has to be built on. */
	static String baseOf(String device) {
		return ARMOR_26_ULTRA.equals(device) ? ARMOR_FACTORY : ATOM_XL.equals(device) ? ATOM_BASE : null;
	}

	/** May an entry be offered to this phone at all? */
	public static boolean candidate(FirmwareCatalog.Image img, String device, int appVersionCode) {
		// Factory entries are never offered as updates.
		if (img == null || device == null || !device.equals(img.device) || img.factory) return false;
		/* Only released entries are offered. */
		if (!"released".equals(img.status) && !"released-min".equals(img.status)) return false;
		// Both statuses then go through FirmwareCatalog.offered, which weighs the entry's minimum
		// app version against this app's.
		if (!FirmwareCatalog.offered(img.status, img.minAppVersionCode, appVersionCode)) return false;
		/* An entry without a full sha256 cannot be verified. */
		if (img.sha256 == null || img.sha256.length() != 64) return false;
		String base = baseOf(device);
		// A device without a base skips this test, but such a device never gets a positive rank
		// either.
		if (base != null && !base.equals(img.baseTag)) return false;
		return rank(device, img.tag) > 0;
	}

	/** Outcome for one phone against one catalog. */
	public static final class Plan {
		/** The top candidate; null when there is none. */
		public FirmwareCatalog.Image newest;
		/** The entry to offer: the first of {@link #since}. */
		public FirmwareCatalog.Image offer;
		/** Every candidate ranked above what is running, newest first. */
		public final List<FirmwareCatalog.Image> since = new ArrayList<>();
		/** True when the radio already answers to the newest tag. */
		public boolean current;
	}

	/** Plan an update from the tag the radio holds. */
	public static Plan plan(List<FirmwareCatalog.Image> images, String device, String installedTag,
			int appVersionCode) {
		Plan p = new Plan();
		// Null inputs give an empty plan: no newest, no offer, current false.
		if (images == null || device == null) return p;
		List<FirmwareCatalog.Image> all = new ArrayList<>();
		for (FirmwareCatalog.Image img : images)
			if (candidate(img, device, appVersionCode)) all.add(img);
		/* Descending by rank; ties keep catalog order. */
		all.sort((a, b) -> Integer.compare(rank(device, b.tag), rank(device, a.tag)));
		// newest is set before the installed tag is looked at, so it survives the early returns
		// below.
		if (!all.isEmpty()) p.newest = all.get(0);
		String installed = installedTag == null ? "" : installedTag.trim();
		if (installed.isEmpty()) return p;
		int at = rank(device, installed);
		/* An unrecognized running tag gets no update steps. */
		if (at < 0) return p;
		for (FirmwareCatalog.Image img : all)
			if (rank(device, img.tag) > at && !img.tag.equals(installed)) p.since.add(img);
		if (!p.since.isEmpty()) p.offer = p.since.get(0);
		// Compares tags, not ranks: true only when the top candidate is exactly what runs.
		p.current = p.newest != null && p.newest.tag.equals(installed);
		return p;
	}

	/** One entry's notes: the summary, then a bullet per change. */
	public static String notes(FirmwareCatalog.Image img) {
		if (img == null) return "";
		StringBuilder remark = new StringBuilder();
		if (img.summary != null && !img.summary.trim().isEmpty()) remark.append(img.summary.trim());
		for (String ch : img.changes)
			if (ch != null && !ch.trim().isEmpty())
				remark.append(remark.length() == 0 ? "" : "\n").append("• ").append(ch.trim());
		return remark.toString();
	}

	/** The notes of every step after the offered one, in one text, cut
	 * after maxChars. */
	public static String sinceText(Plan p, int maxChars) {
		StringBuilder out = new StringBuilder();
		/* Index 0 is the offered entry itself. */
		for (int i = 1; i < p.since.size(); i++) {
			FirmwareCatalog.Image img = p.since.get(i);
			out.append("▸ ").append(img.tag).append('\n').append(notes(img)).append("\n\n");
			// The cut comes once an entry pushes the length past maxChars: the text is cut to
			// maxChars and an ellipsis added, so it can hold maxChars + 1 characters.
			if (out.length() > maxChars) {
				out.setLength(maxChars);
				out.append('…');
				break;
			}
		}
		// trim drops the blank lines after the last entry; an empty since, or one holding only the
		// offer, gives "".
		return out.toString().trim();
	}

	/** Decide about a notice: only when enabled, the plan holds an offer,
	 * and that offer's tag was not announced before. */
	public static boolean shouldNotify(Plan p, boolean enabled, Set<String> announced) {
		if (!enabled || p == null || p.offer == null) return false;
		// A null announced set means nothing was announced yet, so the offer is announced.
		return announced == null || !announced.contains(p.offer.tag);
	}
}
