/*
 * Compile-time identity constants for this build: package, application id, display name, channel,
 * beta flag and tag.
 */
package io.github.dalmedex;

final class BuildIdentity {
    static final String JAVA_PACKAGE = "io.github.dalmedex";
    static final String APPLICATION_ID = "io.github.dalmedex";
    static final String APP_NAME = "雷神的锤";
    static final boolean BETA = false;
    static final String CHANNEL = "release";
    static final String BUILD_TAG = "";

    private BuildIdentity() { }
}
