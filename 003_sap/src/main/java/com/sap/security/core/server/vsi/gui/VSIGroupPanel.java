/*
 * Shows the virus scan groups held by the VSI service runtime as a tree and lets the user create,
 * edit and delete groups and their parameters. The root node "Groups" has one child per VSIGroup,
 * and each group node has one child per VSIParameter, so a selected path of length 2 means a group
 * and length 3 means a parameter. Selecting a node switches a card panel between an empty card and
 * a tabbed detail view, with Settings at index 0 and Parameters at index 1. Every button action
 * writes through the runtime and then rebuilds the tree from freshly read configuration. The
 * cached group array and default configuration are shared by all handlers.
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

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class VSIGroupPanel extends JPanel
{

  static final long serialVersionUID = 4151888376061715990L;

  /**
   * Remote service used for every read and write of group, parameter and default configuration; it
   * must be set before setupGroupTree runs.
   */
  VSIServiceRuntimeInterface vsiServiceRuntime = null;
  private JPanel vsGroupButPanel;
  private JCheckBox vsiDetailDefault;
  private JLabel vsiDetailDescL;
  private JTextField vsiDetailDescT;
  private JLabel vsiDetailNameL;
  private JTextField vsiDetailNameT;
  private JPanel vsiDetailParams;
  private JButton vsiDetailSetButton;
  private JPanel vsiDetailSettings;
  private JTabbedPane vsiDetailTab;
  private JTextArea vsiExceptionText;
  private JPanel vsiGroupDetail;
  private JLabel vsiGroupLabel;
  private JButton vsiGroupNewB;
  private JButton vsiGroupRemoveB;
  private JSplitPane vsiGroupSplitter;
  private JTree vsiGroupTree;
  private JPanel vsiGroupTreePanel;
  private JButton vsiParamSetButton;
  private JComboBox vsiParameterNameC;
  private JLabel vsiParameterNameL;
  private JComboBox vsiParameterTypeC;
  private JLabel vsiParameterTypeL;
  private JLabel vsiParameterValueL;
  private JTextField vsiParameterValueT;
  private JScrollPane vsiScrollGroup;
  private JPanel vsiemptyPanel;
  private CardLayout configurationPanelCardLayout;
  /**
   * Created once on the first setupGroupTree that gets past its null check; later rebuilds reuse
   * it and call reload instead of replacing it.
   */
  private DefaultTreeModel vsiTreeModel   = null;
  /**
   * Root node shared by the model and every rebuild; it is created once, and its children are
   * cleared and re-added on each refresh.
   */
  private DefaultMutableTreeNode vsiGroupsNode =
    null;

  /**
   * Groups from the most recent read; a length of zero makes the next new group the default, and
   * resetGroups sets it to null.
   */
  private VSIGroup[] myGroup    = null;
  /**
   * Cached default configuration whose group key names the default group; it is read only when
   * null, so resetGroups clears it to force a fresh read.
   */
  private VSIDefaults myDefaults = null;

  /**
   * The order matters: components must exist before setupGroupTree installs the model on the tree,
   * and setupGroupDetail replaces the card layout after the cards have been added.
   */
  public VSIGroupPanel(VSIServiceRuntimeInterface vsiServiceRuntime) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, RemoteException, Exception
  {

    this.vsiServiceRuntime = vsiServiceRuntime;

    initComponents();

    setupGroupTree();
    setupGroupDetail();
    vsiGroupTree.setCellRenderer(new VSITreeRenderer());
  }

  /**
   * Appends a node for each group, with its parameters as children, to the existing root without
   * clearing it, so callers that rebuild must remove the old children first or every group would
   * appear twice.
   */
  private synchronized void setupGroupTree() throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, VSIServiceException, RemoteException
  {
    if (vsiGroupsNode == null)
      vsiGroupsNode = new DefaultMutableTreeNode("Groups");

    // Re-read on every call so the tree reflects the stored state after each change.
    myGroup = vsiServiceRuntime.getVSIGroupConfiguration();

    if (myDefaults == null)
      myDefaults = vsiServiceRuntime.getVSIDefaultConfiguration();

    // With a null array nothing is added, and on the very first call the tree model is not created
    // either.
    if (myGroup == null)
      return;

    try
    {
      for (int i = 0; i < myGroup.length; i++)
      {

        // The node's user object is the VSIGroup itself, which the handlers cast back from path
        // index 1; parameters are read back from index 2.
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(myGroup[i]);
        VSIParameter [] myParameter = myGroup[i].getParameters();
        if (myParameter != null)
        {
          for (int k = 0; k < myParameter.length; k++)
          {
            newNode.add(new DefaultMutableTreeNode(myParameter[k]));
          }
        }
        vsiGroupsNode.add(newNode);
      }
    }
    catch (Exception ex)
    {
      handleException(ex);
    }

    if (vsiTreeModel == null)
    {
      vsiTreeModel = new DefaultTreeModel(vsiGroupsNode);
      vsiGroupTree.setModel(vsiTreeModel);
    }

  }

  /**
   * Fills the parameter name combo with the scan, block and clean names in that order, after the
   * type list, and installs the card layout used by show.
   */
  private void setupGroupDetail() throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, RemoteException
  {
    for (int i = 0; i < VSIConstants.VSI_PARAM_TYPES.length; i++)
    {
      vsiParameterTypeC.addItem(VSIConstants.VSI_PARAM_TYPES[i]);
    }

    for (int i = 0; i < VSIConstants.VSI_SCAN_PARAM_NAMES.length; i++)
    {
      vsiParameterNameC.addItem(VSIConstants.VSI_SCAN_PARAM_NAMES[i]);
    }

    for (int i = 0; i < VSIConstants.VSI_BLOCK_PARAM_NAMES.length; i++)
    {
      vsiParameterNameC.addItem(VSIConstants.VSI_BLOCK_PARAM_NAMES[i]);
    }

    for (int i = 0; i < VSIConstants.VSI_CLEAN_PARAM_NAMES.length; i++)
    {
      vsiParameterNameC.addItem(VSIConstants.VSI_CLEAN_PARAM_NAMES[i]);
    }

    // The new layout registers the cards directly under the names "vsiemptyPanel" and
    // "vsiDetailTab" that every show call uses; the names passed to add in initComponents belonged
    // to the layout this one replaces.
    configurationPanelCardLayout = new CardLayout();
    configurationPanelCardLayout.addLayoutComponent(vsiemptyPanel, "vsiemptyPanel");
    configurationPanelCardLayout.addLayoutComponent(vsiDetailTab, "vsiDetailTab");
    vsiGroupDetail.setLayout(configurationPanelCardLayout);
  }

  /**
   * Builds the split pane: the tree with New and Remove buttons on the left, and the card panel
   * with the Settings and Parameters tabs on the right.
   */
  private void initComponents()
  {
    vsiGroupSplitter = new JSplitPane();
    vsiGroupTreePanel = new JPanel();
    vsiGroupLabel = new JLabel();
    vsiScrollGroup = new JScrollPane();
    vsiGroupTree = new JTree();
    vsGroupButPanel = new JPanel();
    vsiGroupNewB = new JButton();
    vsiGroupRemoveB = new JButton();
    vsiGroupDetail = new JPanel();
    vsiemptyPanel = new JPanel();
    vsiDetailTab = new JTabbedPane();
    vsiDetailSettings = new JPanel();
    vsiDetailNameL = new JLabel();
    vsiDetailNameT = new JTextField();
    vsiDetailDescL = new JLabel();
    vsiDetailDescT = new JTextField();
    vsiDetailSetButton = new JButton();
    vsiDetailDefault = new JCheckBox();
    vsiExceptionText = new JTextArea();
    vsiDetailParams = new JPanel();
    vsiParameterNameL = new JLabel();
    vsiParameterNameC = new JComboBox();
    vsiParameterTypeL = new JLabel();
    vsiParameterTypeC = new JComboBox();
    vsiParameterValueL = new JLabel();
    vsiParameterValueT = new JTextField();
    vsiParamSetButton = new JButton();

    setLayout(new BorderLayout());

    vsiGroupSplitter.setBorder(new TitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP));
    vsiGroupSplitter.setLastDividerLocation(90);
    vsiGroupSplitter.setMinimumSize(new Dimension(300, 560));
    vsiGroupSplitter.setOneTouchExpandable(true);
    vsiGroupSplitter.setPreferredSize(new Dimension(100, 386));
    vsiGroupSplitter.setVerifyInputWhenFocusTarget(false);

    vsiGroupTreePanel.setLayout(new BorderLayout());

    vsiGroupTreePanel.setMinimumSize(new Dimension(261, 520));
    vsiGroupTreePanel.setOpaque(false);
    vsiGroupLabel.setText("Virus Scan Groups");
    vsiGroupTreePanel.add(vsiGroupLabel, BorderLayout.NORTH);

    vsiScrollGroup.setMinimumSize(new Dimension(250, 500));
    vsiScrollGroup.setAutoscrolls(true);
    vsiGroupTree.setName("Providers");
    // Every selection change, including one made by code after a rebuild, goes through
    // vsiGroupValueChanged to update the detail cards.
    vsiGroupTree.addTreeSelectionListener(new TreeSelectionListener(){
      public void valueChanged(TreeSelectionEvent e){
        vsiGroupValueChanged(e);
      }
    });

    vsiScrollGroup.setViewportView(vsiGroupTree);

    vsiGroupTreePanel.add(vsiScrollGroup, BorderLayout.CENTER);

    vsGroupButPanel.setMinimumSize(new Dimension(261, 35));
    vsiGroupNewB.setText("New");
    vsiGroupNewB.setMargin(new Insets(2, 5, 2, 5));
    vsiGroupNewB.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent e){
        vsiGroupNewBActionPerformed(e);
      }
    });

    vsGroupButPanel.add(vsiGroupNewB);

    vsiGroupRemoveB.setText("Remove");
    vsiGroupRemoveB.setMargin(new Insets(2, 5, 2, 5));
    vsiGroupRemoveB.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent e){
        vsiGroupRemoveBActionPerformed(e);
      }
    });

    vsGroupButPanel.add(vsiGroupRemoveB);
    vsiGroupTreePanel.add(vsGroupButPanel, BorderLayout.SOUTH);

    vsiGroupSplitter.setLeftComponent(vsiGroupTreePanel);

    vsiGroupDetail.setLayout(new CardLayout());
    vsiGroupDetail.setPreferredSize(new Dimension(260, 52));
    vsiGroupDetail.add(vsiemptyPanel, "emptyPanel");

    // Settings tab grid: Default checkbox in row 1, name in row 2, description in row 4, SET in
    // row 6 and the red error text spanning both columns in row 7.
    vsiDetailSettings.setLayout(new GridBagLayout());
      vsiDetailNameL.setText("Name");
      GridBagConstraints cn1 = new GridBagConstraints();
      cn1.gridx = 0;
      cn1.gridy = 2;
      cn1.anchor = GridBagConstraints.EAST;
      cn1.insets = new Insets(10,5,10,5);
      vsiDetailSettings.add(vsiDetailNameL,cn1);

      // The name is the group key and cannot be edited here; only the description and the default
      // flag are written by SET.
      vsiDetailNameT.setEditable(false);
      vsiDetailNameT.setEnabled(false);
      vsiDetailNameT.setMinimumSize(new Dimension(170, 21));
      vsiDetailNameT.setPreferredSize(new Dimension(170, 21));
      GridBagConstraints cn2 = new GridBagConstraints();
      cn2.gridx = 1;
      cn2.gridy = 2;
      cn2.anchor = GridBagConstraints.WEST;
      cn2.insets = new Insets(10,0,10,0);
      vsiDetailSettings.add(vsiDetailNameT,cn2);

      vsiDetailDescL.setText("Description");
      GridBagConstraints cn3 = new GridBagConstraints();
      cn3.gridx = 0;
      cn3.gridy = 4;
      cn3.anchor = GridBagConstraints.EAST;
      cn3.insets = new Insets(10,5,10,5);
      vsiDetailSettings.add(vsiDetailDescL,cn3);

      vsiDetailDescT.setMinimumSize(new Dimension(170, 21));
      vsiDetailDescT.setPreferredSize(new Dimension(170, 21));
      GridBagConstraints cn4 = new GridBagConstraints();
      cn4.gridx = 1;
      cn4.gridy = 4;
      cn4.anchor = GridBagConstraints.WEST;
      cn4.insets = new Insets(10,0,10,0);
      vsiDetailSettings.add(vsiDetailDescT,cn4);

      vsiDetailSetButton.setText("SET");
      vsiDetailSetButton.setActionCommand("SET_GROUP_S");
      vsiDetailSetButton.addActionListener(new java.awt.event.ActionListener(){
        public void actionPerformed(ActionEvent e){
          actionSetGroupButton(e);
        }
      });

      GridBagConstraints cn5 = new GridBagConstraints();
      cn5.gridx = 1;
      cn5.gridy = 6;
      cn5.insets = new Insets(10,5,10,5);
      vsiDetailSettings.add(vsiDetailSetButton,cn5);

      vsiDetailDefault.setText("Default");
      GridBagConstraints c7 = new GridBagConstraints();
      c7.gridx = 1;
      c7.gridy = 1;
      c7.anchor = GridBagConstraints.WEST;
      vsiDetailSettings.add(vsiDetailDefault,c7);

      // Red text area that shows a group's last error or any message passed to handleException.
      vsiExceptionText.setForeground(new Color(255, 0, 0));
      vsiExceptionText.setOpaque(false);
      GridBagConstraints c8 = new GridBagConstraints();
      c8.gridx = 0;
      c8.gridy = 7;
      c8.gridwidth = 2;
      c8.anchor = GridBagConstraints.WEST;
      vsiDetailSettings.add(vsiExceptionText,c8);

    vsiDetailTab.addTab("Settings", vsiDetailSettings);

    vsiDetailParams.setLayout(new GridBagLayout());
      vsiParameterNameL.setText("Parameter name");
      GridBagConstraints cp1 = new GridBagConstraints();
      cp1.gridx = 0;
      cp1.gridy = 0;
      cp1.insets = new Insets(10,5,10,5);
      vsiDetailParams.add(vsiParameterNameL,cp1);

      vsiParameterNameC.setMaximumRowCount(30);
      vsiParameterNameC.setMinimumSize(new Dimension(100, 21));
      vsiParameterNameC.setPreferredSize(new Dimension(250, 21));
      vsiParameterNameC.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          vsiParameterNameCActionPerformed(e);
        }
      });

      GridBagConstraints cp2 = new GridBagConstraints();
      cp2.gridx = 1;
      cp2.gridy = 0;
      cp2.insets = new Insets(10,5,10,5);
      vsiDetailParams.add(vsiParameterNameC,cp2);

      vsiParameterTypeL.setText("Parameter type");
      GridBagConstraints cp3 = new GridBagConstraints();
      cp3.gridx = 0;
      cp3.gridy = 1;
      cp3.insets = new Insets(10,5,10,5);
      vsiDetailParams.add(vsiParameterTypeL,cp3);

      vsiParameterTypeC.setMinimumSize(new Dimension(100, 21));
      vsiParameterTypeC.setPreferredSize(new Dimension(250, 21));
      GridBagConstraints cp4 = new GridBagConstraints();
      cp4.gridx = 1;
      cp4.gridy = 1;
      cp4.insets = new Insets(10,5,10,5);
      vsiDetailParams.add(vsiParameterTypeC,cp4);

      vsiParameterValueL.setText("Parameter value");
      GridBagConstraints cp5 = new GridBagConstraints();
      cp5.gridx = 0;
      cp5.gridy = 2;
      cp5.insets = new Insets(10,5,10,5);
      vsiDetailParams.add(vsiParameterValueL,cp5);

      vsiParameterValueT.setMinimumSize(new Dimension(100, 21));
      vsiParameterValueT.setPreferredSize(new Dimension(250, 21));
      GridBagConstraints cp6 = new GridBagConstraints();
      cp6.gridx = 1;
      cp6.gridy = 2;
      cp6.insets = new Insets(10,5,10,5);
      vsiDetailParams.add(vsiParameterValueT,cp6);

      vsiParamSetButton.setText("SET");
      vsiParamSetButton.addActionListener(new java.awt.event.ActionListener(){
        public void actionPerformed(ActionEvent e){
          vsiParamSetButtonActionPerformed(e);
        }
      });

      GridBagConstraints cp7 = new GridBagConstraints();
      cp7.gridx = 1;
      cp7.gridy = 4;
      cp7.insets = new Insets(10,5,10,5);
      vsiDetailParams.add(vsiParamSetButton,cp7);

    vsiDetailTab.addTab("Parameters", vsiDetailParams);
    vsiGroupDetail.add(vsiDetailTab, "card2");
    vsiGroupSplitter.setRightComponent(vsiGroupDetail);
    add(vsiGroupSplitter, BorderLayout.CENTER);
  }

  /**
   * Writes the Parameters tab values to the selected parameter, or to a new parameter of the
   * selected group, then stores it and rebuilds the tree.
   */
  private void vsiParamSetButtonActionPerformed(ActionEvent evt)
  {
    TreePath aPathToBeSet = vsiGroupTree.getSelectionPath();

    if (aPathToBeSet == null)
      return;

    // A path of length 1 is the root alone, which has no group to attach a parameter to, so
    // nothing happens.
    if (aPathToBeSet.getPath().length > 1)
    {
      try
      {
        VSIParameter aParam = null;
        VSIGroup aGroup = (VSIGroup)((DefaultMutableTreeNode)vsiGroupTree.getSelectionPath().getPath()[1]).getUserObject();

        // When a parameter node is selected, its existing object is changed in place; when only a
        // group is selected, a new parameter is created. For example, selecting a group and
        // pressing SET adds a parameter under it.
        if (aPathToBeSet.getPath().length > 2)
          aParam = (VSIParameter)((DefaultMutableTreeNode)vsiGroupTree.getSelectionPath().getPath()[2]).getUserObject();
        else
          aParam = new VSIParameter();
        aParam.setKey(vsiParameterNameC.getSelectedItem().toString());
        aParam.setType(vsiParameterTypeC.getSelectedItem().toString());
        aParam.setValue(vsiParameterValueT.getText());

        // Runs before anything is stored, so any exception it throws skips the write and the
        // refresh and is shown by handleException.
        VSIRuntimeControl.checkParameter(aParam);

        vsiServiceRuntime.createSubVSIConfiguration(aGroup,
            aParam,true);

        updateTree();
        // The rebuilt tree holds new node objects, so the old path is resolved against the current
        // root to restore the selection.
        vsiGroupTree.setSelectionPath(VSIProviderPanel.findCurrentPath(aPathToBeSet, vsiGroupsNode));
      }
      catch (Exception ex)
      {
        handleException(ex);
      }
    }
  }

  /**
   * Deletes the selected group or parameter and rebuilds the tree; the root cannot be removed.
   * Errors here are shown in a dialog rather than in the detail text area.
   */
  private void vsiGroupRemoveBActionPerformed(java.awt.event.ActionEvent evt)
  {
    try
    {
      if (vsiGroupTree.getSelectionPath() != null)
      {
        switch (vsiGroupTree.getSelectionPath().getPath().length)
        {
          case 2:
            VSIGroup aGroup = (VSIGroup)((DefaultMutableTreeNode)vsiGroupTree.getSelectionPath().getPath()[1]).getUserObject();
            vsiServiceRuntime.deleteVSIConfiguration(aGroup);

            // Deleting the default group clears the default key to an empty string and stores the
            // defaults, so no default refers to a deleted group.
            if (myDefaults.getgroup().equals(aGroup.getKey()))
            {
              myDefaults.setgroup("");
              vsiServiceRuntime.modifyVSIConfiguration(myDefaults);
            }
            updateTree();
            configurationPanelCardLayout.show(vsiGroupDetail, "vsiemptyPanel");
            break;
          case 3:
            VSIParameter aParam =
                    (VSIParameter)((DefaultMutableTreeNode)vsiGroupTree.getSelectionPath().getPath()[2]).getUserObject();
            vsiServiceRuntime.deleteVSIConfiguration(aParam);

            updateTree();
            configurationPanelCardLayout.show(vsiGroupDetail, "vsiemptyPanel");
            break;
          default:
            break;
        }
      }
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(this, "Exception:  " + ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * With nothing, the root or a group selected, asks for a group name and creates the group; with
   * a parameter selected, points the user to the Parameters tab.
   */
  private void vsiGroupNewBActionPerformed(java.awt.event.ActionEvent evt)
  {
    try
    {
      if ((vsiGroupTree.getSelectionPath() == null) ||
          (vsiGroupTree.getSelectionPath().getPath().length <= 2))
      {
        String name = null;
        name = JOptionPane.showInputDialog("Specify the name of the new Group");
        // A cancelled dialog returns null and an empty name is ignored, so neither creates a
        // group.
        if ((name != null) && (name.length() > 0))
        {
          vsiServiceRuntime.createVSIConfiguration(new VSIGroup(name));

          configurationPanelCardLayout.show(vsiGroupDetail, "vsiemptyPanel");
          // myGroup holds the groups from the last reload (null when it failed, so unknown). If
          // there were none, the first group created becomes the default.
          if ((myGroup != null) && (myGroup.length==0))
          {
            myDefaults.setgroup(name);
            vsiServiceRuntime.modifyVSIConfiguration(myDefaults);
          }
          updateTree();
        }
      }
      else if (vsiGroupTree.getSelectionPath().getPath().length > 2)
      {
        // New parameters are added through the Parameters tab: it opens with the selected
        // parameter's values, and SET then writes them to that parameter.
        JOptionPane.showMessageDialog(this,
          "Select a new parameter in detail Parameters Tab and press SET.","Information",JOptionPane.INFORMATION_MESSAGE);
        configurationPanelCardLayout.show(vsiGroupDetail, "vsiDetailTab");
        vsiDetailTab.setSelectedIndex(1);
      }
    }
    catch (Exception ex)
    {
      handleException(ex);
    }
  }

  /**
   * Chooses the detail card from the depth of the selected path: a group shows its settings, a
   * parameter shows its values, and anything else shows the empty card.
   */
  private void vsiGroupValueChanged(TreeSelectionEvent evt)
  {
    try
    {
      switch (evt.getPath().getPath().length)
      {
        case 2:
          setDetails((VSIGroup)((DefaultMutableTreeNode)evt.getPath().getPath()[1]).getUserObject());
          configurationPanelCardLayout.show(vsiGroupDetail, "vsiDetailTab");
          vsiDetailTab.setEnabledAt(0,true);
          vsiDetailTab.setSelectedIndex(0);
          break;
        case 3:
          setParameter((VSIParameter)((DefaultMutableTreeNode)evt.getPath().getPath()[2]).getUserObject());
          configurationPanelCardLayout.show(vsiGroupDetail, "vsiDetailTab");
          // The Settings tab is disabled for a parameter because its fields describe a group.
          vsiDetailTab.setEnabledAt(0,false);
          vsiDetailTab.setSelectedIndex(1);
          break;
        // Covers the root (length 1); after the group tree is rebuilt, the cleared selection also
        // ends up here.
        default:
          configurationPanelCardLayout.show(vsiGroupDetail, "vsiemptyPanel");
          break;
      }
    }
    catch (Exception ex)
    {
      handleException(ex);
    }
  }

  /**
   * Updates the data from configuration, resets the tree and details
   *
   */

  private void updateTree()
  {
    vsiExceptionText.setText("");
    updateGroupTree(1000);
  }

  /**
   * Rebuilds the tree from the service after pausing for sleepTime milliseconds; updateTree passes
   * 1000 and resetGroups passes 0. Handlers call this on the event thread, so the interface is
   * blocked during the pause.
   */
  private void updateGroupTree(long sleepTime)
  {
    try
    {
      // Must come before setupGroupTree, which only appends nodes to the root.
      vsiGroupsNode.removeAllChildren();
      Thread.sleep(sleepTime);
      setupGroupTree();
      // Tells the tree that the whole structure under the root changed, so it discards the old
      // nodes it was showing.
      vsiTreeModel.reload();
      vsiGroupTree.repaint();
    }
    catch (Exception ex)
    {
      handleException(ex);
    }
  }

  /**
   * Rebuilds the tree at once from freshly read groups and defaults, then selects the node that
   * matches the previous selection, if there was one.
   */
  protected void resetGroups()
  {
    try
    {
      TreePath actualPath = vsiGroupTree.getSelectionPath();

      // Setting both caches to null makes setupGroupTree read the defaults again instead of
      // reusing the cached copy.
      myDefaults = null;
      myGroup = null;
      updateGroupTree(0);
      if (actualPath != null)
        vsiGroupTree.setSelectionPath(VSIProviderPanel.findCurrentPath(actualPath, vsiGroupsNode));
    }
    catch (Exception ex)
    {
      handleException(ex);
    }
  }

  /**
   * Fills the Settings tab for a group; the Default checkbox is ticked only when the default group
   * key equals this group's key.
   */
  private void setDetails(VSIGroup aGroup) throws RemoteException, VSIServiceException
  {
    if (myDefaults == null)
      myDefaults = vsiServiceRuntime.getVSIDefaultConfiguration();

    vsiDetailNameT.setText(aGroup.getKey());

    vsiDetailDefault.setSelected(
            myDefaults.getgroup().equals(aGroup.getKey()));
    vsiExceptionText.setSize(200,200);

    vsiExceptionText.setWrapStyleWord(true);
    vsiExceptionText.setLineWrap(true);
    // Shows the group's stored last error in red, so selecting a group also reports its most
    // recent failure.
    vsiExceptionText.setText(aGroup.getLastError());
    vsiDetailDescT.setText(aGroup.getDescription());
  }

  /**
   * Fills the Parameters tab from a parameter; for a combo box that cannot be edited, a key or
   * type not in its list leaves the earlier choice selected.
   */
  private void setParameter(VSIParameter aParam)
  {
    vsiParameterNameC.setSelectedItem(aParam.getKey());
    vsiParameterTypeC.setSelectedItem(aParam.getType());
    vsiParameterValueT.setText(aParam.getValue());
  }


  /**
   * The error area lives on the Settings tab, so that tab is enabled and brought to the front
   * first; this also applies when a parameter is selected and the tab was disabled.
   */
  private void handleException(Exception ex)
  {
    vsiDetailTab.setEnabledAt(0,true);
    vsiDetailTab.setSelectedIndex(0);
    vsiExceptionText.setText(ex.getLocalizedMessage());
  }

  private void vsiParameterNameCActionPerformed(ActionEvent e)
  {

  }


  /**
   *  Perform an action when the user pushes the set (for a group) button
   *
   *  @param evt - the ActionEvent
   */
  private void actionSetGroupButton(ActionEvent evt)
  {
    TreePath aPathToBeSet = vsiGroupTree.getSelectionPath();

    if (aPathToBeSet == null)
      return;
    else if (aPathToBeSet.getPath().length == 2)
    {
      try 
      {
        VSIGroup aGroup = (VSIGroup)((DefaultMutableTreeNode) aPathToBeSet.getPath()[1]).getUserObject();
        // The description is stored on the group before the default flag is handled, so a failure
        // storing the defaults still leaves the new description saved.
        aGroup.setDescription(vsiDetailDescT.getText());
        vsiServiceRuntime.modifyVSIConfiguration(aGroup); 

        // Ticking sets this group as the default, replacing any other; unticking clears the
        // default only if it was this group, so another group's default status is kept.
        if (vsiDetailDefault.isSelected())
           myDefaults.setgroup(aGroup.getKey());
        else if (aGroup.getKey().equals(myDefaults.getgroup()))
           myDefaults.setgroup("");

        // The defaults are stored even when unchanged, so the stored default always matches the
        // checkbox after a successful SET.
        vsiServiceRuntime.modifyVSIConfiguration(myDefaults);
        updateTree();
      }
      catch (Exception ex) 
      {
        // The tree reloads even after a failure to show the stored state. The reload clears the
        // exception text and the selection, so the error is shown after it.
        updateTree();
        handleException(ex);
      }
    }
  }
}
