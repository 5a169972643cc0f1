/*
 * Turns raw Linux input events (type, code, value) into named button, stick and back callbacks on
 * a ThorGamepad.Listener. Key codes go through GamepadLayout.keys to game indices, which are bit
 * positions in buttons and index BUTTONS; hat axes are folded into D-pad bits of the same set.
 * Button changes are reported at once, but stick values and trigger state are accumulated and
 * flushed only at SYN_REPORT, so callers must pass the sync events through. calibration is indexed
 * per axis: stick i uses entries 1+3i to 3+3i, and the triggers use 13-14 and 15-16.
 */
package io.github.dalmedex;

final class GamepadEvents {
  /**
   * GamepadLayout.thor maps this scan code to ANDROID_BACK.
   */
  static final int BACK_SCAN = 158;

  // Linux input event types and sync codes.
  private static final int EV_SYN = 0;
  private static final int EV_KEY = 1;
  private static final int EV_ABS = 3;
  private static final int SYN_REPORT = 0;
  private static final int SYN_DROPPED = 3;

  /**
   * Bit i of buttons and hats is reported under BUTTONS[i]; the null entries at 14 and 15 make
   * unused and back codes produce no button callback.
   */
  private static final String[] BUTTONS = {
      "FACE_DOWN", "FACE_RIGHT", "FACE_LEFT", "FACE_UP",
      "L1", "R1", "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT",
      "SELECT", "START", "L2", "R2", null, null, "LEFT_STICK_PRESS", "RIGHT_STICK_PRESS"
  };
  private static final String[] TRIGGERS = {"L2", "R2"};

  private final ThorGamepad.Listener output;
  private final int[] calibration;
  private final GamepadLayout layout;
  /**
   * Normalized stick axes in -1..1, in the order left X, left Y, right X, right Y.
   */
  private final float[] values = new float[4];
  private int buttons;
  private int hats;
  /**
   * Bit 0 marks a pending left-stick update, bit 1 a right-stick update.
   */
  private int axisChanges;
  /**
   * In these three masks, bit 0 is L2 and bit 1 is R2. The reported state is the OR of the digital
   * and analog masks, so either source holds a trigger down.
   */
  private int digitalTriggers;
  private int analogTriggers;
  private int reportedTriggers;

  GamepadEvents(ThorGamepad.Listener output, int[] calibration, boolean swapped) {
    this(output, calibration, GamepadLayout.thor(swapped));
  }

  GamepadEvents(ThorGamepad.Listener output, int[] calibration, GamepadLayout layout) {
    this.output = output;
    this.calibration = calibration;
    this.layout = layout;
  }

  /**
   * Releases are reported before presses.
   */
  private void changed(int old) {
    int next = buttons | hats;
    report(old & ~next, false);
    report(next & ~old, true);
  }

  private void report(int mask, boolean pressed) {
    for (int i = 0; i < BUTTONS.length; i++) {
      if ((mask & (1 << i)) != 0) {
        output.button(BUTTONS[i], pressed);
      }
    }
  }

  /**
   * Uses hysteresis. For example, with a calibration range of 0..255, raw 128 (travel 0.502)
   * presses; release then needs raw 63 or below (travel 0.247), and values in between leave the
   * state unchanged.
   */
  private void triggerTravel(int index, int raw) {
    int axis = 13 + index * 2;
    double low = calibration[axis];
    double high = calibration[axis + 1];
    double travel = (raw - low) / (high - low);
    int bit = 1 << index;
    if (travel >= 0.5) {
      analogTriggers |= bit;
    } else if (travel <= 0.25) {
      analogTriggers &= ~bit;
    }
  }

  private void reportTriggers() {
    int next = digitalTriggers | analogTriggers;
    int changed = next ^ reportedTriggers;
    for (int i = 0; i < TRIGGERS.length; i++) {
      int bit = 1 << i;
      if ((changed & bit) != 0) {
        output.button(TRIGGERS[i], (next & bit) != 0);
      }
    }
    reportedTriggers = next;
  }

  /**
   * Returns false only for SYN_DROPPED, which tells the caller events were lost; every other
   * event, recognized or not, returns true.
   */
  boolean accept(int type, int code, int value) {
    int old = buttons | hats;
    // Non-key events and codes outside the table get -1, so they can only reach the axis branches.
    int game = type == EV_KEY && code >= 0 && code < layout.keys.length
        ? layout.keys[code]
        : -1;
    int[] axisCodes = layout.axes;
    if (type == EV_SYN) {
      if (code == SYN_DROPPED) {
        return false;
      }
      if (code == SYN_REPORT) {
        reportTriggers();
        if ((axisChanges & 1) != 0) {
          output.stick("LEFT_STICK", values[0], values[1]);
        }
        if ((axisChanges & 2) != 0) {
          output.stick("RIGHT_STICK", values[2], values[3]);
        }
        axisChanges = 0;
      }
    } else if (game == GamepadLayout.ANDROID_BACK && value >= 0 && value <= 2) {
      output.systemBack(value);
    } else if (game == 12 || game == 13) {
      int bit = 1 << (game - 12);
      if (value == 1) {
        digitalTriggers |= bit;
      } else if (value == 0) {
        digitalTriggers &= ~bit;
      }
    } else if (type == EV_ABS && code >= 0
        && (code == axisCodes[4] || code == axisCodes[5])) {
      triggerTravel(code == axisCodes[4] ? 0 : 1, value);
    } else if (type == EV_KEY && (value == 0 || value == 1)) {
      if (game >= 0 && game < BUTTONS.length && BUTTONS[game] != null) {
        int bit = 1 << game;
        buttons = value == 0 ? buttons & ~bit : buttons | bit;
        changed(old);
      }
    } else if (type == EV_ABS && code >= 0
        && (code == axisCodes[6] || code == axisCodes[7])) {
      // Slot 6 drives bits 8-9 (DPAD_LEFT, DPAD_RIGHT) and slot 7 drives bits 6-7 (DPAD_UP,
      // DPAD_DOWN); a negative value sets the lower bit, a positive value the upper bit, and zero
      // clears both.
      int shift = code == axisCodes[6] ? 8 : 6;
      int state = value < 0 ? 1 : value > 0 ? 2 : 0;
      hats = hats & ~(3 << shift) | state << shift;
      changed(old);
    } else if (type == EV_ABS && code >= 0) {
      int stick = -1;
      for (int i = 0; i < 4; i++) {
        if (axisCodes[i] == code) {
          stick = i;
          break;
        }
      }
      if (stick < 0) {
        return true;
      }
      int base = 1 + stick * 3;
      double minimum = calibration[base];
      double maximum = calibration[base + 1];
      // For example, minimum 0, maximum 1000, dead zone 50 and value 750 give offset 250 and
      // output 250/500 = 0.5. Readings within 50 of the center 500 give 0, and readings past the
      // range clamp to ±1.
      double offset = value - (minimum + maximum) / 2;
      float finalValue = Math.abs(offset) <= calibration[base + 2] ? 0
          : (float) Math.max(-1, Math.min(1, offset / ((maximum - minimum) / 2)));
      if (values[stick] != finalValue) {
        values[stick] = finalValue;
        // An unchanged value sets no flag, so nothing is sent at the next report.
        axisChanges |= 1 << (stick / 2);
      }
    }
    return true;
  }
}
