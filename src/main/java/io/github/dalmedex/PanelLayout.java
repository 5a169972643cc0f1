/*
 * Computes where every control of a floating panel sits for a given size and font scale, and
 * returns the positions as immutable rectangles. A static create call makes a Builder, and its
 * build method lays out the panel in order. It places the header row (title, status, optional
 * clock and battery, exit, settings, gamepad), then the side buttons, the two mode buttons and a
 * content area. It then fills the content with a touchpad or a keyboard, depending on the mode.
 * Each step checks the space left and returns early when it runs out, leaving later rectangles
 * empty and usable false.
 */
package io.github.dalmedex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All rectangles use the units of the width and height given to create. A control that was not
 * laid out holds a zero rectangle, never null, and an unfilled array has length zero.
 */
final class PanelLayout {

    /**
     * These values serve both as the mode argument of create and as the keyboard layer; the
     * builder clamps the layer into this range.
     */
    static final int LETTERS = 0;
    static final int SYMBOLS = 1;
    static final int FUNCTIONS = 2;

    /**
     * Minimum touch sizes for content controls and header controls; the builder raises both as the
     * font scale grows.
     */
    static final float MIN_TARGET = 48f;
    static final float HEADER_TARGET = 36f;
    /**
     * Lower bounds for one full-keyboard key: widths grow per row to fit the labels, and heights
     * grow with the key text size.
     */
    static final float FULL_KEY_WIDTH = 28f;
    static final float FULL_KEY_HEIGHT = 32f;

    /**
     * Chosen from the cleaned size alone: NARROW under 600 wide, WIDE_SHORT at 840 wide and under
     * 480 high, LARGE at 840 wide or 900 high, else STANDARD; e.g. 900x400 is WIDE_SHORT and
     * 700x950 is LARGE.
     */
    enum Variant { STANDARD, WIDE_SHORT, LARGE, NARROW }

    enum Battery {
        HIDDEN(0f), ICON(14f), PERCENT(48f);

        /**
         * Room reserved at font scale 1, multiplied by the font scale during layout, so HIDDEN
         * reserves nothing.
         */
        final float width;
        Battery(float width) {
            this.width = width;
        }
    }

    static final class Rect {
        final float left, top, right, bottom;
        Rect(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            // Right and bottom are clamped so a rectangle is never inverted; a negative size
            // computed during layout collapses to zero and then reports isEmpty.
            this.right = Math.max(left, right);
            this.bottom = Math.max(top, bottom);
        }
        float width() { return right - left; }
        float height() { return bottom - top; }
        float centerX() { return (left + right) / 2f; }
        float centerY() { return (top + bottom) / 2f; }
        /**
         * Bounds are half-open, so a point on the edge shared by two touching rectangles falls in
         * only one of them.
         */
        boolean contains(float x, float y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
        boolean isEmpty() { return width() <= 0f || height() <= 0f; }
    }

    /**
     * A placed key: its code, its label and its position; snapshot names each key by its code.
     */
    static final class Key {
        final int code;
        final String label;
        final Rect bounds;
        Key(int code, String label, Rect bounds) {
            this.code = code;
            this.label = label;
            this.bounds = bounds;
        }
    }

    final Variant variant;
    /**
     * True only when the mode's main content was laid out: the touchpad, the keyboard, or in
     * function mode an existing IME button.
     */
    final boolean usable;
    /**
     * Set when the keyboard used the row-by-row full layout rather than the paged grid of layer
     * keys.
     */
    final boolean fullKeyboard;
    final float width;
    final float height;
    /**
     * Already clamped by the builder to at least 1.
     */
    final float fontScale;
    final float textSp = 14f;
    /**
     * 12 when the full keyboard is drawn on a panel under 700 wide, otherwise 14.
     */
    final float keyTextSp;
    final float modeTextSp = 12f;

    final Rect clock, battery, title, status, settings, option, exit, gamepad;
    final Rect content, pad, leftButton, rightButton, speedButton, imeButton;
    /**
     * Once laid out, modes holds two rectangles, layerTabs three, and sheets two (only in symbol
     * mode, and only when there is room).
     */
    final Rect[] modes, layerTabs, sheets;
    final Rect pageBack, pageNext, pageIndicator;
    /**
     * Holds the full-keyboard keys in row order, or the current page of layer keys followed by the
     * four modifier keys.
     */
    final List<Key> keys;

    /**
     * page is clamped to 0..pageCount-1; pageCount stays 1 unless the paged keyboard needs more
     * pages.
     */
    final int layer;
    final int page;
    final int pageCount;

    /**
     * The arrays are cloned and the keys are copied into an unmodifiable list, so the layout
     * shares no container with the builder; the Rect values are immutable and are shared.
     */
    private PanelLayout(Builder b) {
        variant = b.variant;
        usable = b.usable;
        fullKeyboard = b.fullKeyboard;
        width = b.width;
        height = b.height;
        fontScale = b.fontScale;
        keyTextSp = b.keyTextSp;
        clock = b.clock;
        battery = b.battery;
        title = b.title;
        status = b.status;
        settings = b.settings;
        option = b.option;
        exit = b.exit;
        gamepad = b.gamepad;
        sheets = b.sheets.clone();
        content = b.content;
        pad = b.pad;
        leftButton = b.leftButton;
        rightButton = b.rightButton;
        speedButton = b.speedButton;
        imeButton = b.imeButton;
        modes = b.modes.clone();
        layerTabs = b.layerTabs.clone();
        pageBack = b.pageBack;
        pageNext = b.pageNext;
        pageIndicator = b.pageIndicator;
        keys = Collections.unmodifiableList(new ArrayList<>(b.keys));
        layer = b.layer;
        page = b.page;
        pageCount = b.pageCount;
    }

    // The first flag is accepted but not used.
    static PanelLayout create(float width, float height, float fontScale,
                              int mode, boolean wubi, boolean showIme,
                              int layer, int page) {
        // Passes false as the keyboard flag, which selects the FULL key table, and shows both the
        // side buttons and a gamepad button.
        return create(width, height, fontScale, mode, showIme, layer, page,
                false, false, true);
    }

    static PanelLayout create(float width, float height, float fontScale,
                              int mode, boolean showIme,
                              int layer, int page,
                              boolean commonSheet, boolean hideSide,
                              boolean showGamepad) {
        // Defaults to no clock, a hidden battery and a title at most 104 wide.
        return create(width, height, fontScale, mode, showIme, layer, page,
                commonSheet, hideSide, showGamepad, false, Battery.HIDDEN, 104f);
    }

    static PanelLayout create(float width, float height, float fontScale,
                              int mode, boolean showIme,
                              int layer, int page,
                              boolean commonSheet, boolean hideSide,
                              boolean showGamepad, boolean showClock,
                              Battery batteryMode, float titleMaxWidth) {
        // The builder fixes the size, font scale, layer and key table; build then takes the
        // choices that vary per call.
        return new Builder(width, height, fontScale, layer, commonSheet)
                .build(mode, page, showIme, hideSide, showGamepad, showClock, batteryMode, titleMaxWidth);
    }

    /**
     * Produces a text dump for comparing layouts. The first line holds the variant, size, font
     * scale, flags and page. After it comes one name:left,top,right,bottom line per rectangle, in
     * a fixed order, with keys named by their code.
     */
    String snapshot() {
        StringBuilder out = new StringBuilder();
        out.append(variant).append(' ').append(width).append('x')
                .append(height).append(" font=").append(fontScale)
                .append(" usable=").append(usable)
                .append(" full=").append(fullKeyboard)
                .append(" layer=").append(layer)
                .append(" page=").append(page).append('/').append(pageCount)
                .append('\n');
        record(out, "title", title);
        record(out, "status", status);
        record(out, "clock", clock);
        record(out, "battery", battery);
        record(out, "settings", settings);
        record(out, "option", option);
        record(out, "exit", exit);
        record(out, "gamepad", gamepad);
        for (int i = 0; i < sheets.length; i++) record(out, "sheet" + i, sheets[i]);
        for (int i = 0; i < modes.length; i++) record(out, "mode" + i, modes[i]);
        record(out, "content", content);
        record(out, "pad", pad);
        record(out, "leftButton", leftButton);
        record(out, "rightButton", rightButton);
        record(out, "speedButton", speedButton);
        record(out, "imeButton", imeButton);
        for (int i = 0; i < layerTabs.length; i++) record(out, "layer" + i, layerTabs[i]);
        record(out, "pageBack", pageBack);
        record(out, "pageNext", pageNext);
        record(out, "pageIndicator", pageIndicator);
        for (Key key : keys) record(out, Integer.toString(key.code), key.bounds);
        return out.toString();
    }

    private static void record(StringBuilder out, String name, Rect rect) {
        out.append(name).append(':').append(rect.left).append(',')
                .append(rect.top).append(',').append(rect.right).append(',')
                .append(rect.bottom).append('\n');
    }

    private static final float MARGIN = 12f;
    private static final float GAP = 6f;
    private static final float FULL_KEY_GAP = 4f;
    /**
     * Shared placeholder for controls that are not laid out; its zero width makes isEmpty true.
     */
    private static final Rect EMPTY = new Rect(0, 0, 0, 0);

    private static float dimension(float value) {
        // NaN, infinities, zero and negative values all become 0, so later space checks see no
        // room and return an unusable layout.
        return Float.isFinite(value) && value > 0f ? value : 0f;
    }

    /**
     * Mutable staging area. The constructor derives the sizes, then build fills the rectangles
     * from top to bottom. Each early return passes whatever state was reached to the PanelLayout
     * constructor.
     */
    private static final class Builder {
        final float width, height, fontScale, target, headerTarget;
        final float gap = GAP;
        final int layer;
        final KeySpec[][] rows;
        Variant variant;
        boolean usable, fullKeyboard;
        float keyTextSp = 14f;
        int page, pageCount = 1;
        Rect clock = EMPTY, battery = EMPTY, title = EMPTY, status = EMPTY, settings = EMPTY, option = EMPTY,
                exit = EMPTY, gamepad = EMPTY, content = EMPTY, pad = EMPTY, leftButton = EMPTY,
                rightButton = EMPTY, speedButton = EMPTY, imeButton = EMPTY,
                pageBack = EMPTY, pageNext = EMPTY, pageIndicator = EMPTY;
        Rect[] modes = new Rect[0], layerTabs = new Rect[0], sheets = new Rect[0];
        List<Key> keys = new ArrayList<>();

        Builder(float width, float height, float fontScale, int layer, boolean commonKeys) {
            // A true keyboard flag selects COMMON and false selects FULL; keyboard later compares
            // against COMMON to tell the two apart.
            rows = commonKeys ? COMMON : FULL;
            this.width = dimension(width);
            this.height = dimension(height);
            // Invalid scales become 1 and scales below 1 are raised to 1, so every size only grows
            // from its base value.
            this.fontScale = Float.isFinite(fontScale) && fontScale > 0f
                    ? Math.max(1f, fontScale) : 1f;
            // At scale 1, ceil(14*1.4+16) = 36, so target stays 48; at scale 2, ceil(55.2) = 56.
            target = Math.max(MIN_TARGET,
                    (float) Math.ceil(14f * this.fontScale * 1.4f + 16f));
            // At scale 1, max(31.6, 31.2) rounds up to 32 and the floor of 36 wins; at scale 2,
            // max(51.2, 62.4) rounds up to 63.
            headerTarget = Math.max(HEADER_TARGET,
                    (float) Math.ceil(Math.max(14f * this.fontScale * 1.4f + 12f,
                            26f * this.fontScale * 1.2f)));
            this.layer = Math.max(LETTERS, Math.min(FUNCTIONS, layer));
            variant = this.width < 600 ? Variant.NARROW
                    : this.width >= 840 && this.height < 480 ? Variant.WIDE_SHORT
                    : this.width >= 840 || this.height >= 900 ? Variant.LARGE : Variant.STANDARD;
        }

        PanelLayout build(int mode, int pageNumber, boolean showIme, boolean hideSide,
                          boolean showGamepad, boolean showClock, Battery batteryMode, float titleMaxWidth) {
            // Worked example: 800x600 at scale 1, with gamepad and side buttons, no clock or
            // battery. This gives contentWidth 776, iconSize 40 and iconGap 42.
            float contentWidth = width - MARGIN * 2;
            float iconSize = Math.max(headerTarget, FULL_KEY_WIDTH * fontScale + 12f);
            float iconGap = headerTarget + GAP;
            // The side group is two headerTarget squares with a gap between them: 36+42 = 78 in
            // the example.
            float side = hideSide ? 0f : headerTarget + iconGap;
            // Not even one header row plus margins fits, so an unusable layout with everything
            // empty is returned.
            if (contentWidth <= 0 || height < MARGIN * 2 + headerTarget) return new PanelLayout(this);
            int buttons = showGamepad ? 3 : 2;
            // Width left in the header for title and status after the exit, settings and optional
            // gamepad icons: 776 - 3*46 = 638 in the example.
            float buttonWidth = contentWidth - buttons * (iconSize + GAP);
            // The side buttons share the header row only if 110 still remains beside them; here
            // 638 >= 188.
            boolean sideInHeader = buttonWidth >= 110f + side;
            // Only WIDE_SHORT panels can move the mode buttons up into the header, and only with
            // room for title, two icons, the side buttons and a margin.
            boolean wideHeader = variant == PanelLayout.Variant.WIDE_SHORT
                    && buttonWidth >= 104f + 2 * (iconSize + GAP) + side + MARGIN;
            // When the side buttons share the header, the status ends before them: 12 + 638 - 84 =
            // 566 in the example.
            float inlineStatusRight = MARGIN + buttonWidth - (sideInHeader && side > 0 ? side + GAP : 0f);
            // Title takes the upper half of the header row and status the lower half, split at
            // rowCenter (30 at scale 1).
            float rowCenter = MARGIN + headerTarget / 2f;
            float modeLeft = 122f;
            boolean statusBelow = false;
            if (showClock || batteryMode != Battery.HIDDEN) {
                if (showClock) {
                    // The clock is centered on the panel. It is at most 62 per unit of font scale
                    // and at most 52% of the content width, and it is centered vertically with
                    // height min(headerTarget, 22*fontScale).
                    float clockWidth = Math.min(62f * fontScale, contentWidth * 0.52f);
                    float clockTop = MARGIN + (headerTarget - Math.min(headerTarget, 22f * fontScale)) / 2f;
                    clock = new Rect((width - clockWidth) / 2f, clockTop,
                            (width + clockWidth) / 2f, MARGIN + headerTarget - (clockTop - MARGIN));
                }
                float batteryWidth = batteryMode.width * fontScale;
                // The inline status must reach past the clock, or else must leave 60 plus the
                // battery width.
                float inlineMinimum = showClock ? clock.right : MARGIN + 60 + batteryWidth;
                // With too little room, title and status keep the top row alone and the buttons
                // move to a second row. The side buttons then only need to fit in buttonWidth.
                // Example: at 400 wide with a clock, the inline right edge is 166 but the clock
                // ends at 231, so the status moves below.
                if (inlineStatusRight < inlineMinimum) {
                    statusBelow = true;
                    sideInHeader = buttonWidth >= side;
                    wideHeader = false;
                    inlineStatusRight = width - MARGIN;
                }
                // With a clock, the title and battery stay left of it.
                if (showClock) inlineStatusRight = clock.left - GAP;
                if (batteryMode != Battery.HIDDEN) {
                    // The battery shrinks to fit the remaining width. The title then gets what is
                    // left, up to titleMaxWidth, and sits on the upper half of the header row.
                    float batteryWidthLimited = Math.min(batteryWidth, Math.max(0f,
                            inlineStatusRight - MARGIN));
                    float titleAvailable = Math.max(0f, inlineStatusRight - MARGIN - batteryWidthLimited - GAP);
                    float titleLimited = Math.min(PanelLayout.dimension(titleMaxWidth), titleAvailable);
                    title = new Rect(MARGIN, MARGIN, MARGIN + titleLimited, rowCenter);
                    float batteryLeft = title.right + (titleLimited > 0 ? GAP : 0f);
                    // The battery spans half the header height, centered on rowCenter.
                    float batteryHeight = headerTarget / 4f;
                    battery = new Rect(batteryLeft, rowCenter - batteryHeight,
                            batteryLeft + batteryWidthLimited, rowCenter + batteryHeight);
                    // Header mode buttons must start to the right of the battery.
                    modeLeft = Math.max(modeLeft, battery.right + GAP);
                }
                // The wide header is kept only if two mode buttons and a gap still fit between
                // modeLeft and the status limit.
                wideHeader &= inlineStatusRight >= modeLeft + 2 * iconSize + GAP;
            }
            // Title and status stop before the header modes. The status also ends 1 unit left of
            // the battery, whose lower half overlaps the status half of the row.
            float dynamicStatusRight = wideHeader ? modeLeft - GAP : inlineStatusRight;
            if (batteryMode == Battery.HIDDEN) title = new Rect(MARGIN, MARGIN, dynamicStatusRight, rowCenter);
            if (!battery.isEmpty()) {
                dynamicStatusRight = Math.min(dynamicStatusRight, battery.left - 1f);
            }
            status = new Rect(MARGIN, rowCenter, dynamicStatusRight, MARGIN + headerTarget);

            // Buttons share the top row, or take a second row after title and status when the
            // status moved below.
            float row1 = statusBelow ? MARGIN + headerTarget + GAP : MARGIN;
            // An inline header needs at least 50 for title and status; the layout is also
            // abandoned when the button row would pass the bottom margin.
            if (buttonWidth < (statusBelow ? 0 : 50)
                    || row1 + headerTarget > height - MARGIN) {
                return new PanelLayout(this);
            }
            // Exit is the rightmost header icon with settings to its left; later icons are placed
            // leftward from optionRight.
            exit = new Rect(width - MARGIN - iconSize, row1,
                    width - MARGIN, row1 + headerTarget);
            settings = new Rect(exit.left - GAP - iconSize, row1,
                    exit.left - GAP, row1 + headerTarget);
            float optionRight = settings.left - GAP;
            // When gamepad and side buttons all share the header, the IME square goes beside
            // settings, and the gamepad joins option in the side group. The group width then
            // becomes iconSize + iconGap (82 in the example).
            boolean gamepadNextToSideButtons = showGamepad && sideInHeader && !hideSide;
            if (gamepadNextToSideButtons) {
                imeButton = new Rect(optionRight - headerTarget, row1,
                        optionRight, row1 + headerTarget);
                optionRight = imeButton.left - GAP;
                side = iconSize + iconGap;
            } else if (showGamepad) {
                gamepad = new Rect(optionRight - iconSize, row1,
                        optionRight, row1 + headerTarget);
                optionRight = gamepad.left - GAP;
            }

            float row2 = row1 + headerTarget + GAP;
            // The side buttons need a row of their own and it does not fit above the bottom
            // margin.
            if (!sideInHeader && side > 0 && row2 + headerTarget > height - MARGIN) return new PanelLayout(this);
            float sideTop = sideInHeader ? row1 : row2;
            if (side > 0) {
                float sideRight = sideInHeader ? optionRight : width - MARGIN;
                // In the header, the side group is right-aligned to optionRight. On its own row,
                // it is centered on the panel.
                float sideLeft = sideInHeader ? sideRight - side : (width - side) / 2f;
                if (gamepadNextToSideButtons) {
                    gamepad = new Rect(sideLeft, sideTop, sideLeft + iconSize, sideTop + headerTarget);
                    option = new Rect(gamepad.right + GAP, sideTop, sideRight, sideTop + headerTarget);
                } else {
                    // The order is IME then option, except when the gamepad sits in the header;
                    // then option comes first and IME second.
                    float imeLeft = showGamepad ? sideLeft + iconGap : sideLeft;
                    imeButton = new Rect(imeLeft, sideTop,
                            imeLeft + headerTarget, sideTop + headerTarget);
                    float optionLeft = showGamepad ? sideLeft : imeButton.right + GAP;
                    option = new Rect(optionLeft, sideTop,
                            optionLeft + headerTarget, sideTop + headerTarget);
                }
                // A separate side row pushes every later row down.
                if (!sideInHeader) row2 += headerTarget + GAP;
            }

            if (wideHeader) {
                modes = row(modeLeft, MARGIN, inlineStatusRight - modeLeft, headerTarget, 2);
            } else {
                // Two equal mode buttons span the content width: 385 each with a 6 gap in the
                // example, so content starts at 96.
                modes = row(MARGIN, row2, contentWidth, headerTarget, 2);
                row2 += headerTarget + GAP;
            }

            float contentTop = row2;
            // No room is left under the modes, so the modes are dropped again and the unusable
            // layout shows no mode buttons.
            if (contentTop > height - MARGIN) {
                modes = new Rect[0];
                return new PanelLayout(this);
            }
            // Two 48-wide sheet segments are centered under the modes, at most 40 high. They are
            // added only if a header row's height still remains.
            if (mode == SYMBOLS && height - MARGIN - contentTop >= headerTarget) {
                float segmentHeight = Math.min(40f, headerTarget);
                float segmentWidth = 48f;
                float centerX = width / 2f;
                sheets = new Rect[]{
                        new Rect(centerX - segmentWidth, contentTop, centerX,
                                contentTop + segmentHeight),
                        new Rect(centerX, contentTop, centerX + segmentWidth,
                                contentTop + segmentHeight)};
                contentTop += segmentHeight;
            }
            // Content fills down to the bottom margin: 12,96 to 788,588 in the example.
            content = new Rect(MARGIN, contentTop, width - MARGIN, height - MARGIN);
            // Symbols shows the keyboard. Functions with the IME option shows only the IME button,
            // so usability depends on that button. Other modes get the touchpad, and functions is
            // still usable through an IME button when the touchpad does not fit.
            if (mode == SYMBOLS) {
                keyboard(pageNumber);
            } else if (mode == FUNCTIONS && showIme) {
                usable = !imeButton.isEmpty();
            } else {
                touchpad();
                if (mode == FUNCTIONS && !imeButton.isEmpty()) usable = true;
            }
            return new PanelLayout(this);
        }

        void touchpad() {
            // Each of the three buttons must be at least target wide, and the pad needs at least
            // 96 of height, or nothing is placed. Example: (776-12)/3 ≈ 254.7 and 492 >= 150, so
            // the buttons sit at 540..588 and the pad spans 96..534.
            if ((content.width() - GAP * 2) / 3f < target
                    || content.height() < target + GAP + 96f) return;
            Rect[] buttons = row(content.left, content.bottom - target,
                    content.width(), target, 3);
            leftButton = buttons[0];
            rightButton = buttons[1];
            speedButton = buttons[2];
            pad = new Rect(content.left, content.top, content.right,
                    leftButton.top - GAP);
            usable = true;
        }

        float labelWidth(String label) {
            // Estimates text width as 0.64 of 14 per character per unit of font scale, plus 16
            // padding; Shift gives 5*8.96+16 = 60.8 at scale 1.
            return Math.max(target, label.length() * 14 * fontScale * 0.64f + 16f);
        }

        /**
         * Widest row of the full keyboard. A row's unit is the largest label need divided by that
         * key's weight, never below 28; the row width is that unit times the total weight, plus
         * gaps. It reads keyTextSp, so keyboard sets the text size first.
         */
        float fullWidth() {
            float result = 0;
            for (KeySpec[] row : rows) {
                float unit = FULL_KEY_WIDTH;
                float weights = 0;
                for (KeySpec key : row) {
                    // E.g. Home at 14 sp with weight 1.2 gives (4*8.96+8)/1.2 ≈ 36.5, which sets
                    // the unit of the FULL bottom row.
                    unit = Math.max(unit, (key.label.length() * keyTextSp * fontScale * 0.64f + 8f) / key.weight);
                    weights += key.weight;
                }
                result = Math.max(result, weights * unit + FULL_KEY_GAP * (row.length - 1));
            }
            return result;
        }

        void keyboard(int pageNumber) {
            // Smaller key text on narrow panels shrinks fullWidth, so the full layout fits more
            // often.
            if (width < 700) keyTextSp = 12f;
            // The full keyboard is at least 1000 wide, or wider if the labels need it, but never
            // wider than the content.
            float fullKeyWidth = Math.min(content.width(), Math.max(1000f, fullWidth()));
            float fullKeyHeight = Math.max(FULL_KEY_HEIGHT, keyTextSp * fontScale * 1.4f + 12f);
            // The COMMON table allows the full layout at any width; FULL also needs a panel 500
            // wide.
            boolean commonRows = rows == COMMON;
            if ((commonRows || width >= 500)
                    && fullKeyWidth >= fullWidth()
                    && content.height() >= fullKeyHeight * rows.length
                    + FULL_KEY_GAP * (rows.length - 1)) {
                fullKeyboard = true;
                // Key height grows toward an equal share of the content height, capped at 64
                // before the 0.92 factor. Example: content 492 high with 6 rows gives min(64,
                // 78.7)*0.92 ≈ 58.9.
                fullKeyHeight = Math.max(fullKeyHeight, Math.min(Math.max(fullKeyHeight, 64f),
                        (content.height() - FULL_KEY_GAP * (rows.length - 1)) / rows.length)
                        * 0.92f);
                // Rows start at the content top and are centered horizontally; each row stretches
                // to the same width through its own unit.
                float left = content.centerX() - fullKeyWidth / 2f;
                float top = content.top;
                for (KeySpec[] row : rows) {
                    float weights = 0;
                    for (KeySpec key : row) weights += key.weight;
                    float unit = (fullKeyWidth - FULL_KEY_GAP * (row.length - 1)) / weights;
                    float x = left;
                    for (KeySpec key : row) {
                        keys.add(new Key(key.code, key.label, new Rect(x, top,
                                x + unit * key.weight, top + fullKeyHeight)));
                        x += unit * key.weight + FULL_KEY_GAP;
                    }
                    top += fullKeyHeight + FULL_KEY_GAP;
                }
                usable = true;
                return;
            }
            // Paged fallback: text returns to 14 sp and only the current layer's keys are shown,
            // in equal cells.
            keyTextSp = 14f;
            KeySpec[] displayed = layerKeys(layer, rows);
            float keyWidth = target;
            for (KeySpec key : displayed) keyWidth = Math.max(keyWidth, labelWidth(key.label));
            // Columns that fit at keyWidth with gaps: 476 of content with 48-wide keys gives
            // (476+6)/(48+6), which is 8.
            int columns = (int) ((content.width() + GAP) / (keyWidth + GAP));
            float modifiersWidth = 0;
            for (KeySpec key : MODIFIERS) modifiersWidth += labelWidth(key.label);
            modifiersWidth += GAP * (MODIFIERS.length - 1);
            // At scale 1 the four modifiers need 51.84+60.8+48+60.8 plus three gaps, which is
            // 239.44; below that they wrap two per line.
            boolean oneLine = content.width() >= modifiersWidth;
            float widestModifier = 0;
            for (KeySpec key : MODIFIERS) widestModifier = Math.max(widestModifier, labelWidth(key.label));
            // Needs at least one key column, and room for two modifiers per line when they wrap.
            if (columns < 1 || !oneLine && content.width() < widestModifier * 2f + GAP) return;

            float preferredControl = Math.max(target, 28f * fontScale + 16f);
            float preferredTab = Math.max(target, 56f * fontScale + 16f);
            float preferredAction = Math.max(target, 42f * fontScale + 16f);
            // Six tabs: three layer tabs, then back, an indicator sized for 7 characters, and
            // next. At scale 1 they need 402.72 with gaps.
            float[] preferredTabs = {preferredControl, preferredTab, preferredAction,
                    preferredAction,
                    Math.max(target, 7 * 14f * fontScale * 0.64f + 16f), preferredAction};
            float tabsWidth = GAP * (preferredTabs.length - 1);
            for (float preferred : preferredTabs) tabsWidth += preferred;
            // The tabs carry page controls only on panels at least 500 wide with room for all six.
            boolean modifierTabs = width >= 500 && content.width() >= tabsWidth;

            // Rows the layer needs at this column count, by ceiling division.
            int layerKeysPerPage = (displayed.length + columns - 1) / columns;
            // Rows that fit, minus the tab row and one or two modifier rows: content 300 high at
            // target 48 gives 5 - 1 - 1 = 3.
            int keyRows = (int) ((content.height() + GAP) / (target + GAP)) - 1
                    - (oneLine ? 1 : 2);
            // When pages are needed and the tabs cannot hold the pager, one more row is kept for
            // it. Example: 30 keys in 8 columns need 4 rows, so 3 drops to 2.
            if (layerKeysPerPage > keyRows && !modifierTabs) keyRows--;
            if (keyRows < 1) return;
            int visibleRows = Math.min(keyRows, layerKeysPerPage);
            int keysPerPage = visibleRows * columns;
            // Continuing: 2 rows of 8 give 16 keys per page, so ceil(30/16) = 2 pages; the
            // requested page is clamped into that range.
            pageCount = (displayed.length + keysPerPage - 1) / keysPerPage;
            page = Math.max(0, Math.min(pageCount - 1, pageNumber));
            boolean tabsPageControls = modifierTabs && pageCount > 1;
            if (tabsPageControls) {
                float totalWidth = content.width();
                // Leftover width is shared equally, so the six tabs fill the content row.
                float extraWidth = (totalWidth - tabsWidth) / preferredTabs.length;
                Rect[] tabs = new Rect[preferredTabs.length];
                float tabLeft = content.left;
                for (int i = 0; i < tabs.length; i++) {
                    float tabWidth = preferredTabs[i] + extraWidth;
                    tabs[i] = new Rect(tabLeft, content.top, tabLeft + tabWidth,
                            content.top + target);
                    tabLeft += tabWidth + GAP;
                }
                layerTabs = new Rect[]{tabs[0], tabs[1], tabs[2]};
                pageBack = tabs[3];
                pageIndicator = tabs[4];
                pageNext = tabs[5];
            } else {
                // Without pager tabs, the three layer tabs share the whole row.
                layerTabs = row(content.left, content.top, content.width(), target, 3);
            }
            float usedTop = content.top + target + GAP;
            // This page's keys are placed row-major, and the cells stretch so the columns fill the
            // content width.
            for (int i = page * keysPerPage; i < Math.min(displayed.length,
                    (page + 1) * keysPerPage); i++) {
                int local = i - page * keysPerPage;
                float itemWidth = (content.width() - GAP * (columns - 1)) / columns;
                float left = content.left + (local % columns) * (itemWidth + GAP);
                float top = usedTop + (local / columns) * (target + GAP);
                keys.add(new Key(displayed[i].code, displayed[i].label,
                        new Rect(left, top, left + itemWidth, top + target)));
            }
            float bottomTop = usedTop + visibleRows * (target + GAP);
            // The pager gets its own row below the keys whenever the tabs do not carry it.
            if (pageCount > 1 && !tabsPageControls) {
                Rect[] pager = row(content.left, bottomTop, content.width(), target, 3);
                pageBack = pager[0];
                pageIndicator = pager[1];
                pageNext = pager[2];
                bottomTop += target + GAP;
            }
            // On one line, each modifier gets its label width plus an equal share of the leftover;
            // when wrapped, they form a 2x2 grid of half-width buttons.
            float modifierExtra = (content.width() - modifiersWidth) / MODIFIERS.length;
            float modifierLeft = content.left;
            for (int i = 0; i < MODIFIERS.length; i++) {
                KeySpec key = MODIFIERS[i];
                float buttonWidth = oneLine ? labelWidth(key.label) + modifierExtra
                        : (content.width() - GAP) / 2f;
                float buttonTop = oneLine ? bottomTop : bottomTop + (i / 2) * (target + GAP);
                if (!oneLine) modifierLeft = content.left + (i % 2) * (buttonWidth + GAP);
                keys.add(new Key(key.code, key.label, new Rect(modifierLeft, buttonTop,
                        modifierLeft + buttonWidth, buttonTop + target)));
                modifierLeft += buttonWidth + GAP;
            }
            usable = true;
        }

        /**
         * Splits fullWidth into count equal cells with GAP between them, all at the same top and
         * height; e.g. 776 split into 2 gives 385 each.
         */
        Rect[] row(float left, float top, float fullWidth, float height, int count) {
            Rect[] result = new Rect[count];
            float itemWidth = (fullWidth - GAP * (count - 1)) / count;
            for (int i = 0; i < count; i++) {
                float itemLeft = left + i * (itemWidth + GAP);
                result[i] = new Rect(itemLeft, top, itemLeft + itemWidth, top + height);
            }
            return result;
        }

    }

    /**
     * Table entry: key code, label, and width weight relative to a plain key.
     */
    private static final class KeySpec {
        final int code;
        final String label;
        final float weight;
        KeySpec(int code, String label, float weight) {
            this.code = code;
            this.label = label;
            this.weight = weight;
        }
    }

    private static KeySpec k(int code, String label) {
        return new KeySpec(code, label, 1f);
    }

    private static KeySpec k(int code, String label, float weight) {
        return new KeySpec(code, label, weight);
    }

    /**
     * Rows drawn when the full layout is chosen from FULL; weights widen keys such as Space (4.5)
     * and Enter (2).
     */
    private static final KeySpec[][] FULL = {
            {k(111, "Esc"), k(131, "F1"), k(132, "F2"), k(133, "F3"), k(134, "F4"),
                    k(135, "F5"), k(136, "F6"), k(137, "F7"), k(138, "F8"), k(139, "F9"),
                    k(140, "F10"), k(141, "F11"), k(142, "F12")},
            {k(68, "`"), k(8, "1"), k(9, "2"), k(10, "3"), k(11, "4"), k(12, "5"),
                    k(13, "6"), k(14, "7"), k(15, "8"), k(16, "9"), k(7, "0"), k(69, "-"),
                    k(70, "="), k(67, "⌫", 1.6f)},
            {k(61, "Tab", 1.5f), k(45, "Q"), k(51, "W"), k(33, "E"), k(46, "R"),
                    k(48, "T"), k(53, "Y"), k(49, "U"), k(37, "I"), k(43, "O"), k(44, "P"),
                    k(71, "["), k(72, "]"), k(73, "\\", 1.1f)},
            {k(115, "Caps", 1.6f), k(29, "A"), k(47, "S"), k(32, "D"), k(34, "F"),
                    k(35, "G"), k(36, "H"), k(38, "J"), k(39, "K"), k(40, "L"), k(74, ";"),
                    k(75, "'"), k(66, "Enter", 2f)},
            {k(59, "Shift", 1.8f), k(54, "Z"), k(52, "X"), k(31, "C"), k(50, "V"),
                    k(30, "B"), k(42, "N"), k(41, "M"), k(55, ","), k(56, "."), k(76, "/"),
                    k(19, "↑"), k(112, "Del", 1.3f)},
            {k(113, "Ctrl", 1.25f), k(117, "Win/⌘", 1.6f), k(57, "Alt", 1.2f),
                    k(62, "Space", 4.5f), k(122, "Home", 1.2f), k(123, "End", 1.2f),
                    k(21, "←"), k(20, "↓"), k(22, "→")}
    };

    /**
     * Shorter rows, with a separate top row for Esc, Tab, the modifiers and Del.
     */
    private static final KeySpec[][] COMMON = {
            {k(111, "Esc"), k(61, "Tab"), k(113, "Ctrl"), k(57, "Alt"),
                    k(117, "Win/⌘", 1.4f), k(112, "Del")},
            {k(8, "1"), k(9, "2"), k(10, "3"), k(11, "4"), k(12, "5"), k(13, "6"),
                    k(14, "7"), k(15, "8"), k(16, "9"), k(7, "0"), k(67, "⌫", 1.4f)},
            {k(45, "Q"), k(51, "W"), k(33, "E"), k(46, "R"), k(48, "T"), k(53, "Y"),
                    k(49, "U"), k(37, "I"), k(43, "O"), k(44, "P")},
            {k(29, "A"), k(47, "S"), k(32, "D"), k(34, "F"), k(35, "G"), k(36, "H"),
                    k(38, "J"), k(39, "K"), k(40, "L"), k(66, "Enter", 1.6f)},
            {k(59, "Shift", 1.6f), k(54, "Z"), k(52, "X"), k(31, "C"), k(50, "V"),
                    k(30, "B"), k(42, "N"), k(41, "M"), k(55, ","), k(56, "."), k(76, "/")},
            {k(62, "Space")}
    };

    /**
     * Always appended after the paged keys, in this order.
     */
    private static final KeySpec[] MODIFIERS = {
            k(113, "Ctrl"), k(117, "Win/⌘"), k(57, "Alt"), k(59, "Shift")
    };

    // Picks the non-modifier keys shown on the given layer, all with unit weight.
    private static KeySpec[] layerKeys(int layer, KeySpec[][] rows) {
        List<KeySpec> result = new ArrayList<>();
        for (KeySpec[] row : rows) {
            for (KeySpec key : row) {
                // Keys for which ModifierKeys.isModifier returns true never enter the grid; the
                // paged keyboard adds MODIFIERS on its own.
                if (ModifierKeys.isModifier(key.code)) continue;
                // Per the tables' labels, 29 to 54 are A to Z; 7 to 16 are digits, 68 to 76
                // punctuation, and 55 and 56 the comma and period.
                boolean letter = key.code >= 29 && key.code <= 54;
                // Space, ⌫ and Enter appear on every layer.
                boolean shared = key.code == 62 || key.code == 67 || key.code == 66;
                boolean symbol = key.code >= 7 && key.code <= 16
                        || key.code >= 68 && key.code <= 76
                        || key.code == 55 || key.code == 56;
                // Caps (115) and Tab (61) belong to the letter layer. The function layer takes
                // every remaining key that is not a letter, a symbol, Caps or Tab, in table order.
                if (shared
                        || layer == LETTERS && (letter || key.code == 115 || key.code == 61)
                        || layer == SYMBOLS && symbol
                        || layer == FUNCTIONS && !letter && !symbol
                        && key.code != 115 && key.code != 61) {
                    result.add(k(key.code, key.label));
                }
            }
        }
        return result.toArray(new KeySpec[0]);
    }
}
