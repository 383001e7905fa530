package com.sap.security.core.server.destinations.gui.awt;

import java.io.Serializable;

/**
 * Position and size of a component in an AbsoluteLayout. A width or height of -1 stands for the
 * component's preferred size.
 */
public class AbsoluteConstraints implements Serializable {
	/**
	 * A fixed serial ID keeps serialized forms readable across compatible changes to the class.
	 */
	static final long serialVersionUID = 5261460716622152494L;

	public int x;
	public int y;
	/**
	 * The only constructor overwrites these -1 defaults, so callers pass -1 themselves for the
	 * preferred size.
	 */
	public int width = -1;
	public int height = -1;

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
