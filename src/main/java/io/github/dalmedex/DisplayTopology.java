package io.github.dalmedex;

/** Resolves display ids into an upper and a lower panel; negative ids are ignored. */
public final class DisplayTopology {
  public static final int NONE = -1;
  public final int upperId, lowerId;
  public final boolean dualScreen;

  public DisplayTopology(int upperId, int lowerId) {
    this.upperId = upperId;
    this.lowerId = lowerId;
    // Both ids must be set and differ; one display serving as both is not dual.
    dualScreen = upperId != NONE && lowerId != NONE && upperId != lowerId;
  }

  public boolean hasLower() { return lowerId != NONE; }
  public boolean hasUpper() { return upperId != NONE; }

  /**
   * Selects display 0 as upper when present; otherwise the first available id, passing over the
   * preferred id when another is available. Lower is the preferred id when available, else the first
   * remaining id.
   */
  public static DisplayTopology fromIds(int[] ids, boolean[] panelIds, boolean[] callerIds, int preferredId) {
    if (ids == null || ids.length == 0) return new DisplayTopology(NONE, NONE);
    int upper = NONE;
    for (int i = 0; i < ids.length; i++) if (available(ids, panelIds, callerIds, i)) {
      if (ids[i] == 0) { upper = 0; break; }
      if (upper == NONE || (upper == preferredId && ids[i] != preferredId)) upper = ids[i];
    }
    int lower = NONE;
    for (int i = 0; i < ids.length; i++) if (available(ids, panelIds, callerIds, i) && ids[i] != upper) {
      if (ids[i] == preferredId) { lower = ids[i]; break; }
      if (lower == NONE) lower = ids[i];
    }
    return new DisplayTopology(upper, lower);
  }

  private static boolean available(int[] ids, boolean[] panelIds, boolean[] callerIds, int index) {
    return ids[index] >= 0
      && (panelIds == null || (index < panelIds.length && panelIds[index]))
      && (callerIds == null || (index < callerIds.length && callerIds[index]));
  }
}
