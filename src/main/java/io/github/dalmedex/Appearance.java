/*
 * Builds a light or dark color palette from the saved "appearance" setting and the system night
 * mode. It also provides helpers for dp sizes, rounded backgrounds, drawables looked up by
 * resource name, window bar styling that matches the palette, and the text, card and button views
 * that the setup guide and the settings screen build their pages from.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Appearance {
    final boolean dark;
    final int bg;
    final int card;
    final int key;
    final int text;
    final int muted;
    final int accent;
    final int line;
    final int rightDots;

    Appearance(Context context) {
        String mode = AppPreferences.get(context).getString("appearance", "system");
        boolean systemDark = (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Only "dark", or "system" while the system is in night mode, selects the dark palette;
        // any other stored value is treated as light.
        dark = "dark".equals(mode) || ("system".equals(mode) && systemDark);
        bg = dark ? 0xFF10151E : 0xFFF3F5F8;
        card = dark ? 0xFF1B2330 : 0xFFFFFFFF;
        key = dark ? 0xFF263142 : 0xFFE4EAF1;
        text = dark ? 0xFFEDF3FB : 0xFF172536;
        muted = dark ? 0xFF8E9FB5 : 0xFF64758B;
        accent = dark ? 0xFF8FE3BE : 0xFF19775B;
        line = dark ? 0xFF2C3849 : 0xFFDBE3EC;
        rightDots = dark ? 0xFF6FA98F : 0xFF6BA391;
    }

    /**
     * Scales by display density and rounds to the nearest pixel.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * The name must exist as a drawable in this package. mutate gives the result its own state, so
     * setTint calls don't change other copies of that drawable.
     */
    static Drawable drawable(Context context, String name) {
        return context.getDrawable(
                context.getResources().getIdentifier(name, "drawable", context.getPackageName()))
                .mutate();
    }

    static Drawable logo(Context context) {
        return drawable(context, "personal_logo_blue");
    }

    static Drawable gear(Context context, int color) {
        Drawable drawable = drawable(context, "ic_settings");
        drawable.setTint(color);
        return drawable;
    }

    static Drawable imeSwitcher(Context context) {
        return context.getDrawable(R.drawable.ic_ime_switcher).mutate();
    }

    /**
     * Paints the status and navigation bars with bg. It clears the light-bar flags in dark mode,
     * giving light icons, and sets them otherwise, giving dark icons; the other visibility flags
     * are kept.
     */
    void window(Activity activity) {
        activity.getWindow().setStatusBarColor(bg);
        activity.getWindow().setNavigationBarColor(bg);
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        int lightSystemBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(dark ? flags & ~lightSystemBars : flags | lightSystemBars);
        // A radius of 0 makes this a plain rectangle in bg.
        activity.getWindow().setBackgroundDrawable(rounded(bg, 0));
    }

    static TextView text(Context context, String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(context, 2), 1);
        return view;
    }

    /** A vertical card in the card color, added to parent full width, 16 dp below the last view. */
    LinearLayout card(Context context, LinearLayout parent) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 20));
        card.setBackground(rounded(this.card, dp(context, 20)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 16);
        parent.addView(card, params);
        return card;
    }

    /** A wrap-width button added to parent; primary ones are drawn in accent, the rest in key. */
    Button button(Context context, LinearLayout parent, String value, boolean primary,
                  Runnable action) {
        Button button = new Button(context);
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(primary ? bg : text);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
        button.setBackground(rounded(primary ? accent : key, dp(context, 12)));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 6);
        parent.addView(button, params);
        return button;
    }
}
