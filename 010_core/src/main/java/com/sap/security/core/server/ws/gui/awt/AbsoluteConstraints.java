package com.sap.security.core.server.ws.gui.awt;

import java.io.Serializable;

/**
 * Position and size of a component in an AbsoluteLayout; a width or height of -1 means the
 * component's preferred size.
 */
public class AbsoluteConstraints implements Serializable {
  /**
   * No defaults: the fields hold exactly what the constructor got, so callers pass -1 for the
   * preferred size.
   */
  public int x;
  public int y;
  public int width;
  public int height;

  public AbsoluteConstraints(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
