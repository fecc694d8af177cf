/*
 * Builds links to the app and firmware projects' issue pages and prefilled new-issue forms,
 * percent-encoding the title and description.
 */
package com.zalbemex;

import java.net.URLEncoder;

/**
 * Where the app and firmware projects live, and links into their issue boards.
 */
public final class Projects {
    /** The app project. */
    public static final String APP = "https://gitlab.com/example-group/example-app";
    /** The firmware project. */
    public static final String FIRMWARE = "https://gitlab.com/example-group/example-firmware";

    /** Whether GitHub is treated as unavailable. */
    public static final boolean GITHUB_DOWN = true;

    /** Link that opens a new issue on the project with title and description prefilled. */
    public static String newIssue(String repo, String title, String body) {
        // The brackets in issue[title] and issue[description] are sent as %5B and %5D; a title "a
        // b" becomes issue%5Btitle%5D=a%20b.
        return repo + "/-/issues/new?issue%5Btitle%5D=" + enc(title)
                + "&issue%5Bdescription%5D=" + enc(body);
    }

    public static String issues(String repo) { return repo + "/-/issues"; }

    private Projects() {}

    /** UTF-8, space as %20 rather than +. */
    static String enc(String s) {
        try {
            // Null becomes empty; a literal + was already encoded as %2B, so the replace only
            // turns the encoder's + for spaces into %20.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "";
        }
    }
}
