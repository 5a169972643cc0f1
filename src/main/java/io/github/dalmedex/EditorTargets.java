/*
 * Decides whether an editor field counts as a local text target. Fields with no package or with a
 * null input class are rejected, and any package other than the remote one is accepted. Within the
 * remote package the field id is resolved to its resource name, and only the two named input views
 * are excluded.
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

final class EditorTargets {
    private static final String REMOTE_PACKAGE = "com.netease.uuremote";

    static boolean isRemoteView(String packageName, String resourceName) {
        return REMOTE_PACKAGE.equals(packageName)
                && ((REMOTE_PACKAGE + ":id/inputView").equals(resourceName)
                || (REMOTE_PACKAGE + ":id/deviceInputView").equals(resourceName));
    }

    static boolean isLocal(Context context, EditorInfo info) {
        // An empty package name is rejected the same way as a missing one, before any resource
        // lookup.
        if (info == null || info.packageName == null || info.packageName.isEmpty()
                || (info.inputType & InputType.TYPE_MASK_CLASS)
                == InputType.TYPE_NULL) {
            return false;
        }
        if (!REMOTE_PACKAGE.equals(info.packageName)) {
            return true;
        }
        try {
            Resources resources = context.getPackageManager()
                    .getResourcesForApplication(info.packageName);
            String resourceName = resources.getResourceName(info.fieldId);
            return !isRemoteView(info.packageName, resourceName);
        } catch (
                PackageManager.NameNotFoundException
                        | Resources.NotFoundException ignored
        ) {
            // If the package or the field's resource cannot be resolved, the field is treated as
            // local.
            return true;
        }
    }
}
