/*
 * Works out where and how a reply to a page is sent, packing the result into a route record. plan
 * is the only way to build one. With a PagerSpec it takes the spec's mode, baud and sign flag,
 * then picks the first nonzero of the saved, heard/sent and last-used frequencies. Without one it
 * takes mode and baud from the one-shot arguments and skips the saved step. ready then tells the
 * caller whether the route has a frequency and at least one RIC.
 */
package com.solravio;

/**
 * ONE routing decision: WHERE a reply to a page goes. A {@link PagerSpec} wins; else the
 * heard/sent frequency; else the last-used frequency; else there is no route.
 *
 * Pure and Android-free.
 */
public final class PageReply {

    /** Reply frequency in Hz; 0 = none. */
    public final long hz;
    /** {@link PagerSpec#func}: ALPHA, NUMERIC or TONE. */
    public final int func;
    /** Baud rate (512/1200/2400). */
    public final int baud;
    /**
     * True only for an ALPHA spec with its sign flag set; plan always leaves it false without a
     * spec.
     */
    public final boolean sign;
    /** Where the frequency came from. */
    public final Source source;
    /** RICs to page. */
    public final int[] rics;
    /** Pager name. */
    public String name = "";
    /** Pager id. */
    public long pagerId;

    /**
     * SAVED, HEARD, SENT and LAST name the step of plan that supplied hz; NONE means every
     * candidate was zero or less.
     */
    public enum Source { SAVED, HEARD, SENT, LAST, NONE }

    private PageReply(int[] rics, int func, int baud, long hz, boolean sign, Source source) {
        this.rics = rics; this.func = func; this.baud = baud; this.hz = hz; this.sign = sign; this.source = source;
    }

    /** Route exists and the reply can be keyed now (frequency > 0 and someone to ring). */
    public boolean ready() { return source != Source.NONE && hz > 0 && rics.length > 0; }

    public boolean toneOnly() { return func == PagerSpec.TONE; }

    /**
     * @param spec         the pager spec, or null when there is none
     * @param ricsFromPage explicit RIC list; when null or empty, {@code keyRic} is used
     * @param keyRic       the RIC on the page
     * @param specHeardHz  the heard or sent frequency (0 = none)
     * @param specHeard    true when {@code specHeardHz} was heard, false when it was sent
     * @param oneShotMode  without a spec: 0 selects NUMERIC, anything else ALPHA
     * @param oneShotBaud  without a spec: the baud rate
     * @param lastHz       the last-used frequency (0 = none)
     */
    public static PageReply plan(PagerSpec spec, int[] ricsFromPage, int keyRic,
                                 long specHeardHz, boolean specHeard,
                                 int oneShotMode, int oneShotBaud, long lastHz) {
        if (spec != null) {
            // An explicit RIC list wins; otherwise keyRic is used only if in range, so a negative
            // keyRic gives an empty list and ready() is false.
            int[] rics = ricsFromPage != null && ricsFromPage.length > 0 ? ricsFromPage
                    : (valid(keyRic) ? new int[]{keyRic} : new int[0]);
            // saved frequency first, then the heard/sent one, then the last-used one
            long hz = spec.hz > 0 ? spec.hz : specHeardHz > 0 ? specHeardHz : lastHz;
            // Example: spec.hz 0 and specHeardHz 146520000 with specHeard false give hz 146520000
            // and Source SENT; all three at zero give NONE.
            Source src = hz <= 0 ? Source.NONE
                    : spec.hz > 0 ? Source.SAVED : specHeardHz > 0 ? (specHeard ? Source.HEARD : Source.SENT) : Source.LAST;
            return new PageReply(rics, spec.func, speed(spec.baud), hz,
                    spec.sign && spec.func == PagerSpec.ALPHA, src);
        }
        int[] rics = ricsFromPage != null && ricsFromPage.length > 0 ? ricsFromPage
                : (valid(keyRic) ? new int[]{keyRic} : new int[0]);
        // oneShotMode chooses only the mode here, never the frequency.
        int func = oneShotMode == 0 ? PagerSpec.NUMERIC : PagerSpec.ALPHA;
        if (specHeardHz > 0)
            return new PageReply(rics, func, speed(oneShotBaud), specHeardHz, false, specHeard ? Source.HEARD : Source.SENT);
        if (lastHz > 0) return new PageReply(rics, func, speed(oneShotBaud), lastHz, false, Source.LAST);
        return new PageReply(rics, func, speed(oneShotBaud), 0, false, Source.NONE);  // no frequency anywhere
    }

    /**
     * Any rate other than 512 or 2400 falls back to 1200, so 9600 or 0 become 1200.
     */
    static int speed(int code) { return code == 512 || code == 2400 ? code : 1200; }
    /**
     * Accepts 0 through 0x1FFFFF, the range of a 21-bit value.
     */
    public static boolean valid(int ric) { return ric >= 0 && ric <= 0x1FFFFF; }
}
