package com.zalbemex;

/**
 * The build's stamped identity: version, git source and build time.
 */
public final class BuildConfig {
    public static final String UPDATE_ASSET_PREFIX = "SignalDeck";
    public static final String VERSION_NAME = "1.0.0-beta.39";
    public static final int    VERSION_CODE = 139;
    public static final String GIT_COMMIT   = "70866f42fa";
    /** The full 40-hex commit SHA (GIT_COMMIT is its 10-char prefix). */
    public static final String GIT_COMMIT_FULL = "70866f42fa1976ae0ee0b82ac05e9e973fa4cef3";
    /** Branch the build was made from. */
    public static final String GIT_BRANCH   = "release/beta.39-rc";
    /** Origin remote URL. */
    public static final String GIT_REMOTE   = "https://github.com/example-dev/SignalDeck.git";
    /** "true"/"false", or "unknown" when the working tree state is not known. */
    public static final String GIT_DIRTY    = "false";
    public static final String BUILD_TYPE   = "release";
    public static final boolean DEBUG       = false;
    /** When this build was made, in UTC. */
    public static final String BUILD_TIME_UTC = "2026-11-15T23:55:58Z";

    public static final String APPLICATION_ID = "com.zalbemex.radio";
}
