package com.solravio;

/** Pure keys shared by message thread screens and persisted read marks. */
public final class MessageThreads {
    private MessageThreads() {}

    /** Stable pager key for a saved contact. */
    public static String pagerKey(long contactId) {
        return "c:" + contactId;
    }

    /**
     * If the sending contact has a saved pager entry on the RIC that aired, the
     * outgoing record files under that contact; otherwise under the page's own key.
     */
    public static String sentPageKey(int ric, String rawMessage, long fromContact,
                                     Contacts contacts) {
        if (fromContact > 0 && contacts != null && contacts.savedPagerHas(fromContact, ric)) {
            return pagerKey(fromContact);
        }
        return keyText(page(ric, rawMessage, contacts));
    }

    /** Which kind of name owns a thread. */
    public enum Kind { CONTACT, CALLSIGN, RIC, EVERYONE }

    /** Who a message thread belongs to. */
    public static final class Key {
        public final Kind kind;
        /** Contact row id when kind is CONTACT, else 0. */
        public final long contactId;
        /** Display name of the thread. */
        public final String label;
        /** RIC text for a page, callsign or "@ALL" for M17. */
        public final String address;

        public Key(Kind kind, long contactId, String label, String address) {
            this.kind = kind;
            this.contactId = contactId;
            this.label = label == null ? "" : label;
            this.address = address == null ? "" : address;
        }
    }

    /** Lookups into the saved contacts. */
    public interface Contacts {
        long byCallsign(String callsign);
        long byRic(int ric);
        String name(long id);

        /** True if the contact has a saved pager entry on this RIC. */
        default boolean savedPagerHas(long id, int ric) {
            return false;
        }
    }

    /** M17 to the whole channel ("@ALL") is the everyone thread. A callsign
     *  naming a saved contact wins over a bare callsign. */
    public static Key m17(String endpoint, String callsign, Contacts contacts) {
        if (callsign != null && callsign.equalsIgnoreCase("@ALL")) {
            return new Key(Kind.EVERYONE, 0, "M17 everyone", "@ALL");
        }
        String cs = endpoint == null ? "" : endpoint.trim().toUpperCase(java.util.Locale.US);
        long id = (contacts == null || cs.isEmpty()) ? 0 : contacts.byCallsign(cs);
        if (id > 0) return new Key(Kind.CONTACT, id, contacts.name(id), cs);
        return new Key(Kind.CALLSIGN, 0, cs.isEmpty() ? "M17" : cs, cs);
    }

    /** Endpoint to aim a reply at: "@ALL" keeps the reply broadcast. */
    public static String m17Reply(Key key) {
        return key == null ? "" : key.address;
    }

    /**
     * Thread key for outgoing records. Distinct from {@link #pagerKey}: CONTACT
     * selects a saved contact, CALLSIGN a sender name, RIC a bare capcode,
     * EVERYONE the broadcast endpoint.
     */
    public static String keyText(Key key) {
        if (key == null) return "";
        switch (key.kind) {
            case CONTACT: return "c:" + key.contactId;
            case CALLSIGN: return "call:" + key.label;
            case EVERYONE: return "everyone";
            case RIC:
            default: return "ric:" + key.address;
        }
    }

    /**
     * A persisted page key stays {@code c:<id>} only while that contact still has
     * a saved pager entry on this RIC; otherwise the key is rebuilt from the RIC.
     */
    public static String canonicalPageKey(String keyText, int ric, Contacts contacts) {
        if (keyText == null || ric < 0) return keyText;
        if (!keyText.startsWith("c:") && !keyText.startsWith("ric:")) return keyText;
        if (keyText.startsWith("c:") && contacts != null) {
            long id;
            try {
                id = Long.parseLong(keyText.substring(2));
            } catch (NumberFormatException e) {
                id = -1;
            }
            if (id > 0 && contacts.savedPagerHas(id, ric)) return keyText;
        }
        return keyText(page(ric, "", contacts));
    }

    /** Who a page thread belongs to: the contact owning the RIC, else the
     *  sender name found in the message, else the RIC. */
    public static Key page(int ric, String rawMessage, Contacts contacts) {
        long id = contacts == null ? 0 : contacts.byRic(ric);
        if (id > 0) return new Key(Kind.CONTACT, id, contacts.name(id),
                Integer.toString(ric));
        String derived = Pocsag.sender(rawMessage);
        if (derived != null) return new Key(Kind.CALLSIGN, 0, derived, derived);
        String ricText = Integer.toString(ric);
        return new Key(Kind.RIC, 0, ricText, ricText);
    }
}
