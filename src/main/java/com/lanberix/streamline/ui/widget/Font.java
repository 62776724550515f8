/*
 * Pairs the numeric font ids, as read from the customFont attribute, with their asset file paths.
 */
package com.lanberix.streamline.ui.widget;

public enum Font {

  LIGHT(0),
  REGULAR(1),
  MEDIUM(2),
  BOLD(3),
  BOLD_CONDENSED(4),
  ITALIC(5),
  BOLD_ITALIC(6),
  ROBOTO_REGULAR(7),
  ROBOTO_MEDIUM(8);

  private int id;

  Font(int id) {
    this.id = id;
  }

  /**
   * Scans all constants; an id with no match throws IllegalArgumentException instead of returning
   * a default.
   */
  public static Font fromId(int id) {
    for (Font type : values()) {
      if (type.id == id) {
        return type;
      }
    }

    throw new IllegalArgumentException("Unknown font id");
  }

  public String getAssetName() {
    switch (this) {
      case LIGHT:
        return "fonts/light.ttf";
      case REGULAR:
        return "fonts/regular.ttf";
      case MEDIUM:
        return "fonts/medium.ttf";
      case BOLD:
        return "fonts/bold.ttf";
      case BOLD_CONDENSED:
        return "fonts/bold_condensed.ttf";
      case ITALIC:
        return "fonts/italic.ttf";
      case BOLD_ITALIC:
        return "fonts/bitalic.ttf";
      case ROBOTO_REGULAR:
        return "fonts/roboto_regular.ttf";
      case ROBOTO_MEDIUM:
        return "fonts/roboto_medium.ttf";
      // Reached only if a constant without its own case is added; it then falls back to the
      // regular font.
      default:
        return "fonts/regular.ttf";
    }
  }
}
