/*
 * Places each component at a fixed x and y stored in its AbsoluteConstraints, which are kept in a
 * table keyed by component. A width or height of -1 means the component's own preferred size is
 * used, or its minimum size when measuring. The container's preferred and minimum sizes are the
 * farthest right and bottom edges reached by any component. Sizes are recomputed on every call,
 * because nothing is cached.
 */
package com.sap.security.core.server.ws.gui.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class AbsoluteLayout implements LayoutManager2, Serializable {
  static final long serialVersionUID = -1919857869177070440L;
  /**
   * Maps each component to its AbsoluteConstraints. Entries are added by addLayoutComponent and
   * dropped by removeLayoutComponent.
   */
  protected Hashtable constraints = new Hashtable();

  public void addLayoutComponent(Component component, Object obj) {
    // Any object that is not AbsoluteConstraints, including null, raises IllegalArgumentException,
    // so every component must be added with constraints.
    if (!(obj instanceof AbsoluteConstraints))
      throw new IllegalArgumentException();
    else {
      constraints.put(component, obj);
      return;
    }
  }

  public void addLayoutComponent(String s, Component component) {
    // Adding a component by name is refused.
    throw new IllegalArgumentException();
  }

  public float getLayoutAlignmentX(Container container) {
    return 0.0F;
  }

  public float getLayoutAlignmentY(Container container) {
    return 0.0F;
  }

  /**
   * Nothing is cached, so there is nothing to clear here.
   */
  public void invalidateLayout(Container container) {
  }

  public void layoutContainer(Container container) {
    for (Enumeration enumeration = constraints.keys(); enumeration.hasMoreElements(); ) {
      Component component = (Component) enumeration.nextElement();
      AbsoluteConstraints absoluteconstraints = (AbsoluteConstraints) constraints.get(component);
      Dimension dimension = component.getPreferredSize();
      // -1 means "use the component's preferred size"
      int i = absoluteconstraints.getWidth() == -1 ? dimension.width : absoluteconstraints.getWidth();
      int j = absoluteconstraints.getHeight() == -1 ? dimension.height : absoluteconstraints.getHeight();
      component.setBounds(absoluteconstraints.x, absoluteconstraints.y, i, j);
    }

  }

  public Dimension maximumLayoutSize(Container container) {
    return new Dimension(0x7fffffff, 0x7fffffff);
  }

  /**
   * Works like preferredLayoutSize but uses getMinimumSize. For example, a value label at (150,
   * 40) with a minimum size of 30 by 16 needs at least 180 by 56.
   */
  public Dimension minimumLayoutSize(Container container) {
    int i = 0;
    int j = 0;
    Component component;
    Dimension dimension;
    for (Enumeration enumeration = constraints.keys(); enumeration.hasMoreElements(); ) {
      component = (Component) enumeration.nextElement();
      dimension = component.getMinimumSize();
      int k = ((AbsoluteConstraints) constraints.get(component)).getWidth() == -1 ? dimension.width : ((AbsoluteConstraints) constraints.get(component)).getWidth();
      int l = ((AbsoluteConstraints) constraints.get(component)).getHeight() == -1 ? dimension.height : ((AbsoluteConstraints) constraints.get(component)).getHeight();
      if (((AbsoluteConstraints) constraints.get(component)).x + k > i)
        i = ((AbsoluteConstraints) constraints.get(component)).x + k;
      if (((AbsoluteConstraints) constraints.get(component)).y + l > j)
        j = ((AbsoluteConstraints) constraints.get(component)).y + l;
    }

    return new Dimension(i, j);
  }

  /**
   * Takes the largest right edge and the largest bottom edge over all components. For example, a
   * title at (20, 0) with width 400 and a preferred height of 19 gives 420 by 19. An empty table
   * gives 0 by 0.
   */
  public Dimension preferredLayoutSize(Container container) {
    int i = 0;
    int j = 0;
    Component component;
    Dimension dimension;
    for (Enumeration enumeration = constraints.keys(); enumeration.hasMoreElements(); ) {
      component = (Component) enumeration.nextElement();
      dimension = component.getPreferredSize();
      int k = ((AbsoluteConstraints) constraints.get(component)).getWidth() == -1 ? dimension.width : ((AbsoluteConstraints) constraints.get(component)).getWidth();
      int l = ((AbsoluteConstraints) constraints.get(component)).getHeight() == -1 ? dimension.height : ((AbsoluteConstraints) constraints.get(component)).getHeight();
      if (((AbsoluteConstraints) constraints.get(component)).x + k > i)
        i = ((AbsoluteConstraints) constraints.get(component)).x + k;
      if (((AbsoluteConstraints) constraints.get(component)).y + l > j)
        j = ((AbsoluteConstraints) constraints.get(component)).y + l;
    }

    return new Dimension(i, j);
  }

  public void removeLayoutComponent(Component component) {
    // The removed component is no longer placed or measured.
    constraints.remove(component);
  }
}
