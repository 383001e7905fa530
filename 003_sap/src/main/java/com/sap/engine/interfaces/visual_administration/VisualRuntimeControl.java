package com.sap.engine.interfaces.visual_administration;

import com.sap.engine.frame.state.ManagementInterface;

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
  /**
   * Tells the control which administration tool hosts it; a control refuses a tool it does not
   * support.
   */
  public void setEnvironment(String name, Object environment) throws UnsupportedEditorException;
  /**
   * Hands the control the management interface of the service it administers.
   */
  public void show(ManagementInterface managementInterface);
 }
