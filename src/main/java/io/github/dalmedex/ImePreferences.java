/*
 * Stores and resolves which enabled input method the app forwards to, and keeps related settings
 * in step. resolve() picks the target by falling back from the saved id to the system default and
 * then to a built-in id. save() persists the choice and rewrites the relay input method's single
 * subtype label, so the system picker shows the target's name. reconcileDefault() clears a
 * separate "lowerDefault" flag once the system default belongs to another app and routing is not
 * in place. routingReady() checks the settings and permission that routing needs.
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.List;

final class ImePreferences {
    static final String DEFAULT =
        "com.tencent.wetype/.plugin.hld.WxHldService";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("preferred_ime", Context.MODE_PRIVATE);
    }

    /**
     * Drops enabled methods whose package AppIdentity.isClientPackage accepts, so resolve() and
     * isEnabledTarget() can never pick them.
     */
    static List<InputMethodInfo> available(Context context) {
        List<InputMethodInfo> result = new ArrayList<>();
        for (InputMethodInfo method : context.getSystemService(InputMethodManager.class)
                .getEnabledInputMethodList()) {
            if (!AppIdentity.isClientPackage(method.getPackageName())) result.add(method);
        }
        return result;
    }

    static boolean isEnabledTarget(Context context, String imeId) {
        if (imeId == null) return false;
        for (InputMethodInfo method : available(context)) {
            if (imeId.equals(method.getId())) return true;
        }
        return false;
    }

    static InputMethodInfo resolve(Context context) {
        List<InputMethodInfo> methods = available(context);
        String saved = prefs(context).getString("id", null);
        String current = Settings.Secure.getString(
            context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD
        );
        // Candidates are tried in order: saved id, current system default, then DEFAULT. The first
        // one that is still available wins.
        for (String id : new String[] {saved, current, DEFAULT}) {
            if (id == null) continue;
            for (InputMethodInfo method : methods) {
                if (id.equals(method.getId())) {
                    // The match is persisted only when nothing was saved yet, so a saved id that
                    // is no longer available stays stored while another method is returned.
                    if (saved == null) save(context, method.getId());
                    return method;
                }
            }
        }
        // If no candidate is available, the first available method is used, or null when the list
        // is empty.
        return methods.isEmpty() ? null : methods.get(0);
    }

    static void save(Context context, String imeId) {
        prefs(context).edit().putString("id", imeId).apply();
        updatePickerName(context, imeId);
    }

    static boolean isDefault(Context context) {
        return prefs(context).getBoolean("lowerDefault", false);
    }

    static void setDefault(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("lowerDefault", enabled).apply();
    }

    static void reconcileDefault(Context context) {
        // Nothing changes while the flag is off or while a routing session or panel is active.
        if (!isDefault(context) || RoutingClient.hasSession() || PanelSession.isActive()) return;
        String current = Settings.Secure.getString(
            context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD
        );
        // A null default, or one in this app's own package, keeps the flag.
        if (current == null || current.startsWith(context.getPackageName() + "/")) return;
        PanelRegionPolicy.Route route = Displays.panelRoute(context);
        boolean routed;
        // THOR routes need "ime_fixed" to be non-zero. Other routes need the native routing to
        // match the route's remote and panel ids and "ime_show_on_second" to be exactly 1.
        if (route.source == PanelRegionPolicy.RouteSource.THOR) {
            routed = Settings.System.getInt(
                context.getContentResolver(), "ime_fixed", 0
            ) != 0;
        } else {
            routed = NativeImeRouting.matches(
                context, route.remoteId, route.panelId
            ) && Settings.System.getInt(
                context.getContentResolver(), "ime_show_on_second", 0
            ) == 1;
        }
        if (!routed) setDefault(context, false);
    }

    static void updatePickerName(Context context, String imeId) {
        for (InputMethodInfo method : available(context)) {
            if (!method.getId().equals(imeId)) continue;
            CharSequence label = method.loadLabel(context.getPackageManager());
            // Subtype extra values are a comma-separated key=value list, so ASCII ',' and '=' in
            // the label are swapped for full-width forms that cannot split it.
            String name = ("雷神的锤「" + label + "」")
                .replace(',', '，').replace('=', '＝');
            String extra = "UntranslatableReplacementStringInSubtypeName=" + name;
            // The update is skipped when the relay already has exactly this one subtype with the
            // same extra value, avoiding a redundant system call.
            for (InputMethodInfo relay : context.getSystemService(InputMethodManager.class)
                    .getInputMethodList()) {
                if (RelayIme.ID.equals(relay.getId())
                        && relay.getSubtypeCount() == 1
                        && extra.equals(relay.getSubtypeAt(0).getExtraValue())
                        && !relay.getSubtypeAt(0).overridesImplicitlyEnabledSubtype()) return;
            }
            InputMethodSubtype subtype = new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeId(name.hashCode() == 0 ? 0x54484F52 : name.hashCode())
                .setSubtypeMode("keyboard")
                .setSubtypeLocale("zh_CN")
                .setSubtypeNameResId(context.getResources().getIdentifier(
                    "relay_name", "string", context.getPackageName()
                ))
                .setSubtypeExtraValue(extra)
                .setOverridesImplicitlyEnabledSubtype(false)
                .setIsAsciiCapable(true)
                .build();
            // A rejected update is only logged; the preference written by save() before this call
            // stays stored.
            try {
                context.getSystemService(InputMethodManager.class)
                    .setAdditionalInputMethodSubtypes(
                        RelayIme.ID, new InputMethodSubtype[] {subtype}
                    );
            } catch (RuntimeException e) {
                Log.w("DalmeDex", "Cannot update input picker label", e);
            }
            // Only the first matching method is handled, and an id that is not available changes
            // nothing.
            return;
        }
    }

    static boolean routingReady(Context context) {
        try {
            PanelRegionPolicy.Route route = Displays.panelRoute(context);
            // Overlay permission is needed only while the "inputBackground" flag, on by default,
            // is set. Unlike reconcileDefault(), a THOR route here needs "ime_fixed" to be exactly
            // 1. Both route kinds also need "ime_show_on_second" and "show_ime_with_hard_keyboard"
            // to be 1.
            return (!AppPreferences.flag(context, "inputBackground", true)
                    || Settings.canDrawOverlays(context))
                && (route.source == PanelRegionPolicy.RouteSource.THOR
                    ? Settings.System.getInt(context.getContentResolver(), "ime_fixed", 0) == 1
                    : NativeImeRouting.matches(context, route.remoteId, route.panelId))
                && Settings.System.getInt(
                    context.getContentResolver(), "ime_show_on_second", 0
                ) == 1
                && Settings.Secure.getInt(
                    context.getContentResolver(),
                    "show_ime_with_hard_keyboard",
                    0
                ) == 1;
        } catch (RuntimeException e) {
            // Any runtime failure while reading the route or the settings counts as not ready.
            return false;
        }
    }
}
