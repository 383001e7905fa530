package com.sap.engine.interfaces.visual_administration;

/**
 * Lets a visual runtime control register itself and report status messages to its hosting editor
 * view.
 */
public interface EditorViewManager {
   public void registerRuntimeControl(VisualRuntimeControl visualRuntimeControl);
   public void setControlCached(boolean isCached);
   public void displayErrorStatusLineMessage(String s, String s1);
   public void displayInfoStatusLineMessage(String s, String s1);
 }
