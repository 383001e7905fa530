package com.sap.engine.interfaces.visual_administration;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Supplies the component, menu and buttons a runtime control contributes to the visual
 * administration frame.
 */
public interface VisualRuntimeControl {
  public static final int MAX_WIDTH = 450;
  /**
   * The height is derived from the width in a 7:5 ratio, 450 * 7 / 5 = 630, computed in integer
   * arithmetic.
   */
  public static final int MAX_HEIGHT = 450 * 7 / 5;
  public JComponent getRuntimeControlComponent();
  public JMenu getRuntimeMenu();
  public JButton[] getRuntimeButtons();
  public void setFrame(Frame frame);
  /**
   * Called when the control is discarded, so it can release whatever it holds.
   */
  public void freeResources();
  public void setTaskManager(EditorViewManager manager);
 }
