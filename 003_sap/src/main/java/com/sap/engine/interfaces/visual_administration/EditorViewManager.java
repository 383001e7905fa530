package com.sap.engine.interfaces.visual_administration;

import com.sap.tc.logging.Category;

/**
 * Lets a visual runtime control register itself and report status messages to its hosting editor
 * view.
 */
public interface EditorViewManager {
   /**
    * Log category of the administration tool, for messages of the runtime controls it hosts.
    */
   public static final Category category = Category.getCategory(Category.SYSTEM, "Administration");
   public void registerRuntimeControl(VisualRuntimeControl visualRuntimeControl);
   public void setControlCached(boolean isCached);
   public void displayErrorStatusLineMessage(String s, String s1);
   public void displayInfoStatusLineMessage(String s, String s1);
 }
