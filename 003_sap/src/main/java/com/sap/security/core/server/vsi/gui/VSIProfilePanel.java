/*
 * Swing panel for browsing and editing virus scan profiles held by a VSIServiceRuntimeInterface. A
 * JTree on the left lists each profile with its parameters beneath it. A card-switched area on the
 * right shows a Settings tab and a Parameters tab for the selected node. Selecting a node drives
 * vsiProfileValueChanged, which loads the profile's fields and its ordered step list into the
 * form; the buttons then push changes back through the runtime and rebuild the tree from a fresh
 * fetch. The fields myProfile and myDefaults cache server data between events and are refilled
 * when they are null, and the constructor must build the widgets before the tree and the choice
 * lists are filled.
 */
package com.sap.security.core.server.vsi.gui;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface;
import com.sap.security.core.server.vsi.service.configuration.VSIDefaults;
import com.sap.security.core.server.vsi.service.configuration.VSIGroup;
import com.sap.security.core.server.vsi.service.configuration.VSIParameter;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.security.core.server.vsi.service.configuration.VSIProfileEntry;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.awt.CardLayout;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree paths have three depths: length 1 is the "Profiles" root, length 2 a VSIProfile node and
 * length 3 a VSIParameter under it. Handlers pick their object by indexing getPath() at 1 or 2 and
 * branch on that length.
 */
public class VSIProfilePanel extends javax.swing.JPanel {

  /**
   * Logging location named after this class, used with Category.SYS_SERVER for warnings; the Class
   * object is resolved through class$ and kept in the static field declared at the end of the
   * class.
   */
  private static final Location LOCATION =
    Location.getLocation((VSIProfilePanel.class$com$sap$security$core$server$vsi$gui$VSIProfilePanel == null)
      ? (VSIProfilePanel.class$com$sap$security$core$server$vsi$gui$VSIProfilePanel =
        class$("com.sap.security.core.server.vsi.gui.VSIProfilePanel"))
      : VSIProfilePanel.class$com$sap$security$core$server$vsi$gui$VSIProfilePanel);

  static final long serialVersionUID = 8093302133319089669L;

  /**
   * Remote service that reads and writes go through; it is set in the constructor before the tree
   * setup reads profiles from it.
   */
  VSIServiceRuntimeInterface vsiServiceRuntime = null;

  /**
   * Groups last fetched for the step selector; each fetch in resetSelectBoxes and the type-combo
   * handler overwrites it, while the New button uses its own local copy.
   */
  private VSIGroup[] vsiGroupConfig = null;

  /**
   * Working copy of the selected profile's steps (VSIProfileEntry objects) in display order. The
   * add, delete and move handlers edit it, updateView shows it, and getProfileSteps turns it into
   * the array that SET saves.
   */
  private Vector profileEntryList = new Vector();

  /**
   * Root node labelled "Profiles", created on the first setupProfileTree call and then kept;
   * refreshes empty it and add fresh children, so the same root and model stay in place.
   */
  private DefaultMutableTreeNode vsiProfileNode = null;

  /**
   * Model wrapping vsiProfileNode, created and attached to the tree once; later refreshes call
   * reload() on it instead of replacing it.
   */
  private DefaultTreeModel vsiTreeModel = null;

  /**
   * Cached profile list; setupProfileTree overwrites it on every rebuild, and a null value (after
   * resetProfiles) makes the selector and reference code fetch it again.
   */
  private VSIProfile[] myProfile = null;

  /**
   * Cached default settings, read lazily in setDetails; its getprofile() key decides the Default
   * checkbox, and SET and Remove write it back after changing that key.
   */
  private VSIDefaults myDefaults = null;

  /** Creates new form VSIProfilePanel */
  public VSIProfilePanel(VSIServiceRuntimeInterface service)
    throws NameNotFoundException, ConfigurationLockedException, ConfigurationException,
      RemoteException, Exception {

    // The service is stored first because setupProfileTree reads profiles through it; widgets are
    // created next because both setup steps fill components built in initComponents.
    vsiServiceRuntime = service;

    initComponents();
    setupProfileTree();
    // setupProfileDetail installs the CardLayout whose card names, "vsiemptyPanel" and
    // "vsiDetailTab", the later show() calls use.
    setupProfileDetail();
  }

  /**
   * Drops both caches so the next reads go back to the service, rebuilds the tree without the
   * usual delay, then reselects the node the user had. Failures are shown in the error field
   * rather than thrown.
   */
  protected void resetProfiles() {
    try {
      myDefaults = null;
      myProfile = null;

      // remember selected node
      TreePath selectedTreePath = vsiProfileTree.getSelectionPath();
      // reload nodes
      updateProfileTree(0);

      // restore old selected tree path
      if (selectedTreePath != null) {
        // The saved TreePath holds nodes from before the rebuild, which created new child nodes,
        // so it is mapped onto the current children of vsiProfileNode by findCurrentPath rather
        // than reused as it is.
        vsiProfileTree.setSelectionPath(VSIProviderPanel.findCurrentPath(selectedTreePath, vsiProfileNode));
      }
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  /**
   * Fills the step selector according to the type combo. For "Profile" it lists the cached
   * profiles except the one whose key equals the name field, so the profile being edited is not
   * offered as its own step; otherwise it lists every freshly fetched group. The group entry's
   * text has trailing spaces, so only the exact "Profile" entry takes the first branch. Service
   * errors are logged and also shown in the error field.
   */
  protected void resetSelectBoxes() {
    try {
      if (vsiDetailProfilTyp.getSelectedItem().toString().equals("Profile")) {
        vsiDetailProfilSelect.removeAllItems();
        // myProfile may be null after resetProfiles; it is fetched here and then reused by later
        // calls.
        if (myProfile == null) {
          myProfile = vsiServiceRuntime.getVSIProfileConfiguration();
        }
        for (int i = 0; i < myProfile.length; i++) {
          if (!vsiDetailNameT.getText().equals(myProfile[i].getKey())) {
            // Whole VSIProfile objects are added; the add handler later records the selected
            // item's toString() as the step target.
            vsiDetailProfilSelect.addItem(myProfile[i]);
          }
        }
      } else {
        vsiDetailProfilSelect.removeAllItems();
        vsiGroupConfig = vsiServiceRuntime.getVSIGroupConfiguration();
        for (int i = 0; i < vsiGroupConfig.length; i++) {
          vsiDetailProfilSelect.addItem(vsiGroupConfig[i]);
        }
      }
    } catch (VSIServiceException ex) {
      // Both service failures are logged under the label "vsiProfileValueChanged" and then passed
      // to handleException so the user sees the message.
      Category.SYS_SERVER.logThrowableT(Severity.WARNING,
        LOCATION,
        "vsiProfileValueChanged",
        ex);
      handleException(ex);
    } catch (RemoteException ex) {
      Category.SYS_SERVER.logThrowableT(Severity.WARNING,
        LOCATION,
        "vsiProfileValueChanged",
        ex);
      handleException(ex);
    }
  }

  /**
   * Keeps the Default checkbox consistent with the reference choice. When "Use reference" is
   * ticked and the empty reference entry is chosen, the label reads "use default profile" and the
   * checkbox is cleared and locked. Otherwise the checkbox is enabled and, when defaults are
   * loaded, ticked exactly when the selected profile's key equals the stored default key; with no
   * tree selection it returns right after enabling.
   */
  private void resetDefaults() {

    // The null check comes first because the reference combo is empty until resetRefSelectBoxes
    // fills it, and calling equals on a null item would throw.
    if (vsiDetailRefCK.isSelected()
      && (vsiDetailRefC.getSelectedItem() != null)
      && vsiDetailRefC.getSelectedItem().equals("")) {
      vsiDetailDefaultProfileText.setText("use default profile");
      vsiDetailDefault.setSelected(false);
      vsiDetailDefault.setEnabled(false);
    } else {
      vsiDetailDefault.setEnabled(true);
      vsiDetailDefaultProfileText.setText("");
      TreePath tempNode = vsiProfileTree.getSelectionPath();
      if (tempNode == null) {
        return;
      }
      VSIProfile pr = null;
      // Index 1 of the path is always the profile node, so this works whether the profile itself
      // or one of its parameters is selected.
      if (tempNode.getPath().length > 1) {
        pr =
          (VSIProfile) ((DefaultMutableTreeNode) vsiProfileTree.getSelectionPath().getPath()[1])
            .getUserObject();
      }
      if (pr != null) {
        if (myDefaults != null) {
          vsiDetailDefault.setSelected(myDefaults.getprofile().equals(pr.getKey()));
        }
      }
    }
  }

  /**
   * Rebuilds the reference combo with an empty first entry followed by the key of every cached
   * profile except the one in the name field; for example, cached keys A, B, C with A shown gives
   * "", "B", "C". myProfile must be non-null before the call, and the Default checkbox is
   * re-evaluated afterwards because its state depends on the chosen reference.
   */
  protected void resetRefSelectBoxes() {
    vsiDetailRefC.removeAllItems();
    // The empty entry is the choice resetDefaults treats as falling back to the default profile.
    vsiDetailRefC.addItem("");
    for (int i = 0; i < myProfile.length; i++) {
      if (vsiDetailNameT.getText().compareTo(myProfile[i].getKey()) != 0) {
        vsiDetailRefC.addItem(myProfile[i].getKey());
      }
    }
    resetDefaults();
  }

  /**
   * Refresh used by most handlers: rebuilds the tree after a one-second pause.
   */
  private void updateProfileTree() {
    updateProfileTree(1000);
  }

  /**
   * Clears the error field and every child of the root, blocks the calling thread for sleepTime
   * milliseconds, then refetches profiles through setupProfileTree and reloads the model so the
   * JTree drops its old node view. Callers pass 0 (resetProfiles), 1000 (the no-argument form) or
   * 1500 (the SET handler). Any failure, including an interrupted sleep, lands in the error field.
   */
  private void updateProfileTree(long sleepTime) {
    try {
      vsiExceptionText.setText("");
      // Children must be removed before setupProfileTree runs, since it only appends; otherwise
      // every profile would appear twice.
      vsiProfileNode.removeAllChildren();
      Thread.sleep(sleepTime);
      // reload nodes
      setupProfileTree();
      vsiTreeModel.reload();
      vsiProfileTree.repaint();
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  /**
   * Displays the message of the exception in the error field.
   * 
   * @param ex
   *          to be displayed
   */
  private void handleException(Exception ex) {

    // The error text area sits on the Settings tab, so that tab is re-enabled and brought to the
    // front first; it is disabled while a parameter node is selected.
    vsiDetailTab.setEnabledAt(0, true);
    vsiDetailTab.setSelectedIndex(0);
    vsiExceptionText.setText(ex.getLocalizedMessage());
  }

  /**
   * Fetches the profiles from the service into myProfile and appends one node per profile to the
   * root, each with one child per parameter. The user object of each node is the VSIProfile or
   * VSIParameter itself, which the handlers cast back. A null result leaves the root without
   * children. Errors while building nodes show a warning dialog instead of propagating, while
   * errors from the fetch itself are thrown to the caller.
   */
  private synchronized void setupProfileTree()
    throws NameNotFoundException, ConfigurationLockedException, ConfigurationException,
      VSIServiceException, java.rmi.RemoteException {
    // The renderer is replaced on every rebuild with a fresh VSITreeRenderer.
    vsiProfileTree.setCellRenderer(new VSITreeRenderer());
    if (vsiProfileNode == null) {
      vsiProfileNode = new DefaultMutableTreeNode("Profiles");
    }

    myProfile = vsiServiceRuntime.getVSIProfileConfiguration();
    if (myProfile == null) {
      return;
    }
    try {
      for (int i = 0; i < myProfile.length; i++) {
        DefaultMutableTreeNode dmtProfile = new DefaultMutableTreeNode(myProfile[i]);
        VSIParameter[] myParams = myProfile[i].getParameters();
        if (myParams != null) {
          for (int j = 0; j < myParams.length; j++) {
            dmtProfile.add(new DefaultMutableTreeNode(myParams[j]));
          }
        }
        vsiProfileNode.add(dmtProfile);
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this, "Exception:  " + ex.getMessage(), "Warning",
        JOptionPane.WARNING_MESSAGE);
    }

    // create treemodel
    if (vsiTreeModel == null) {
      // Only the first call with profiles creates the model; afterwards updateProfileTree relies
      // on reload() of this same model, because the root node object does not change.
      vsiTreeModel = new DefaultTreeModel(vsiProfileNode);
      vsiProfileTree.setModel(vsiTreeModel);
    }
  }

  /**
   * Fills the fixed choice lists and installs the card layout for the right-hand side. Parameter
   * names go into one combo in the order scan, block, clean, custom.
   */
  private void setupProfileDetail()
    throws NameNotFoundException, ConfigurationLockedException, ConfigurationException,
      java.rmi.RemoteException {

    int i = 0;
    for (i = 0; i < VSIConstants.VSI_PARAM_TYPES.length; i++) {
      vsiParameterTypeC.addItem(VSIConstants.VSI_PARAM_TYPES[i]);
    }
    for (i = 0; i < VSIConstants.VSI_SCAN_PARAM_NAMES.length; i++) {
      vsiParameterNameC.addItem(VSIConstants.VSI_SCAN_PARAM_NAMES[i]);
    }
    for (i = 0; i < VSIConstants.VSI_BLOCK_PARAM_NAMES.length; i++) {
      vsiParameterNameC.addItem(VSIConstants.VSI_BLOCK_PARAM_NAMES[i]);
    }
    for (i = 0; i < VSIConstants.VSI_CLEAN_PARAM_NAMES.length; i++) {
      vsiParameterNameC.addItem(VSIConstants.VSI_CLEAN_PARAM_NAMES[i]);
    }
    for (i = 0; i < VSIConstants.VSI_CUST_PARAM_NAMES.length; i++) {
      vsiParameterNameC.addItem(VSIConstants.VSI_CUST_PARAM_NAMES[i]);
    }

    // The index of the linkage choice is what getDetails stores and setDetails restores, so these
    // two entries must keep this order: 0 for all steps successful, 1 for at least one.
    vsiDetailLinkC.addItem("All steps successful");
    vsiDetailLinkC.addItem("At least one step successful");
    // Index 0 is the group entry and 1 the profile entry; the add handler stores this index as the
    // step's type, and resetSelectBoxes tests for the exact text "Profile".
    vsiDetailProfilTyp.addItem("Group  ");
    vsiDetailProfilTyp.addItem("Profile");

    // A new CardLayout replaces the one set in initComponents, with the empty panel and the tab
    // pane registered under the names that the show() calls in this class use.
    configurationPanelCardLayout = new CardLayout();
    configurationPanelCardLayout.addLayoutComponent(vsiemptyPanel, "vsiemptyPanel");
    configurationPanelCardLayout.addLayoutComponent(vsiDetailTab, "vsiDetailTab");
    vsiProfileDetail.setLayout(configurationPanelCardLayout);

    // Keeps the layout of the step area, whose cards were added as "emptyProfile" and
    // "profileStep".
    profileDetailSettingCard = (CardLayout) vsiDetailProfileP.getLayout();
  }

  /** This method is called from within the constructor to initialize the form. */
  private void initComponents() {
    // Widgets are created first and laid out afterwards; the left side holds the tree and its four
    // buttons, and the right side holds the card panel with the Settings and Parameters tabs.
    vsiProfileSplitter = new javax.swing.JSplitPane();
    vsiProfileTreePanel = new javax.swing.JPanel();
    vsiProfileLabel = new javax.swing.JLabel();
    vsiScrollProfile = new javax.swing.JScrollPane();
    vsiProfileTree = new javax.swing.JTree();
    vsiProfileButPanel = new javax.swing.JPanel();
    vsiProfileActivateB = new javax.swing.JButton();
    vsiProfileDeactiveB = new javax.swing.JButton();
    vsiProfileNewB = new javax.swing.JButton();
    vsiProfileRemoveB = new javax.swing.JButton();
    vsiProfileDetail = new javax.swing.JPanel();
    vsiemptyPanel = new javax.swing.JPanel();
    vsiDetailTab = new javax.swing.JTabbedPane();
    vsiDetailSettings = new javax.swing.JPanel();
    vsiDetailNameL = new javax.swing.JLabel();
    vsiDetailNameT = new javax.swing.JTextField();
    vsiDetailDescL = new javax.swing.JLabel();
    vsiDetailDescT = new javax.swing.JTextField();
    vsiDetailSetButton = new javax.swing.JButton();
    vsiDetailDefault = new javax.swing.JCheckBox();
    vsiDetailLinkL = new javax.swing.JLabel();
    vsiDetailLinkC = new javax.swing.JComboBox();
    vsiDetailRefCK = new javax.swing.JCheckBox();
    vsiDetailRefC = new javax.swing.JComboBox();
    vsiDetailProfileP = new javax.swing.JPanel();
    vsiemptyDetail = new javax.swing.JPanel();
    vsiDetailProfilStep = new javax.swing.JPanel();
    vsiDetailProfilScroll = new javax.swing.JScrollPane();
    vsiDetailProfilStepList = new javax.swing.JList();
    vsiDetailProfilStepMaintain = new javax.swing.JPanel();
    vsiDetailProfileUp = new javax.swing.JButton();
    vsiDetailProfileDown = new javax.swing.JButton();
    vsiDetailProfilDelete = new javax.swing.JButton();
    vsiDetailProfilStepAdd = new javax.swing.JPanel();
    vsiDetailProfilTyp = new javax.swing.JComboBox();
    vsiDetailProfilSelect = new javax.swing.JComboBox();
    vsiDetailProfilAdd = new javax.swing.JButton();
    vsiDetailDefaultProfileText = new javax.swing.JLabel();
    vsiExceptionText = new javax.swing.JTextArea();
    vsiDetailParams = new javax.swing.JPanel();
    vsiParameterNameL = new javax.swing.JLabel();
    vsiParameterNameC = new javax.swing.JComboBox();
    vsiParameterTypeL = new javax.swing.JLabel();
    vsiParameterTypeC = new javax.swing.JComboBox();
    vsiParameterValueL = new javax.swing.JLabel();
    vsiParameterValueT = new javax.swing.JTextField();
    vsiParamSetButton = new javax.swing.JButton();

    setLayout(new java.awt.BorderLayout());

    vsiProfileSplitter
      .setBorder(new javax.swing.border.TitledBorder(null, "", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.TOP));
    vsiProfileSplitter.setLastDividerLocation(70);
    vsiProfileSplitter.setMinimumSize(new java.awt.Dimension(300, 560));
    vsiProfileSplitter.setOneTouchExpandable(true);
    vsiProfileSplitter.setPreferredSize(new java.awt.Dimension(90, 386));
    vsiProfileSplitter.setVerifyInputWhenFocusTarget(false);
    vsiProfileTreePanel.setLayout(new java.awt.BorderLayout());

    vsiProfileTreePanel.setMinimumSize(new java.awt.Dimension(261, 520));
    vsiProfileTreePanel.setOpaque(false);
    vsiProfileLabel.setText("Virus Scan Profiles");
    vsiProfileTreePanel.add(vsiProfileLabel, java.awt.BorderLayout.NORTH);

    vsiScrollProfile.setMinimumSize(new java.awt.Dimension(250, 500));
    vsiScrollProfile.setAutoscrolls(true);
    vsiProfileTree.setName("Providers");
    // Every selection change in the tree is routed to vsiProfileValueChanged, which fills the
    // detail form.
    vsiProfileTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
      public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
        vsiProfileValueChanged(evt);
      }
    });

    vsiScrollProfile.setViewportView(vsiProfileTree);

    vsiProfileTreePanel.add(vsiScrollProfile, java.awt.BorderLayout.CENTER);

    vsiProfileButPanel.setMinimumSize(new java.awt.Dimension(261, 35));
    vsiProfileActivateB.setText("Activate");
    vsiProfileActivateB.setMargin(new java.awt.Insets(2, 5, 2, 5));
    // Each button delegates to its handler; Activate, Deactivate and Remove act on the selected
    // node and then rebuild the tree.
    vsiProfileActivateB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiProfileActivateBActionPerformed(evt);
      }
    });

    vsiProfileButPanel.add(vsiProfileActivateB);

    vsiProfileDeactiveB.setText("Deactivate");
    vsiProfileDeactiveB.setMargin(new java.awt.Insets(2, 5, 2, 5));
    vsiProfileDeactiveB.setPreferredSize(new java.awt.Dimension(85, 25));
    vsiProfileDeactiveB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiProfileDeactiveBActionPerformed(evt);
      }
    });

    vsiProfileButPanel.add(vsiProfileDeactiveB);

    vsiProfileNewB.setText("New");
    vsiProfileNewB.setMargin(new java.awt.Insets(2, 5, 2, 5));
    vsiProfileNewB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiProfileNewBActionPerformed(evt);
      }
    });

    vsiProfileButPanel.add(vsiProfileNewB);

    vsiProfileRemoveB.setText("Remove");
    vsiProfileRemoveB.setMargin(new java.awt.Insets(2, 5, 2, 5));
    vsiProfileRemoveB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiProfileRemoveBActionPerformed(evt);
      }
    });

    vsiProfileButPanel.add(vsiProfileRemoveB);

    vsiProfileTreePanel.add(vsiProfileButPanel, java.awt.BorderLayout.SOUTH);

    vsiProfileSplitter.setLeftComponent(vsiProfileTreePanel);

    vsiProfileDetail.setLayout(new java.awt.CardLayout());

    // These card names only hold until setupProfileDetail replaces this layout with one using
    // "vsiemptyPanel" and "vsiDetailTab".
    vsiProfileDetail.add(vsiemptyPanel, "emptyPanel");

    // Settings rows by gridy: 1 Default, 2 Name, 4 Description, 6 default-profile label, 7
    // reference, 9 linkage, 11 step area, 14 SET, 15 error text.
    vsiDetailSettings.setLayout(new java.awt.GridBagLayout());

    vsiDetailNameL.setText("Name");
    java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints1.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailSettings.add(vsiDetailNameL, gridBagConstraints1);

    // The name is shown but cannot be edited; it is set from the selected profile and compared
    // against profile keys when the lists are filled.
    vsiDetailNameT.setEditable(false);
    vsiDetailNameT.setEnabled(false);
    vsiDetailNameT.setMinimumSize(new java.awt.Dimension(200, 21));
    vsiDetailNameT.setPreferredSize(new java.awt.Dimension(200, 21));
    java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
    gridBagConstraints2.gridx = 1;
    gridBagConstraints2.gridy = 2;
    gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints2.insets = new java.awt.Insets(10, 0, 10, 0);
    vsiDetailSettings.add(vsiDetailNameT, gridBagConstraints2);

    vsiDetailDescL.setText("Description");
    java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.gridy = 4;
    gridBagConstraints3.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints3.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailSettings.add(vsiDetailDescL, gridBagConstraints3);

    vsiDetailDescT.setMinimumSize(new java.awt.Dimension(200, 21));
    vsiDetailDescT.setPreferredSize(new java.awt.Dimension(200, 21));
    java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
    gridBagConstraints4.gridx = 1;
    gridBagConstraints4.gridy = 4;
    gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints4.insets = new java.awt.Insets(10, 0, 10, 0);
    vsiDetailSettings.add(vsiDetailDescT, gridBagConstraints4);

    vsiDetailSetButton.setText("SET");
    vsiDetailSetButton.setActionCommand("SET_GROUP_S");
    vsiDetailSetButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailSetButtonActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
    gridBagConstraints5.gridx = 1;
    gridBagConstraints5.gridy = 14;
    gridBagConstraints5.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailSettings.add(vsiDetailSetButton, gridBagConstraints5);

    vsiDetailDefault.setText("Default");
    java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
    gridBagConstraints6.gridx = 1;
    gridBagConstraints6.gridy = 1;
    gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints6.insets = new java.awt.Insets(10, 0, 10, 0);
    vsiDetailSettings.add(vsiDetailDefault, gridBagConstraints6);

    vsiDetailLinkL.setText("Linkage");
    java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
    gridBagConstraints7.gridx = 0;
    gridBagConstraints7.gridy = 9;
    gridBagConstraints7.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints7.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailSettings.add(vsiDetailLinkL, gridBagConstraints7);

    vsiDetailLinkC.setMinimumSize(new java.awt.Dimension(200, 21));
    vsiDetailLinkC.setPreferredSize(new java.awt.Dimension(200, 21));
    java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 9;
    gridBagConstraints8.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints8.insets = new java.awt.Insets(10, 0, 10, 0);
    vsiDetailSettings.add(vsiDetailLinkC, gridBagConstraints8);

    vsiDetailRefCK.setText("Use reference");
    // Ticking or clearing the reference box switches the step area between its empty card and the
    // step editor.
    vsiDetailRefCK.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailRefCKActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
    gridBagConstraints9.gridx = 0;
    gridBagConstraints9.gridy = 7;
    gridBagConstraints9.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints9.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailSettings.add(vsiDetailRefCK, gridBagConstraints9);

    vsiDetailRefC.setMinimumSize(new java.awt.Dimension(200, 21));
    vsiDetailRefC.setPreferredSize(new java.awt.Dimension(200, 21));
    // Changing the reference choice re-evaluates the Default checkbox.
    vsiDetailRefC.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailRefCActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
    gridBagConstraints10.gridx = 1;
    gridBagConstraints10.gridy = 7;
    gridBagConstraints10.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints10.insets = new java.awt.Insets(10, 0, 10, 0);
    vsiDetailSettings.add(vsiDetailRefC, gridBagConstraints10);

    // The step area has two cards: "emptyProfile" while a reference is used and "profileStep" with
    // the editable step list.
    vsiDetailProfileP.setLayout(new java.awt.CardLayout());

    vsiDetailProfileP.add(vsiemptyDetail, "emptyProfile");

    vsiDetailProfilStep.setLayout(new java.awt.GridBagLayout());

    vsiDetailProfilScroll.setMinimumSize(new java.awt.Dimension(260, 132));
    vsiDetailProfilStepList.setFont(new java.awt.Font("Courier New", java.awt.Font.PLAIN, 11));
    // Single selection, since the move and delete handlers act on one index.
    vsiDetailProfilStepList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    vsiDetailProfilStepList.setMinimumSize(new java.awt.Dimension(255, 0));
    vsiDetailProfilScroll.setViewportView(vsiDetailProfilStepList);

    java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
    gridBagConstraints11.gridx = 0;
    gridBagConstraints11.gridy = 2;
    gridBagConstraints11.anchor = java.awt.GridBagConstraints.WEST;
    vsiDetailProfilStep.add(vsiDetailProfilScroll, gridBagConstraints11);

    vsiDetailProfilStepMaintain.setLayout(new java.awt.GridBagLayout());

    vsiDetailProfileUp.setText("MOVE UP  ");
    vsiDetailProfileUp.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    vsiDetailProfileUp.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    vsiDetailProfileUp.setMargin(new java.awt.Insets(2, 5, 2, 5));
    vsiDetailProfileUp.setMaximumSize(new java.awt.Dimension(85, 25));
    vsiDetailProfileUp.setMinimumSize(new java.awt.Dimension(85, 25));
    vsiDetailProfileUp.setPreferredSize(new java.awt.Dimension(85, 25));
    vsiDetailProfileUp.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailProfileUpActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
    gridBagConstraints12.gridx = 0;
    gridBagConstraints12.gridy = 0;
    gridBagConstraints12.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints12.insets = new java.awt.Insets(30, 5, 0, 0);
    vsiDetailProfilStepMaintain.add(vsiDetailProfileUp, gridBagConstraints12);

    vsiDetailProfileDown.setText("MOVE DOWN");
    vsiDetailProfileDown.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    vsiDetailProfileDown.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    vsiDetailProfileDown.setMargin(new java.awt.Insets(2, 5, 2, 0));
    vsiDetailProfileDown.setMaximumSize(new java.awt.Dimension(85, 25));
    vsiDetailProfileDown.setMinimumSize(new java.awt.Dimension(85, 25));
    vsiDetailProfileDown.setPreferredSize(new java.awt.Dimension(85, 25));
    vsiDetailProfileDown.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailProfileDownActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
    gridBagConstraints13.gridx = 0;
    gridBagConstraints13.gridy = 1;
    gridBagConstraints13.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints13.insets = new java.awt.Insets(0, 5, 30, 0);
    vsiDetailProfilStepMaintain.add(vsiDetailProfileDown, gridBagConstraints13);

    vsiDetailProfilDelete.setText("DELETE");
    vsiDetailProfilDelete.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    vsiDetailProfilDelete.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    vsiDetailProfilDelete.setMaximumSize(new java.awt.Dimension(85, 25));
    vsiDetailProfilDelete.setMinimumSize(new java.awt.Dimension(85, 25));
    vsiDetailProfilDelete.setPreferredSize(new java.awt.Dimension(85, 25));
    vsiDetailProfilDelete.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailProfilDeleteActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
    gridBagConstraints14.gridx = 0;
    gridBagConstraints14.gridy = 6;
    gridBagConstraints14.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints14.insets = new java.awt.Insets(20, 5, 30, 0);
    vsiDetailProfilStepMaintain.add(vsiDetailProfilDelete, gridBagConstraints14);

    java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
    gridBagConstraints15.gridx = 1;
    gridBagConstraints15.gridy = 2;
    vsiDetailProfilStep.add(vsiDetailProfilStepMaintain, gridBagConstraints15);

    vsiDetailProfilStepAdd.setLayout(new java.awt.GridBagLayout());

    vsiDetailProfilTyp.setMinimumSize(new java.awt.Dimension(75, 25));
    vsiDetailProfilTyp.setPreferredSize(new java.awt.Dimension(75, 25));
    // Switching between group and profile refills the selector beside it.
    vsiDetailProfilTyp.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailProfilTypActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
    gridBagConstraints16.anchor = java.awt.GridBagConstraints.SOUTH;
    vsiDetailProfilStepAdd.add(vsiDetailProfilTyp, gridBagConstraints16);

    vsiDetailProfilSelect.setMinimumSize(new java.awt.Dimension(185, 25));
    vsiDetailProfilSelect.setPreferredSize(new java.awt.Dimension(185, 25));
    vsiDetailProfilSelect.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailProfilSelectActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
    gridBagConstraints17.anchor = java.awt.GridBagConstraints.SOUTH;
    vsiDetailProfilStepAdd.add(vsiDetailProfilSelect, gridBagConstraints17);

    java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
    gridBagConstraints18.gridx = 0;
    gridBagConstraints18.gridy = 1;
    gridBagConstraints18.anchor = java.awt.GridBagConstraints.WEST;
    vsiDetailProfilStep.add(vsiDetailProfilStepAdd, gridBagConstraints18);

    vsiDetailProfilAdd.setText("ADD");
    vsiDetailProfilAdd.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    vsiDetailProfilAdd.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    vsiDetailProfilAdd.setMaximumSize(new java.awt.Dimension(85, 25));
    vsiDetailProfilAdd.setMinimumSize(new java.awt.Dimension(85, 25));
    vsiDetailProfilAdd.setPreferredSize(new java.awt.Dimension(85, 25));
    vsiDetailProfilAdd.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiDetailProfilAddActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
    gridBagConstraints19.gridx = 1;
    gridBagConstraints19.gridy = 1;
    gridBagConstraints19.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints19.insets = new java.awt.Insets(0, 5, 0, 0);
    vsiDetailProfilStep.add(vsiDetailProfilAdd, gridBagConstraints19);

    vsiDetailProfileP.add(vsiDetailProfilStep, "profileStep");

    java.awt.GridBagConstraints gridBagConstraints20 = new java.awt.GridBagConstraints();
    gridBagConstraints20.gridx = 1;
    gridBagConstraints20.gridy = 11;
    gridBagConstraints20.anchor = java.awt.GridBagConstraints.WEST;
    vsiDetailSettings.add(vsiDetailProfileP, gridBagConstraints20);

    vsiDetailDefaultProfileText.setAlignmentY(0.0F);
    vsiDetailDefaultProfileText.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    vsiDetailDefaultProfileText.setMaximumSize(new java.awt.Dimension(200, 13));
    vsiDetailDefaultProfileText.setMinimumSize(new java.awt.Dimension(200, 13));
    vsiDetailDefaultProfileText.setPreferredSize(new java.awt.Dimension(200, 13));
    vsiDetailDefaultProfileText.setVerifyInputWhenFocusTarget(false);
    java.awt.GridBagConstraints gridBagConstraints21 = new java.awt.GridBagConstraints();
    gridBagConstraints21.gridx = 1;
    gridBagConstraints21.gridy = 6;
    gridBagConstraints21.fill = java.awt.GridBagConstraints.VERTICAL;
    gridBagConstraints21.ipadx = -1;
    gridBagConstraints21.ipady = -2;
    gridBagConstraints21.anchor = java.awt.GridBagConstraints.SOUTHWEST;
    vsiDetailSettings.add(vsiDetailDefaultProfileText, gridBagConstraints21);

    vsiDetailDefaultProfileText.getAccessibleContext().setAccessibleName("vsiDefaultLabel");
    // Error text is drawn in red on a transparent area and spans both grid columns.
    vsiExceptionText.setForeground(new java.awt.Color(255, 0, 0));
    vsiExceptionText.setOpaque(false);
    java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
    gridBagConstraints22.gridx = 0;
    gridBagConstraints22.gridy = 15;
    gridBagConstraints22.gridwidth = 2;
    gridBagConstraints22.anchor = java.awt.GridBagConstraints.WEST;
    vsiDetailSettings.add(vsiExceptionText, gridBagConstraints22);

    vsiDetailTab.addTab("Settings", vsiDetailSettings);

    vsiDetailParams.setLayout(new java.awt.GridBagLayout());

    vsiParameterNameL.setText("Parameter name");
    java.awt.GridBagConstraints gridBagConstraints23 = new java.awt.GridBagConstraints();
    gridBagConstraints23.gridx = 0;
    gridBagConstraints23.gridy = 0;
    gridBagConstraints23.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailParams.add(vsiParameterNameL, gridBagConstraints23);

    vsiParameterNameC.setMaximumRowCount(30);
    vsiParameterNameC.setMinimumSize(new java.awt.Dimension(100, 21));
    vsiParameterNameC.setPreferredSize(new java.awt.Dimension(250, 21));
    java.awt.GridBagConstraints gridBagConstraints24 = new java.awt.GridBagConstraints();
    gridBagConstraints24.gridx = 1;
    gridBagConstraints24.gridy = 0;
    gridBagConstraints24.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailParams.add(vsiParameterNameC, gridBagConstraints24);

    vsiParameterTypeL.setText("Parameter type");
    java.awt.GridBagConstraints gridBagConstraints25 = new java.awt.GridBagConstraints();
    gridBagConstraints25.gridx = 0;
    gridBagConstraints25.gridy = 1;
    gridBagConstraints25.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailParams.add(vsiParameterTypeL, gridBagConstraints25);

    vsiParameterTypeC.setMinimumSize(new java.awt.Dimension(100, 21));
    vsiParameterTypeC.setPreferredSize(new java.awt.Dimension(250, 21));
    java.awt.GridBagConstraints gridBagConstraints26 = new java.awt.GridBagConstraints();
    gridBagConstraints26.gridx = 1;
    gridBagConstraints26.gridy = 1;
    gridBagConstraints26.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailParams.add(vsiParameterTypeC, gridBagConstraints26);

    vsiParameterValueL.setText("Parameter value");
    java.awt.GridBagConstraints gridBagConstraints27 = new java.awt.GridBagConstraints();
    gridBagConstraints27.gridx = 0;
    gridBagConstraints27.gridy = 2;
    gridBagConstraints27.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailParams.add(vsiParameterValueL, gridBagConstraints27);

    vsiParameterValueT.setMinimumSize(new java.awt.Dimension(100, 21));
    vsiParameterValueT.setPreferredSize(new java.awt.Dimension(250, 21));
    java.awt.GridBagConstraints gridBagConstraints28 = new java.awt.GridBagConstraints();
    gridBagConstraints28.gridx = 1;
    gridBagConstraints28.gridy = 2;
    gridBagConstraints28.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailParams.add(vsiParameterValueT, gridBagConstraints28);

    vsiParamSetButton.setText("SET");
    vsiParamSetButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        vsiParamSetButtonActionPerformed(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints29 = new java.awt.GridBagConstraints();
    gridBagConstraints29.gridx = 1;
    gridBagConstraints29.gridy = 4;
    gridBagConstraints29.insets = new java.awt.Insets(10, 5, 10, 5);
    vsiDetailParams.add(vsiParamSetButton, gridBagConstraints29);

    vsiDetailTab.addTab("Parameters", vsiDetailParams);

    // Registered as "card2" here; setupProfileDetail registers it again as "vsiDetailTab" in its
    // new layout.
    vsiProfileDetail.add(vsiDetailTab, "card2");

    vsiProfileSplitter.setRightComponent(vsiProfileDetail);

    add(vsiProfileSplitter, java.awt.BorderLayout.CENTER);

  }

  /**
   * Reference choice changed: only the Default checkbox state depends on it.
   */
  private void vsiDetailRefCActionPerformed(java.awt.event.ActionEvent evt) {
    resetDefaults();
  }

  /**
   * Removes the selected step from the working list; nothing is saved until SET. With no selection
   * the list is only redrawn.
   */
  private void vsiDetailProfilDeleteActionPerformed(java.awt.event.ActionEvent evt) {
    if (vsiDetailProfilStepList.getSelectedIndex() != -1) {
      profileEntryList.remove(vsiDetailProfilStepList.getSelectedIndex());
    }
    updateView();
  }

  /**
   * Saves one parameter for the profile at path index 1. With a profile node selected a new
   * VSIParameter is built; with a parameter node selected, that existing object is updated in
   * place. Name, type and value come from the Parameters tab, are checked by
   * VSIRuntimeControl.checkParameter, and are sent through createSubVSIConfiguration before the
   * tree is rebuilt. A root selection does nothing, and any failure, including a failed check,
   * shows in the error field.
   */
  private void vsiParamSetButtonActionPerformed(java.awt.event.ActionEvent evt) {
    Object modifyObject = null;
    TreePath tempNode = vsiProfileTree.getSelectionPath();
    if (tempNode == null) {
      return;
    }
    if (tempNode.getPath().length > 1) {
      try {
        modifyObject =
          ((DefaultMutableTreeNode) vsiProfileTree.getSelectionPath().getPath()[1])
            .getUserObject();
        VSIProfile myGroup = (VSIProfile) modifyObject;
        if (myGroup.isUseReference()) {
        }

        if (tempNode.getPath().length > 2) {
          modifyObject =
            ((DefaultMutableTreeNode) vsiProfileTree.getSelectionPath().getPath()[2])
              .getUserObject();
        } else {
          modifyObject = new VSIParameter();
        }
        VSIParameter myParam = (VSIParameter) modifyObject;
        myParam.setKey(vsiParameterNameC.getSelectedItem().toString());
        myParam.setType(vsiParameterTypeC.getSelectedItem().toString());
        myParam.setValue(vsiParameterValueT.getText());
        VSIRuntimeControl.checkParameter(myParam);

        vsiServiceRuntime.createSubVSIConfiguration(myGroup, myParam, true);
        updateProfileTree();
      } catch (Exception ex) {
        handleException(ex);
      }
    }
  }

  /**
   * Deletes what the selection points at: a parameter at depth 3 or a whole profile at depth 2; a
   * root selection is ignored. After deletion the tree is rebuilt and the right side shows the
   * empty card, since the deleted node can no longer be displayed.
   */
  private void vsiProfileRemoveBActionPerformed(java.awt.event.ActionEvent evt) {
    try {
      if (vsiProfileTree.getSelectionPath() != null) {
        switch (vsiProfileTree.getSelectionPath().getPath().length) {
          case 3: {
            VSIParameter modifyObject =
              (VSIParameter) ((DefaultMutableTreeNode) vsiProfileTree.getSelectionPath()
                .getPath()[2])
                  .getUserObject();
            vsiServiceRuntime.deleteVSIConfiguration(modifyObject);
            updateProfileTree();
            configurationPanelCardLayout.show(vsiProfileDetail, "vsiemptyPanel");
            break;
          }
          case 2: {
            VSIProfile modifyObject =
              (VSIProfile) ((DefaultMutableTreeNode) vsiProfileTree.getSelectionPath()
                .getPath()[1])
                  .getUserObject();
            vsiServiceRuntime.deleteVSIConfiguration(modifyObject);
            // If the deleted profile was the default, the default key is blanked and the defaults
            // are saved, so the default no longer names a profile that has been removed.
            if (myDefaults.getprofile().equals(modifyObject.getKey())) {
              myDefaults.setprofile("");
              vsiServiceRuntime.modifyVSIConfiguration(myDefaults);
            }
            updateProfileTree();
            configurationPanelCardLayout.show(vsiProfileDetail, "vsiemptyPanel");
            break;
          }
        }
      }
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  /**
   * Saves the profile at depth 2 from the Settings tab. Steps are collected, the profile's fields
   * are copied from the form and saved, and the steps are written as its sub-configuration. The
   * Default checkbox then sets or clears the default key, which is saved too. Clearing only
   * happens when this profile was the default, so another profile's default stays. Afterwards the
   * tree is rebuilt after a 1.5 second pause and the same node is reselected; parameter nodes are
   * ignored here.
   */
  private void vsiDetailSetButtonActionPerformed(java.awt.event.ActionEvent evt) {
    TreePath tempNode = vsiProfileTree.getSelectionPath();
    if (tempNode == null) {
      return;
    }
    if (tempNode.getPath().length == 2) {
      try {
        Object modifyObject =
          ((DefaultMutableTreeNode) vsiProfileTree.getSelectionPath().getPath()[1])
            .getUserObject();
        VSIProfile myGroup = (VSIProfile) modifyObject;
        VSIProfileEntry[] myEntries;
        if ((myGroup.getParameters().length > 0) && vsiDetailRefCK.isSelected()) {
        }
        // getProfileSteps renumbers the keys 0..n-1 from list order, and the same array is stored
        // on the profile and passed to the service.
        myEntries = getProfileSteps();
        myGroup.setProfileSteps(myEntries);
        vsiServiceRuntime.modifyVSIConfiguration(getDetails(myGroup));
        vsiServiceRuntime.createSubVSIConfiguration(myGroup, myEntries,
          true);
        if (vsiDetailDefault.isSelected()) {
          myDefaults.setprofile(myGroup.getKey());
        } else { // reset default key if needed
          if (myGroup.getKey().equals(myDefaults.getprofile())) {
            myDefaults.setprofile("");
          }
        }
        vsiServiceRuntime.modifyVSIConfiguration(myDefaults);
        updateProfileTree(1500);
        vsiProfileTree.setSelectionPath(VSIProviderPanel.findCurrentPath(tempNode, vsiProfileNode));
      } catch (Exception ex) {
        handleException(ex);
      }
    }
  }

  /**
   * Swaps the selected step with the one below by inserting the lower element above the selection
   * and removing its old slot. For example, [x, y, z] with idx 0: inserting y at 0 gives [y, x, y,
   * z], and removing index 2 leaves [y, x, z]. The last entry cannot move down.
   */
  private void vsiDetailProfileDownActionPerformed(java.awt.event.ActionEvent evt) {
    int idx = vsiDetailProfilStepList.getSelectedIndex();
    if (idx == -1) {
      return;
    }
    if (idx < (profileEntryList.size() - 1)) {
      profileEntryList.insertElementAt(profileEntryList.elementAt(idx + 1), idx);
      profileEntryList.removeElementAt(idx + 2);
      vsiDetailProfilStepList.setSelectedIndex(idx + 1);
    }
    updateView();
  }

  private void vsiDetailProfilSelectActionPerformed(java.awt.event.ActionEvent evt) {
  }

  /**
   * Same list filling as resetSelectBoxes, run when the type combo changes. "comboBoxChanged" is
   * the command JComboBox sends on a selection change, so other commands are ignored. Service
   * errors are only logged here, not shown.
   */
  private void vsiDetailProfilTypActionPerformed(java.awt.event.ActionEvent evt) {
    if (evt.getActionCommand().equals("comboBoxChanged")) {
      try {
        if (vsiDetailProfilTyp.getSelectedItem().toString().equals("Profile")) {
          vsiDetailProfilSelect.removeAllItems();
          if (myProfile == null) {
            myProfile = vsiServiceRuntime.getVSIProfileConfiguration();
          }
          for (int i = 0; i < myProfile.length; i++) {
            if (!vsiDetailNameT.getText().equals(myProfile[i].getKey())) {
              vsiDetailProfilSelect.addItem(myProfile[i]);
            }
          }
        } else {
          vsiDetailProfilSelect.removeAllItems();
          vsiGroupConfig = vsiServiceRuntime.getVSIGroupConfiguration();
          for (int i = 0; i < vsiGroupConfig.length; i++) {
            vsiDetailProfilSelect.addItem(vsiGroupConfig[i]);
          }
        }
      } catch (VSIServiceException ex) {
        Category.SYS_SERVER.logThrowableT(Severity.WARNING,
          LOCATION,
          "vsiDetailProfilTypActionPerformed",
          ex);
      } catch (RemoteException ex) {
        Category.SYS_SERVER.logThrowableT(Severity.WARNING,
          LOCATION,
          "vsiDetailProfilTypActionPerformed",
          ex);
      }
    }
  }

  /**
   * Deactivates the profile at depth 2 through the service. The finally block rebuilds the tree
   * and restores the selection whether or not the call threw, so the tree is refetched even after
   * a failure.
   */
  private void vsiProfileDeactiveBActionPerformed(java.awt.event.ActionEvent evt) {
    TreePath tempNode = vsiProfileTree.getSelectionPath();
    if (tempNode == null) {
      return;
    }
    if (tempNode.getPath().length == 2) {
      try {
        Object modifyObject =
          ((DefaultMutableTreeNode) vsiProfileTree.getSelectionPath().getPath()[1])
            .getUserObject();
        // A local variable, distinct from the cached field of the same name.
        VSIProfile myProfile = (VSIProfile) modifyObject;
        vsiServiceRuntime.deactivateVSIConfiguration(myProfile);
      } catch (Exception ex) {
        handleException(ex);
      } finally { // set old selection
        updateProfileTree();
        vsiProfileTree.setSelectionPath(VSIProviderPanel.findCurrentPath(tempNode, vsiProfileNode));
      }
    }
  }

  /**
   * Mirror of the move-down handler: for example, [x, y, z] with idx 2 inserts z at 1 giving [x,
   * z, y, z], and removing index 3 leaves [x, z, y]. The first entry cannot move up.
   */
  private void vsiDetailProfileUpActionPerformed(java.awt.event.ActionEvent evt) {
    int idx = vsiDetailProfilStepList.getSelectedIndex();
    if (idx == -1) {
      return;
    }
    if (idx != 0) {
      profileEntryList.insertElementAt(profileEntryList.elementAt(idx), idx - 1);
      profileEntryList.removeElementAt(idx + 1);
      vsiDetailProfilStepList.setSelectedIndex(idx - 1);
    }
    updateView();
  }

  /**
   * Appends a step built from the type combo index (0 group, 1 profile) and the selected item's
   * text, keyed by the current list size; with two steps listed the new key is "2". It needs a
   * tree selection and a non-empty selector, and keys are renumbered again on SET.
   */
  private void vsiDetailProfilAddActionPerformed(java.awt.event.ActionEvent evt) {
    if ((vsiProfileTree.getSelectionPath() != null)
      && (vsiDetailProfilSelect.getItemCount() != 0)) {
      VSIProfileEntry myProfileStep =
        new VSIProfileEntry(String.valueOf(profileEntryList.size()),
          vsiDetailProfilTyp.getSelectedIndex(), vsiDetailProfilSelect.getSelectedItem()
            .toString());
      profileEntryList.add(myProfileStep);
      updateView();
    }
  }

  /**
   * Counterpart of Deactivate: activates the depth-2 profile and then refreshes the tree and
   * selection in a finally block.
   */
  private void vsiProfileActivateBActionPerformed(java.awt.event.ActionEvent evt) {
    TreePath tempNode = vsiProfileTree.getSelectionPath();
    if (tempNode == null) {
      return;
    }
    if (tempNode.getPath().length == 2) {
      try {
        Object modifyObject =
          ((DefaultMutableTreeNode) vsiProfileTree.getSelectionPath().getPath()[1])
            .getUserObject();
        VSIProfile myProfile = (VSIProfile) modifyObject;
        vsiServiceRuntime.activateVSIConfiguration(myProfile);
      } catch (Exception ex) {
        handleException(ex);
      } finally { // set old selection
        updateProfileTree();
        vsiProfileTree.setSelectionPath(VSIProviderPanel.findCurrentPath(tempNode, vsiProfileNode));
      }
    }
  }

  /**
   * Applies the reference checkbox to the form. When ticked, the step editor is hidden, linkage is
   * forced to the first choice and locked, and the reference combo is refilled from the profile
   * cache, which is fetched if null. When cleared, the step editor returns, linkage and the
   * Parameters tab are enabled, and the reference combo is emptied, so getDetails stores an empty
   * reference. evt is not read, which is why setDetails can pass null.
   */
  private void vsiDetailRefCKActionPerformed(java.awt.event.ActionEvent evt) {
    if (vsiDetailRefCK.isSelected()) {
      try {
        CardLayout pcl = (CardLayout) vsiDetailProfileP.getLayout();
        pcl.show(vsiDetailProfileP, "emptyProfile");
        vsiDetailLinkC.setSelectedIndex(0);
        vsiDetailLinkC.setEnabled(false);
        if (myProfile == null) {
          myProfile = vsiServiceRuntime.getVSIProfileConfiguration();
        }
        resetRefSelectBoxes();
      } catch (VSIServiceException ex) {
        Category.SYS_SERVER.logThrowableT(Severity.WARNING,
          LOCATION,
          "vsiDetailRefCKActionPerformed",
          ex);
      } catch (RemoteException ex) {
        Category.SYS_SERVER.logThrowableT(Severity.WARNING,
          LOCATION,
          "vsiDetailRefCKActionPerformed",
          ex);
      }
    } else {
      CardLayout pcl = (CardLayout) vsiDetailProfileP.getLayout();
      pcl.show(vsiDetailProfileP, "profileStep");
      vsiDetailLinkC.setEnabled(true);
      vsiDetailTab.setEnabledAt(1, true);
      vsiDetailRefC.removeAllItems();
    }
  }

  /**
   * Loads the detail form for the new selection. For a profile or parameter node it refills the
   * step selector, applies defaults and fills the Settings fields from the profile at path index
   * 1. Deactivate is enabled when the profile is available or active, and Activate only when it is
   * not available. A parameter node also loads the Parameters tab, switches to it, and disables
   * the Settings tab and both buttons. The root shows the empty card.
   */
  private void vsiProfileValueChanged(javax.swing.event.TreeSelectionEvent evt) {
    int len = evt.getPath().getPath().length;
    if (len > 1) {
      configurationPanelCardLayout.show(vsiProfileDetail, "vsiDetailTab");
      VSIProfile myProfile =
        (VSIProfile) ((DefaultMutableTreeNode) evt.getPath().getPath()[1]).getUserObject();
      resetSelectBoxes();
      resetDefaults();
      setDetails(myProfile);
      vsiProfileDeactiveB.setEnabled((myProfile.isAvailable())
        || ((myProfile.isActive()) && (!myProfile.isAvailable())));
      vsiProfileActivateB.setEnabled(!myProfile.isAvailable());
      configurationPanelCardLayout.show(vsiProfileDetail, "vsiDetailTab");
      vsiDetailTab.setEnabledAt(0, true);
      vsiDetailTab.setSelectedIndex(0);
      if (len == 3) {
        setParameter((VSIParameter) ((DefaultMutableTreeNode) evt.getPath().getPath()[2])
          .getUserObject());
        configurationPanelCardLayout.show(vsiProfileDetail, "vsiDetailTab");
        vsiDetailTab.setEnabledAt(0, false);
        vsiProfileDeactiveB.setEnabled(false);
        vsiProfileActivateB.setEnabled(false);
        vsiDetailTab.setSelectedIndex(1);
      }
    } else {
      vsiProfileDeactiveB.setEnabled(false);
      vsiProfileActivateB.setEnabled(false);
      configurationPanelCardLayout.show(vsiProfileDetail, "vsiemptyPanel");
    }
  }

  /**
   * Copies one profile into the Settings tab. The reference name is read before
   * vsiDetailRefCKActionPerformed rebuilds the reference combo, and is selected only afterwards,
   * because the rebuilt list must already contain it. Defaults are fetched on first use, the step
   * list is taken from the profile into profileEntryList, and the profile's last error is shown in
   * the error area.
   */
  private void setDetails(VSIProfile myProfile) {
    try {
      String tmpRef = "";
      vsiDetailRefCK.setEnabled(true);
      vsiDetailRefC.setEnabled(true);
      tmpRef = myProfile.getReferenceProfile();
      vsiDetailRefCK.setSelected(myProfile.isUseReference());
      if (myDefaults == null) {
        myDefaults = vsiServiceRuntime.getVSIDefaultConfiguration();
      }
      profileEntryList = (Vector) myProfile.getProfileStepList(profileEntryList);
      vsiDetailNameT.setText(myProfile.toString());

      vsiDetailDefault.setSelected(myDefaults.getprofile().equals(myProfile.getKey()));
      vsiDetailDescT.setText(myProfile.getDescription());
      // Runs the checkbox handler so the step card, the linkage lock and the reference list match
      // the reference flag just set.
      vsiDetailRefCKActionPerformed(null);
      vsiDetailRefC.setSelectedItem(tmpRef);
      // Set after the checkbox handler, which forces index 0 when a reference is used; the stored
      // value 0 or 1 picks the matching linkage entry.
      vsiDetailLinkC.setSelectedIndex(myProfile.getProfileLinkage());
      vsiExceptionText.setSize(400, 350);
      vsiExceptionText.setWrapStyleWord(true);
      vsiExceptionText.setLineWrap(true);

      vsiExceptionText.setText(myProfile.getLastError());
      updateView();
    } catch (VSIServiceException ex) {
      Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "setDetails", ex);
    } catch (RemoteException ex) {
      Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "setDetails", ex);
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  /**
   * Writes the form's description, linkage index, reference name and reference flag into the given
   * profile and returns that same object. A null reference selection, as after the combo is
   * cleared, stores an empty string.
   */
  private VSIProfile getDetails(VSIProfile myProfile) {
    myProfile.setDescription(vsiDetailDescT.getText());
    myProfile.setProfileLinkage(vsiDetailLinkC.getSelectedIndex());
    if (vsiDetailRefC.getSelectedItem() != null) {
      myProfile.setReferenceProfile(vsiDetailRefC.getSelectedItem().toString());
    } else {
      myProfile.setReferenceProfile("");
    }
    myProfile.setUseReference(vsiDetailRefCK.isSelected());

    return myProfile;
  }

  /**
   * Returns no steps when a reference is used. Otherwise each entry's key is rewritten to its
   * position, so after deletions keys such as "0", "2", "5" become "0", "1", "2". The list is then
   * copied into a new array of its size.
   */
  private VSIProfileEntry[] getProfileSteps() {
    if (vsiDetailRefCK.isSelected()) { // no steps if reference is used
      return new VSIProfileEntry[0];
    } else {
      for (int i = 0; i < profileEntryList.size(); i++) { // set new key
        ((VSIProfileEntry) profileEntryList.get(i)).setKey(String.valueOf(i));
      }
      VSIProfileEntry[] entriesToReturn = new VSIProfileEntry[0];
      entriesToReturn =
        (VSIProfileEntry[]) profileEntryList.toArray(new VSIProfileEntry[entriesToReturn.length]);
      return entriesToReturn;
    }
  }

  /**
   * Shows a parameter in the Parameters tab; the combos select the matching entry from their fixed
   * lists.
   */
  private void setParameter(VSIParameter myParam) {
    vsiParameterNameC.setSelectedItem(myParam.getKey());
    vsiParameterTypeC.setSelectedItem(myParam.getType());
    vsiParameterValueT.setText(myParam.getValue());
  }

  /**
   * Hands the working list to the JList again so it shows the current order after any add, delete
   * or move.
   */
  private void updateView() {
    vsiDetailProfilStepList.setListData(profileEntryList);
    vsiDetailProfilStepList.validate();
    vsiDetailProfilScroll.repaint();
  }

  /**
   * Creates a profile from a name typed by the user, but only if at least one group exists. If a
   * parameter node is selected, it instead points the user to the Parameters tab and leaves the
   * labelled block without prompting. A cancelled dialog (null) or an empty name does nothing;
   * otherwise the profile is created, the tree is rebuilt and the step selector is refilled.
   */
  private void vsiProfileNewBActionPerformed(java.awt.event.ActionEvent evt) {
    try {
      VSIGroup[] vsiGroupConfig = vsiServiceRuntime.getVSIGroupConfiguration();
      if (vsiGroupConfig.length == 0) {
        JOptionPane.showMessageDialog(this, "Create first at least one Group", "Information",
          JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      err: {
        if (vsiProfileTree.getSelectionPath() != null) {
          if (vsiProfileTree.getSelectionPath().getPath().length > 2) {
            if (vsiProfileTree.getSelectionPath().getPath().length > 2) {
              JOptionPane.showMessageDialog(this,
                "Select a new parameter in detail Parameters Tab and press SET.", "Information",
                JOptionPane.INFORMATION_MESSAGE);
              configurationPanelCardLayout.show(vsiProfileDetail, "vsiDetailTab");
              vsiDetailTab.setSelectedIndex(1);
            }
            // Leaves the err block, skipping the name prompt.
            break err;
          }
        }
        VSIProfile newProfile = null;
        String name = null;
        name = JOptionPane.showInputDialog("Specify the name of the new Profile");
        if ((name != null) && (name.length() > 0)) {
          newProfile = new VSIProfile(name);
          vsiServiceRuntime.createVSIConfiguration(newProfile);
          configurationPanelCardLayout.show(vsiProfileDetail, "vsiemptyPanel");
          updateProfileTree();
          resetSelectBoxes();
        }
      }
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  /**
   * Card layout of the right-hand detail panel, with the cards "vsiemptyPanel" and "vsiDetailTab";
   * package-private.
   */
  CardLayout configurationPanelCardLayout;

  /**
   * Layout of the step area, read in setupProfileDetail.
   */
  private CardLayout profileDetailSettingCard;

  /**
   * When ticked, SET stores this profile's key as the default.
   */
  private javax.swing.JCheckBox vsiDetailDefault;

  private javax.swing.JLabel vsiDetailDefaultProfileText;

  private javax.swing.JLabel vsiDetailDescL;

  private javax.swing.JTextField vsiDetailDescT;

  /**
   * Linkage choice; its selected index is the stored linkage value.
   */
  private javax.swing.JComboBox vsiDetailLinkC;

  private javax.swing.JLabel vsiDetailLinkL;

  private javax.swing.JLabel vsiDetailNameL;

  private javax.swing.JTextField vsiDetailNameT;

  private javax.swing.JPanel vsiDetailParams;

  private javax.swing.JButton vsiDetailProfilAdd;

  private javax.swing.JButton vsiDetailProfilDelete;

  private javax.swing.JScrollPane vsiDetailProfilScroll;

  /**
   * Step target selector, holding VSIProfile or VSIGroup objects depending on vsiDetailProfilTyp.
   */
  private javax.swing.JComboBox vsiDetailProfilSelect;

  private javax.swing.JPanel vsiDetailProfilStep;

  private javax.swing.JPanel vsiDetailProfilStepAdd;

  /**
   * Displays profileEntryList; its selected index drives the move and delete handlers.
   */
  private javax.swing.JList vsiDetailProfilStepList;

  private javax.swing.JPanel vsiDetailProfilStepMaintain;

  private javax.swing.JComboBox vsiDetailProfilTyp;

  private javax.swing.JButton vsiDetailProfileDown;

  private javax.swing.JPanel vsiDetailProfileP;

  private javax.swing.JButton vsiDetailProfileUp;

  /**
   * Reference choices: an empty entry followed by the other profiles' keys.
   */
  private javax.swing.JComboBox vsiDetailRefC;

  /**
   * When ticked, the profile uses a reference and SET saves no steps.
   */
  private javax.swing.JCheckBox vsiDetailRefCK;

  private javax.swing.JButton vsiDetailSetButton;

  private javax.swing.JPanel vsiDetailSettings;

  /**
   * Tab 0 is Settings and tab 1 is Parameters; the handlers use these indexes directly.
   */
  private javax.swing.JTabbedPane vsiDetailTab;

  /**
   * Error display on the Settings tab, which also shows the profile's last error.
   */
  private javax.swing.JTextArea vsiExceptionText;

  private javax.swing.JButton vsiParamSetButton;

  /**
   * Holds the scan, block, clean and custom parameter names in that order.
   */
  private javax.swing.JComboBox vsiParameterNameC;

  private javax.swing.JLabel vsiParameterNameL;

  private javax.swing.JComboBox vsiParameterTypeC;

  private javax.swing.JLabel vsiParameterTypeL;

  private javax.swing.JLabel vsiParameterValueL;

  private javax.swing.JTextField vsiParameterValueT;

  private javax.swing.JButton vsiProfileActivateB;

  private javax.swing.JPanel vsiProfileButPanel;

  private javax.swing.JButton vsiProfileDeactiveB;

  private javax.swing.JPanel vsiProfileDetail;

  private javax.swing.JLabel vsiProfileLabel;

  private javax.swing.JButton vsiProfileNewB;

  private javax.swing.JButton vsiProfileRemoveB;

  private javax.swing.JSplitPane vsiProfileSplitter;

  /**
   * Tree of profiles and parameters backed by vsiTreeModel.
   */
  private javax.swing.JTree vsiProfileTree;

  private javax.swing.JPanel vsiProfileTreePanel;

  private javax.swing.JScrollPane vsiScrollProfile;

  private javax.swing.JPanel vsiemptyDetail;

  private javax.swing.JPanel vsiemptyPanel;

  /**
   * Loads a class by name for the LOCATION initializer, rethrowing a missing class as
   * NoClassDefFoundError with the same message.
   */
  static Class class$(java.lang.String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

  /**
   * Holds this panel's Class object once the LOCATION initializer has resolved it through class$.
   */
  static Class class$com$sap$security$core$server$vsi$gui$VSIProfilePanel;

}
