/*
 * Builds the tables that GamepadEvents uses to turn Linux scan codes and raw axis codes into game
 * indices. thor() hardcodes the codes of the built-in controller, while standard() derives them
 * from an Android key layout text and a device dump text using regular expressions. keys is
 * indexed by scan code 0-767 and holds a game index. axes holds eight raw axis codes in the order
 * left X, left Y, right X, right Y, left trigger, right trigger, hat X, hat Y, with -1 where an
 * axis is absent.
 */
package io.github.dalmedex;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GamepadLayout {
  /**
   * Game indices after the 14 ordinary buttons; they line up with the null and stick-press entries
   * of GamepadEvents.BUTTONS.
   */
  static final int UNUSED_GAME_BUTTON = 14;
  static final int ANDROID_BACK = 15;
  static final int LEFT_STICK_PRESS = 16;
  static final int RIGHT_STICK_PRESS = 17;

  final int[] keys = new int[768];
  final int[] axes;
  final boolean thor;

  private GamepadLayout(boolean thor, int[] axes) {
    this.thor = thor;
    this.axes = axes;
    // In the built-in layout, unlisted codes are -1. In parsed layouts they default to
    // UNUSED_GAME_BUTTON, whose BUTTONS entry is null, so they also produce no callback.
    Arrays.fill(keys, thor ? -1 : UNUSED_GAME_BUTTON);
  }

  static GamepadLayout thor(boolean swapped) {
    GamepadLayout result = new GamepadLayout(true, new int[] {0, 1, 2, 5, 10, 9, 16, 17});
    // The i-th scan code gets game index i. With swapped, the first four swap in pairs through
    // i^1, so 304 gives 1 and 305 gives 0.
    int[] scans = {304, 305, 307, 308, 310, 311, 544, 545, 546, 547, 314, 315, 312, 313};
    for (int i = 0; i < scans.length; i++) {
      result.keys[scans[i]] = swapped && i < 4 ? i ^ 1 : i;
    }
    result.keys[317] = LEFT_STICK_PRESS;
    result.keys[318] = RIGHT_STICK_PRESS;
    result.keys[GamepadEvents.BACK_SCAN] = ANDROID_BACK;
    return result;
  }

  /**
   * Maps a key layout name to a game index, with B mapping to 0 and A to 1, and X to 3 and Y to 2.
   * Other BUTTON_ names get UNUSED_GAME_BUTTON, and anything else gets -1.
   */
  private static int game(String name) {
    switch (name) {
      case "BUTTON_A":
        return 1;
      case "BUTTON_B":
        return 0;
      case "BUTTON_X":
        return 3;
      case "BUTTON_Y":
        return 2;
      case "BUTTON_L1":
        return 4;
      case "BUTTON_R1":
        return 5;
      case "DPAD_UP":
        return 6;
      case "DPAD_DOWN":
        return 7;
      case "DPAD_LEFT":
        return 8;
      case "DPAD_RIGHT":
        return 9;
      case "BUTTON_SELECT":
        return 10;
      case "BUTTON_START":
        return 11;
      case "BUTTON_L2":
        return 12;
      case "BUTTON_R2":
        return 13;
      case "BUTTON_THUMBL":
        return LEFT_STICK_PRESS;
      case "BUTTON_THUMBR":
        return RIGHT_STICK_PRESS;
      case "BACK":
        return ANDROID_BACK;
      default:
        return name.startsWith("BUTTON_") ? UNUSED_GAME_BUTTON : -1;
    }
  }

  /**
   * Matches lines such as "key 304 BUTTON_A", with the scan code in decimal or 0x-prefixed hex.
   */
  private static final Pattern KEY = Pattern.compile(
      "(?m)^\\h*key\\h+(0[xX][0-9a-fA-F]+|[0-9]+)\\h+([A-Z0-9_]+)\\b");
  /**
   * Matches a three-line axis block: the axis name line, a scale line and a rawAxis line,
   * capturing the name, the scale and the raw axis code.
   */
  private static final Pattern AXIS = Pattern.compile(
      "(?m)^\\h+([XYZ]|R[XYZ]|LTRIGGER|RTRIGGER|BRAKE|GAS|HAT_[XY]): min=[^\\n]+\\n"
          + "\\h+scale=([+\\-0-9.eE]+),[^\\n]*\\n\\h+rawAxis=([0-9]+),");

  static GamepadLayout standard(String keyLayout, String deviceDescriptor)
      throws IOException {
    Map<String, Integer> axisMap = new HashMap<>();
    Matcher matcher = AXIS.matcher(deviceDescriptor);
    while (matcher.find()) {
      int raw = Integer.parseInt(matcher.group(3));
      // Rejects the device when a raw code is 64 or above, or when the scale is not positive; the
      // negated comparison also rejects NaN.
      if (raw >= 64 || !(Double.parseDouble(matcher.group(2)) > 0)) {
        throw new IOException("暂不支持这种手柄轴布局");
      }
      axisMap.put(matcher.group(1), raw);
    }
    int left = axisMap.getOrDefault("LTRIGGER", axisMap.getOrDefault("BRAKE", -1));
    int right = axisMap.getOrDefault("RTRIGGER", axisMap.getOrDefault("GAS", -1));
    // When both Z and RZ are present, the right stick is read from Z/RZ instead of RX/RY.
    boolean triggerRotation = axisMap.containsKey("Z") && axisMap.containsKey("RZ");
    // Special case: with no named trigger axes and exactly RX=3, RY=4, Z=2, RZ=5, the right stick
    // stays on RX/RY and Z/RZ become the triggers.
    if (left < 0 && right < 0
        && axisMap.getOrDefault("RX", -1) == 3
        && axisMap.getOrDefault("RY", -1) == 4
        && axisMap.getOrDefault("Z", -1) == 2
        && axisMap.getOrDefault("RZ", -1) == 5) {
      triggerRotation = false;
      left = 2;
      right = 5;
    }
    int[] axes = {
        axisMap.getOrDefault("X", -1),
        axisMap.getOrDefault("Y", -1),
        axisMap.getOrDefault(triggerRotation ? "Z" : "RX", -1),
        axisMap.getOrDefault(triggerRotation ? "RZ" : "RY", -1),
        left,
        right,
        axisMap.getOrDefault("HAT_X", -1),
        axisMap.getOrDefault("HAT_Y", -1)
    };
    // Rejects any raw code claimed by two slots, because GamepadEvents would route that code to
    // only one of them.
    for (int i = 0; i < axes.length; i++) {
      for (int j = 0; j < i; j++) {
        if (axes[i] >= 0 && axes[i] == axes[j]) {
          throw new IOException("暂不支持复用轴手柄");
        }
      }
    }
    GamepadLayout layout = new GamepadLayout(false, axes);
    matcher = KEY.matcher(keyLayout);
    while (matcher.find()) {
      String literal = matcher.group(1);
      long scan = literal.startsWith("0x") || literal.startsWith("0X")
          ? Long.parseLong(literal.substring(2), 16) : Long.parseLong(literal);
      // Codes past the 768-entry table are skipped; a later line for the same code overwrites an
      // earlier one.
      if (scan < layout.keys.length) {
        layout.keys[(int) scan] = game(matcher.group(2));
      }
    }
    return layout;
  }
}
