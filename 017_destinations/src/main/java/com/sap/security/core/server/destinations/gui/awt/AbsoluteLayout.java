package com.sap.security.core.server.destinations.gui.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Places each component at the fixed x/y of its AbsoluteConstraints. A width or height of -1 means
 * the component's own size is used instead.
 */
public class AbsoluteLayout implements LayoutManager2, Serializable {
	static final long serialVersionUID = -1919857869177070440L;
	/**
	 * Maps each component to its AbsoluteConstraints. Only addLayoutComponent(Component, Object)
	 * fills it, which is why the layout methods can cast every value.
	 */
	protected Hashtable	constraints;

	{
		constraints = new Hashtable();
	}

	/**
	 * Adds the specified component to the layout, using the specified
	 * constraint object.
	 */
	public void addLayoutComponent(Component component, Object constraint) {
    // Anything other than AbsoluteConstraints, null included, is rejected. Adding a component
    // again replaces its earlier constraints.
    if (!(constraint instanceof AbsoluteConstraints)) {
      throw new IllegalArgumentException();
    }
    else {
      constraints.put(component, constraint);
    }
	}

	/**
	 * If the layout manager uses a per-component string, adds the component 
	 * comp to the layout, associating it with the string specified by name.
	 */
	public void addLayoutComponent(String name, Component component) {
    // Adding by name is never supported, because a name carries no position.
    throw new IllegalArgumentException();
	}

	/**
	 * Returns the alignment along the x axis.
	 */
	public float getLayoutAlignmentX(Container c) {
		return 0;
	}

	/**
	 * Returns the alignment along the y axis.
	 */
	public float getLayoutAlignmentY(Container c) {
		return 0;
	}

	/**
	 * Invalidates the layout, indicating that if the layout manager has 
	 * cached information it should be discarded.
	 */
	public void invalidateLayout(Container target) {
	}

	/**
	 * Lays out the specified container.
	 */
	public void layoutContainer(Container parent) {
    // Hashtable order is unspecified. Each component is placed on its own, so overlaps are left as
    // they are.
    Enumeration en = constraints.keys();
    
    while (en.hasMoreElements()) {
      Component component = (Component)en.nextElement();
      AbsoluteConstraints constraint = (AbsoluteConstraints)constraints.get(component);
      Dimension size = component.getPreferredSize();
      int width = constraint.getWidth();
      // -1 falls back to the preferred size. For example, width -1 with a preferred width of 80
      // gives 80.
      width = (width == -1)? size.width : width;
      int height = constraint.getHeight();
      height = (height == -1)? size.height : height;
      component.setBounds(constraint.x, constraint.y, width, height);
    }
	}

	/**
	 * Calculates the maximum size dimensions for the specified container, 
	 * given the components it contains.
	 */
	public Dimension maximumLayoutSize(Container target) {
		// Nothing here limits how large the container may grow.
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Calculates the minimum size dimensions for the specified container, 
	 * given the components it contains.
	 */
	public Dimension minimumLayoutSize(Container parent) {
    // Bounding box from the origin to the farthest right and bottom edges, using minimum sizes.
    // For example, x=10 with width -1 and a minimum width of 50 gives a right edge of 60. With no
    // components the result is 0x0.
    int x = 0, y = 0;
    Enumeration en = constraints.keys();
    
    while (en.hasMoreElements()) {
      Component component = (Component)en.nextElement();
      AbsoluteConstraints constraint = (AbsoluteConstraints)constraints.get(component);
      Dimension size = component.getMinimumSize();
      int width = constraint.getWidth();
      width = (width == -1)? size.width : width;
      int height = constraint.getHeight();
      height = (height == -1)? size.height : height;
      if (constraint.x + width > x) {
        x = constraint.x + width;
      }
      if (constraint.y + height > y) {
        y = constraint.y + height;
      }
    }
    return new Dimension(x, y);
	}

	/**
	 * Determines the preferred size of the container argument using 
	 * this layout manager, based on the components in the container.
	 */
	public Dimension preferredLayoutSize(Container parent) {
    // Same bounding box as minimumLayoutSize, but built from preferred sizes so it matches what
    // layoutContainer actually sets.
    int x = 0, y = 0;
    Enumeration en = constraints.keys();
    
    while (en.hasMoreElements()) {
      Component component = (Component)en.nextElement();
      AbsoluteConstraints constraint = (AbsoluteConstraints)constraints.get(component);
      Dimension size = component.getPreferredSize();
      int width = constraint.getWidth();
      width = (width == -1)? size.width : width;
      int height = constraint.getHeight();
      height = (height == -1)? size.height : height;
      if (constraint.x + width > x) {
        x = constraint.x + width;
      }
      if (constraint.y + height > y) {
        y = constraint.y + height;
      }
    }
    return new Dimension(x, y);
	}

	/**
	 * Removes the specified component from this layout.
	 */
	public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
	}

}
