/*
 * Builds component and input-method id strings for this package and tells which package names and
 * ids belong to the app or its beta build.
 */
package io.github.dalmedex;

final class AppIdentity {
    static final String PACKAGE = "io.github.dalmedex";
    static final String JAVA_PACKAGE = "io.github.dalmedex";
    static final String NAME = "雷神的锤";
    static final String MOUSE_NAME = "Thor Panel Mouse";
    static final String KEYBOARD_NAME = "Thor Panel Keyboard";

    private AppIdentity() {
    }

    /**
     * Gives "package/fully.qualified.Class".
     */
    static String component(Class<?> cls) {
        return PACKAGE + "/" + cls.getName();
    }

    /**
     * Classes under JAVA_PACKAGE get the short "package/.Class" form, for example
     * io.github.dalmedex.Foo becomes "io.github.dalmedex/.Foo"; other classes fall back to the
     * full form.
     */
    static String imeComponent(Class<?> cls) {
        String name = cls.getName();
        if (!name.startsWith(JAVA_PACKAGE + ".")) {
            return component(cls);
        }
        return PACKAGE + "/" + name.substring(JAVA_PACKAGE.length());
    }

    static boolean isClientPackage(String packageName) {
        return PACKAGE.equals(packageName) || "io.github.dalmedex.beta".equals(packageName);
    }

    static boolean isOwnIme(String id) {
        return id != null && id.startsWith(PACKAGE + "/");
    }

    /**
     * Splits at the first slash; slash > 0 rejects ids with an empty package part.
     */
    static boolean isClientIme(String id) {
        if (id == null) return false;
        int slash = id.indexOf('/');
        return slash > 0 && isClientPackage(id.substring(0, slash));
    }
}
