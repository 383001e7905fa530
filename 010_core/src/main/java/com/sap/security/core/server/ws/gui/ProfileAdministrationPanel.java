/*
 * Swing panel for editing web-service security policy profiles kept in two configuration trees,
 * one for outbound and one for inbound messages, each edited on its own tab. Profile names come
 * from the management interface into two list models. Selecting a name loads that profile's
 * configuration once, caches it for its direction, and rebuilds a two-column grid with a label and
 * an editor for each configuration element. When the selection or tab changes, or before saving,
 * preserveConfigurationData copies editor values back into the cached configuration, and Save
 * writes every cached profile back. Each operation that reaches the store ends by closing all
 * configurations in a finally block.
 */
package com.sap.security.core.server.ws.gui;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicyConfigurationElement;
import com.sap.security.core.policy.WSPolicyProfileConfigurationData;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.server.ws.service.WSSecurityManagementInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Keeps two parallel sets of state indexed by currentPanel: index 0 for the outbound tab and index
 * 1 for the inbound tab, matching the tab order set up in initComponents.
 */
public class ProfileAdministrationPanel
extends JPanel {

  /*********************************************************************
   *
   * Members
   *
   */

  // The management interface.
  WSSecurityManagementInterface managementInterface = null;


  // The combo box models for the template selection.

  DefaultComboBoxModel inboundTemplateComboBoxModel = null;
  /**
   * Both models are built once in initializeData from the names under the two template paths;
   * switchPanel swaps the shared template combo box between them, so each tab keeps its own
   * template list without reloading.
   */
  DefaultComboBoxModel outboundTemplateComboBoxModel = null;


  // Models for incoming and outgoing profile lists, respectively.

  DefaultListModel incomingProfileModel = new DefaultListModel();
  /**
   * Hold profile names as strings: updateProfileList refills them from the store, createNewProfile
   * adds names not yet saved, and deleteCurrentProfile removes names, so a list can show names
   * that exist only in the cache.
   */
  DefaultListModel outgoingProfileModel = new DefaultListModel();


  // Which message type is being processed atm.
  /// 0 = outbound (outgoingProfileList), 1 = inbound (incomingProfileList).

  int currentPanel = 0;


  // Maps containing the configuration data of the outgoing and incoming
  // profiles respectively.

  HashMap[] configurationHashMaps = { new HashMap(), new HashMap() };


  // Maps containing the views as keys and lists of aliases
  // viewable in these views as values.

  Hashtable keystoreViewCertificateHashtable = null;
  /**
   * Loaded once in initializeData and not refreshed later; each key is a keystore view name and
   * each value is a List of alias names, read by displayProfile and KeystoreViewChangeListener to
   * fill alias combo boxes.
   */
  Hashtable keystoreViewKeyHashtable         = null;


  // Array containing components being used to display 
  // the values of the currently displayed profile.

  JComponent[] valueComponentArray = new JComponent[10];

  // The configuration of the currently displayed profile.

  WSPolicyProfileConfigurationData currentProfileConfiguration = null;

  /*********************************************************************
   *
   * Methods
   *
   */

  public ProfileAdministrationPanel() {
    // Builds only the Swing components and loads no data; managementInterface stays null.
    initComponents();
  }


  public ProfileAdministrationPanel(WSSecurityManagementInterface managementInterface) {
    this.managementInterface = managementInterface;
    // initComponents must run first, because initializeData sets models on, hides and disables the
    // components it creates.
    initComponents();
    initializeData();
  }


  /**
   * Loads template names, profile names and keystore aliases through the management interface and
   * attaches them to the components. A failure is reported through alert and leaves the panel
   * partly filled; the finally block closes all configurations whether or not loading succeeded.
   */
  private void initializeData() {
    try {
      // The description area starts hidden, and the delete button stays disabled until
      // displayProfile shows a profile.
      descriptionScrollPane.setVisible(false);
      deleteButton.setEnabled(false);

      // Init combo box models, combo box.

      inboundTemplateComboBoxModel = 
        new DefaultComboBoxModel(((PolicyInfoManagerInterface)managementInterface).getPolicyTemplateNames("webservices/security/wss/policy-templates/inbound").toArray());

      outboundTemplateComboBoxModel = 
        new DefaultComboBoxModel(((PolicyInfoManagerInterface)managementInterface).getPolicyTemplateNames("webservices/security/wss/policy-templates/outbound").toArray());

      // currentPanel starts at 0, the outbound tab, so the combo box starts on the outbound
      // template model.
      templateComboBox.setModel(outboundTemplateComboBoxModel);

      // Init profile lists.

      IncomingProfileList.setModel(incomingProfileModel);
      // Filling the models adds names without selecting one, so no profile is displayed until a
      // name is picked.
      outgoingProfileList.setModel(outgoingProfileModel);

      // Fill profile lists.

      updateProfileList();

      // Display profile for selected item.

      keystoreViewCertificateHashtable = managementInterface.getKeystoreCertificateAliases();
      // The alias tables must be loaded before any profile with keystore elements is displayed,
      // since displayProfile and the view listeners read them.
      keystoreViewKeyHashtable         = managementInterface.getKeystorePrivateKeyAliases();

      // Brings the tab pane in line with currentPanel, which is still 0 here, so the outbound tab
      // is shown.
      navigationTabPane.setSelectedIndex(currentPanel);

    } catch (Exception e) {
      alert (e, ProfileAdministrationPanelMessage.ID0100_ERROR_DURING_INIT.create(e.getClass().getName(), e.getMessage()));
    } finally {

      try {
        ((PolicyInfoManagerInterface)managementInterface).closeAllConfigurations();
      } catch (ConfigurationException ce) {
        alert (ce, ProfileAdministrationPanelMessage.ID0100_ERROR_DURING_INIT.create(ce.getClass().getName(), ce.getMessage()));
      }

    }
  }


  /**
   * Clears and refills both list models from the outbound and inbound profile paths. Store
   * exceptions propagate to the caller, but the finally block still closes all configurations.
   * configurationHashMaps is left untouched, so a cached profile that was never stored is no
   * longer listed after a refill but is still written by storeProfiles.
   */
  private void updateProfileList()
    throws
      NameNotFoundException,
        ConfigurationLockedException,
          ConfigurationException {
    try {
      outgoingProfileModel.removeAllElements();

      List profileNameList = ((PolicyInfoManagerInterface)managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/outbound");
      Iterator outgoingNameIterator = profileNameList.iterator();

      while (outgoingNameIterator.hasNext()) {
        outgoingProfileModel.addElement(outgoingNameIterator.next());
      }

      incomingProfileModel.removeAllElements();

      profileNameList = ((PolicyInfoManagerInterface)managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/inbound");
      Iterator incomingNameIterator = profileNameList.iterator();

      while (incomingNameIterator.hasNext()) {
        incomingProfileModel.addElement(incomingNameIterator.next());
      }

    } finally {
      // Close configurations.
      ((PolicyInfoManagerInterface)managementInterface).closeAllConfigurations();
    }
  }


  /**
   * Copies what the editors show back into currentProfileConfiguration, pairing element i of its
   * configuration list with slot i of valueComponentArray as filled by displayProfile. It must run
   * before another profile is displayed, because displayProfile replaces both the array slots and
   * currentProfileConfiguration, and edits would otherwise be lost. The configuration is the
   * object held in configurationHashMaps, so the copy updates the cache directly.
   */
  private void preserveConfigurationData(){
    if (currentProfileConfiguration == null) {
      // Nothing has been displayed yet, so there is nothing to copy.
      return;
    }

    List configurationDataList = currentProfileConfiguration.getPolicyConfigurationList();

    for(int configurationIndex = 0; configurationIndex < configurationDataList.size(); configurationIndex++) {
      WSPolicyConfigurationElement configElement = (WSPolicyConfigurationElement)configurationDataList.get(configurationIndex);

      // Text and password fields both extend JTextComponent, so this one branch reads either;
      // password text is stored as plain text in the element value.
      if (valueComponentArray[configurationIndex] instanceof JTextComponent) {
        configElement.setValue(((JTextComponent)valueComponentArray[configurationIndex]).getText());
      }

      if (valueComponentArray[configurationIndex] instanceof JComboBox) {
        String value = (String)((JComboBox)valueComponentArray[configurationIndex]).getSelectedItem();
        // A combo box with an empty model, such as an alias box whose view has no entry, returns
        // null here; it is stored as an empty string instead.
        if (value == null) {
          value = "";
        }
        configElement.setValue(value);
      }
    }
  }

  /**
   * Takes the selected name from the list of the active tab and delegates to
   * displayProfile(String). When that list is empty or has no selection the name stays null, which
   * clears the edit area.
   */
  public void displayProfile(){
    String profileName = null;

    if (currentPanel == 0) {
      // Outgoing messages view.

      if (outgoingProfileModel.size() > 0) {
        profileName = (String)outgoingProfileList.getSelectedValue();
      }
    } else {
      // Incoming messages view.

      if (incomingProfileModel.size() > 0) {
        profileName = (String)IncomingProfileList.getSelectedValue();
      }
    }

    displayProfile (profileName);
  }

  /**
   * Shows one profile: takes its configuration from the cache of the active direction or loads it
   * from the profile path and caches it, makes it the current configuration, then rebuilds the
   * grid with a label and an editor for each configuration element. Errors are printed and
   * reported through alert, leaving the grid as far as it was built; the finally block closes all
   * configurations.
   */
  public void displayProfile(String profileName){
    try {

      // A null name empties the grid and title and disables delete; this is how an empty list or a
      // cleared selection is shown.
      if (profileName == null) {
        // If the profile is null, clear everything
		configurationPanel.removeAll();
        configurationPanel.repaint();
        titleLabel.setText("");
        deleteButton.setEnabled(false);
        return;
      }

      deleteButton.setEnabled(true);

      WSPolicyProfileConfigurationData profileConfigurationData = null;

      // Caching by name keeps one configuration object per profile and direction, so edits copied
      // in by preserveConfigurationData survive switching profiles or tabs and are later written
      // by storeProfiles.
      if (configurationHashMaps[currentPanel].containsKey(profileName)) {

        // If an instance of the profile exists, use it for the GUI.
        profileConfigurationData = (WSPolicyProfileConfigurationData)configurationHashMaps[currentPanel].get(profileName);

      } else {

        if (currentPanel == 0) {
          // Retrieve the outgoing profile.

          profileConfigurationData  =
            ((PolicyInfoManagerInterface)managementInterface).getPolicyProfileConfiguration("webservices/security/wss/policy-profiles/outbound", profileName);
        } else {
          // Retrieve the incoming profile.

          profileConfigurationData =
            ((PolicyInfoManagerInterface)managementInterface).getPolicyProfileConfiguration("webservices/security/wss/policy-profiles/inbound", profileName);
        }

        // After this, the store is not read again for this name; later displays use the cached
        // object.
        configurationHashMaps[currentPanel].put(profileName, profileConfigurationData);

      }

      // Must be set before the grid is rebuilt so that preserveConfigurationData later writes into
      // the configuration the new editors show.
      currentProfileConfiguration = profileConfigurationData;

      // Update some UI elements.
      titleLabel.setText("Profile "+profileName);
      // Selects the profile's template in the combo box; in a non-editable combo box a name
      // missing from the active template model leaves the selection unchanged.
      templateComboBox.setSelectedItem(profileConfigurationData.getPolicyTemplate());

      // For all configuration elements, display the respective component.

      List configurationDataList = profileConfigurationData.getPolicyConfigurationList();

      // The grid is emptied before rebuilding, and repaint clears what was drawn for the previous
      // profile.
      configurationPanel.removeAll();
      configurationPanel.repaint();

      // Because it is declared outside the loop, at the start of each pass it still refers to the
      // previous element's editor; an alias element uses this to find the view combo box placed
      // just before it.
      JComponent valueComponent = null;

      for(int configurationIndex = 0; configurationIndex < configurationDataList.size(); configurationIndex++) {
        WSPolicyConfigurationElement configElement = (WSPolicyConfigurationElement)configurationDataList.get(configurationIndex);

        JLabel label = new JLabel(configElement.getDescription());
        label.setForeground(new Color(0, 0, 0));
        configurationPanel.add(label);

        // The type string picks the editor: ComboBox uses the element's own choices, KeystoreView
        // lists view names, the two alias types list aliases of a view, and Text and Password use
        // text fields. A type matching none of these adds only its label.
        if ("ComboBox".equals(configElement.getType())) {
          JComboBox comboBox = new JComboBox(configElement.getComboBoxElementsAsArray());
          comboBox.setSelectedItem(configElement.getValue());
          valueComponent = comboBox;
          configurationPanel.add(valueComponent);
          comboBox.setVisible(false);
          comboBox.setVisible(true);
        }

        // Lists the keys of the certificate alias table as view names, in hashtable order and
        // unsorted, unlike the alias lists.
        if ("KeystoreView".equals(configElement.getType())) {
          JComboBox comboBox = new JComboBox(keystoreViewCertificateHashtable.keySet().toArray());
          comboBox.setSelectedItem(configElement.getValue());
          valueComponent = comboBox;
          configurationPanel.add(valueComponent);
          comboBox.setVisible(false);
          comboBox.setVisible(true);
        }

        // An alias element shows aliases of the view chosen in the preceding editor, taken from
        // the certificate table or the private key table depending on its type.
        if ("KeystoreCertificateAlias".equals(configElement.getType()) ||
            "KeystoreKeyAlias".equals(configElement.getType())) {

          Hashtable keystoreViewHashtable = null;

          if ("KeystoreCertificateAlias".equals(configElement.getType())) {
            // Use certificates in the alias selection list.
            keystoreViewHashtable = keystoreViewCertificateHashtable;
          }

          if ("KeystoreKeyAlias".equals(configElement.getType())) {
            // Use private keys in the alias selection list.
            keystoreViewHashtable = keystoreViewKeyHashtable;
          }

          // Starts with an empty model so the box stays empty when no view box precedes it or the
          // selected view is not a key of the chosen table.
          JComboBox comboBox = new JComboBox(new Object[0]);
          comboBox.setSelectedItem(configElement.getValue());

          // If the component to the left is also a combo box, the view combo box,
          // create a change listener for that one to update the alias combo box.

          if (valueComponent instanceof JComboBox) {

            // Example: if the view box shows a view whose entry lists aliases b, a and c, the
            // alias box is filled with a, b, c after sorting, and the stored value is reselected
            // if it is among them.
            String selectedView = (String)((JComboBox)valueComponent).getSelectedItem();

            // Initialize the alias combo box to display the values
            // for the selected view.

            if (selectedView != null && keystoreViewHashtable.containsKey(selectedView)) {
              List aliasList = (List)keystoreViewHashtable.get(selectedView);

              Object[] aliasArray = aliasList.toArray();
              Arrays.sort(aliasArray);

              comboBox.setModel(new DefaultComboBoxModel(aliasArray));
              comboBox.setSelectedItem(configElement.getValue());
            }

            ((JComboBox)valueComponent).addActionListener(new KeystoreViewChangeListener(keystoreViewHashtable, comboBox));
          }

          // The alias box becomes valueComponent, so an element directly after it would see this
          // alias box, not the view box, as its preceding editor.
          valueComponent = comboBox;
          configurationPanel.add(valueComponent);
          comboBox.setVisible(false);
          comboBox.setVisible(true);
        }

        // Text and Password editors start with the stored value; JPasswordField only masks it on
        // screen.
        if ("Text".equals(configElement.getType())) {
          valueComponent = new JTextField(configElement.getValue());
          configurationPanel.add(valueComponent);
        }

        if ("Password".equals(configElement.getType())) {
          valueComponent = new JPasswordField(configElement.getValue());
          configurationPanel.add(valueComponent);
        }

        // For later reference: Order of Component insertion is
        // L,R,L,R ...

        valueComponentArray[configurationIndex] = valueComponent;
      }

      // Add empty components to keep the proper layout.

      for (int paddingIndex=configurationDataList.size(); paddingIndex<10; paddingIndex++) {
        // Pads the ten-row, two-column grid with empty label pairs so rows keep a steady height.
        // Example: three elements add six components, then seven padding pairs fill the remaining
        // fourteen cells. The grid and valueComponentArray both have room for ten elements.
        configurationPanel.add(new JLabel());
        configurationPanel.add(new JLabel());
      }

      // Lays out the rebuilt grid right away so the new editors are positioned before the next
      // paint.
      configurationPanel.doLayout();
      configurationPanel.setSize(configurationPanel.getSize());

    } catch (Exception e) {
      e.printStackTrace();
      alert (e, ProfileAdministrationPanelMessage.ID0200_ERROR_DURING_PROFILE_DISPLAY.create(e.getClass().getName(), e.getMessage()));
    } finally {
      // Runs even after a failed load, so configurations opened by getPolicyProfileConfiguration
      // are closed.
      try {
        ((PolicyInfoManagerInterface)managementInterface).closeAllConfigurations();
      } catch (ConfigurationException ce) {
        alert (ce, ProfileAdministrationPanelMessage.ID0200_ERROR_DURING_PROFILE_DISPLAY.create(ce.getClass().getName(), ce.getMessage()));
      }
    }
  }


  /**
   * Called with the new tab index: saves edits of the profile shown for the old tab, then makes
   * the index current, swaps the template model and shows the selection of the new tab. The order
   * matters, because preserveConfigurationData reads the editors still on screen, which belong to
   * the old tab's profile.
   */
  private void switchPanel(int panelNumber){
    // Preserve the old configuration, in case unsaved changes were made.
    preserveConfigurationData();

    currentPanel = panelNumber;

    // The models are null until initializeData has run; these checks keep a tab change before then
    // from setting a null model.
    if (currentPanel == 0 && outboundTemplateComboBoxModel != null) {
      templateComboBox.setModel(outboundTemplateComboBoxModel);
    }
    if (currentPanel == 1 && inboundTemplateComboBoxModel != null) {
      templateComboBox.setModel(inboundTemplateComboBoxModel);
    }

    displayProfile();
  }


  /**
   * Change the template of the profile currently selected in the
   * profile list of the active panel.
   */

  private void switchTemplate() {

    // Replaces the cached configuration of the selected profile with a new one built from the
    // chosen template, then redisplays it. Values entered under the old template are dropped, and
    // the new configuration reaches the store only when storeProfiles runs.
    try {

      String templateName = (String)templateComboBox.getSelectedItem();

      String profileName = null;

      String path = null;

      // Uses the template path of the active direction, because the new configuration is built
      // from a template rather than read from a stored profile.
      if (currentPanel == 0) {
        path = "webservices/security/wss/policy-templates/outbound"; 
        profileName = (String)outgoingProfileList.getSelectedValue();
      } else {
        path = "webservices/security/wss/policy-templates/inbound"; 
        profileName = (String)IncomingProfileList.getSelectedValue();
      }

      // Either can be null: nothing selected in the active list, or an empty template model.
      if (profileName == null || templateName == null) {
        // Nothing selected, nothing to switch.
        return;
      }

      WSPolicyProfileConfigurationData configurationData = ((PolicyInfoManagerInterface)managementInterface).createPolicyProfileConfiguration(path, templateName);

      // Overwrites any cached configuration under this name, so the displayProfile call below
      // takes the new one from the cache instead of the store.
      configurationHashMaps[currentPanel].put(profileName, configurationData);
      currentProfileConfiguration = configurationData;

      displayProfile(profileName); // Update display.

    } catch (Exception e) {
      alert (e, ProfileAdministrationPanelMessage.ID0200_ERROR_DURING_PROFILE_DISPLAY.create(e.getClass().getName(), e.getMessage()));
    } finally {

      // displayProfile already closes configurations in its own finally block; closing here also
      // covers failures before that call.
      try {
        ((PolicyInfoManagerInterface)managementInterface).closeAllConfigurations();
      } catch (ConfigurationException ce) {
        alert (ce, ProfileAdministrationPanelMessage.ID0300_ERROR_DURING_PROFILE_SWITCH.create(ce.getClass().getName(), ce.getMessage()));
      }

    }
  }


  /**
   * Delete the currently selected profile of the active panel :
   *   - Remove the profile from the profile configuration map.
   *   - Remove the profile from the profile list.
   *   - Select the first element of the list, if any.
   *   - Call the relevant method in the management interface.
   *   - Display the currently selected profile.
   */

  private void deleteCurrentProfile(){
    // Removes the profile from the cache and the list first, then from the store only if the store
    // lists its name, so a profile created but never saved is dropped without a store call.
    try {

      String profileName = null;

      if (currentPanel == 0) {
        profileName = (String)outgoingProfileList.getSelectedValue();

        if (profileName != null) {
          // Dropping the cached configuration means a later profile created under the same name
          // starts from a fresh template configuration.
          configurationHashMaps[currentPanel].remove(profileName);
          outgoingProfileModel.removeElement(profileName);
          configurationHashMaps[currentPanel].remove(profileName);

          // Selecting the first remaining name fires the list listener, which preserves editor
          // values and displays that profile; with the list empty nothing is selected and the
          // final displayProfile call clears the grid.
          if (outgoingProfileModel.size() > 0) {
            outgoingProfileList.setSelectedIndex(0);
          }

          // getPolicyProfileNames reads the stored names again, so deletePolicyProfile is called
          // only for a profile that exists in the store.
          if (((PolicyInfoManagerInterface)managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/outbound").contains(profileName)) {
            ((PolicyInfoManagerInterface)managementInterface).deletePolicyProfile("webservices/security/wss/policy-profiles/outbound", profileName);
          }
        }
      } else {
        profileName = (String)IncomingProfileList.getSelectedValue();

        if (profileName != null) {
          // Mirrors the outbound branch using the inbound list, cache and profile path.
          configurationHashMaps[currentPanel].remove(profileName);
          incomingProfileModel.removeElement(profileName);

          if (incomingProfileModel.size() > 0) {
            IncomingProfileList.setSelectedIndex(0);
          }

          if (((PolicyInfoManagerInterface)managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/inbound").contains(profileName)) {
            ((PolicyInfoManagerInterface)managementInterface).deletePolicyProfile("webservices/security/wss/policy-profiles/inbound", profileName);
          }
        }
      }

      // Display the currently selected profile.
      displayProfile();

    } catch (Exception e) {
      alert (e, ProfileAdministrationPanelMessage.ID0400_ERROR_DURING_PROFILE_DELETE.create(e.getClass().getName(), e.getMessage()));
    } finally {

      try {
        ((PolicyInfoManagerInterface)managementInterface).closeAllConfigurations();
      } catch (ConfigurationException ce) {
        alert (ce, ProfileAdministrationPanelMessage.ID0400_ERROR_DURING_PROFILE_DELETE.create(ce.getClass().getName(), ce.getMessage()));
      }

    }
  }


  /**
   * Create a new stub profile.
   */

  private void createNewProfile() {
    // Asks for a name and rejects it if the active direction already has it in the store or in the
    // cache; otherwise caches a configuration built from that direction's first template under the
    // name, adds the name to the list and selects it. Nothing is written to the store until
    // storeProfiles runs.
    try {

      // Get name of the new profile.

      String profileName = JOptionPane.showInputDialog("Enter profile name:");

      // A cancelled dialog returns null; an empty name is not null and is accepted like any other.
      if (profileName == null) {
        return;
      }

      // We must check wether the profile already exists in the
      // management interface and in our list.

      if (currentPanel == 0) {
        // Both places are checked because the store knows saved profiles while the cache also
        // holds profiles created or edited here and not yet saved. An empty template list makes
        // get(0) throw, which the catch reports through alert before anything is cached.
        if (!((PolicyInfoManagerInterface)managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/outbound").contains(profileName) && !configurationHashMaps[currentPanel].containsKey(profileName)) {

          // Select a template for the profile.

          String templateName = (String)((PolicyInfoManagerInterface)managementInterface).getPolicyTemplateNames("webservices/security/wss/policy-templates/outbound").get(0);

          // Create an instance of the profile with a configuration as specified by the
          // template associated with it.

          WSPolicyProfileConfigurationData configurationData = ((PolicyInfoManagerInterface)managementInterface).createPolicyProfileConfiguration("webservices/security/wss/policy-templates/outbound", templateName);

          // Store the new profile in the profile list and the configuration
          // in the appropriate map.

          configurationHashMaps[currentPanel].put(profileName, configurationData);
          // The configuration is cached before the name is added, so the selection below, which
          // fires the list listener, finds it in the cache instead of asking the store.
          outgoingProfileModel.addElement(profileName);
          outgoingProfileList.setSelectedValue(profileName, true);
        } else {
          // Returning here skips the inbound branch; the finally block still closes
          // configurations.
          JOptionPane.showMessageDialog(null, "Profile already exists.", "Alert", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }

      // currentPanel comes from the index of one of the two tabs, so one of the two branches
      // applies.
      if (currentPanel == 1) {
        if (!((PolicyInfoManagerInterface)managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/inbound").contains(profileName) && !configurationHashMaps[currentPanel].containsKey(profileName)) {

          // Select a template for the profile.

          String templateName = (String)((PolicyInfoManagerInterface)managementInterface).getPolicyTemplateNames("webservices/security/wss/policy-templates/inbound").get(0);

          // Create an instance of the profile with a configuration as specified by the
          // template associated with it.

          WSPolicyProfileConfigurationData configurationData = ((PolicyInfoManagerInterface)managementInterface).createPolicyProfileConfiguration("webservices/security/wss/policy-templates/inbound", templateName);

          // Store the new profile in the profile list and the configuration
          // in the appropriate map.

          configurationHashMaps[currentPanel].put(profileName, configurationData);
          incomingProfileModel.addElement(profileName);
          IncomingProfileList.setSelectedValue(profileName, true);
        } else {
          JOptionPane.showMessageDialog(null, "Profile already exists.", "Alert", JOptionPane.ERROR_MESSAGE);
        }
      }

    } catch (Exception e) {
      alert (e, ProfileAdministrationPanelMessage.ID0500_ERROR_DURING_PROFILE_DELETE.create(e.getClass().getName(), e.getMessage()));
    } finally {

      try {
        ((PolicyInfoManagerInterface)managementInterface).closeAllConfigurations();
      } catch (ConfigurationException ce) {
        alert (ce, ProfileAdministrationPanelMessage.ID0500_ERROR_DURING_PROFILE_DELETE.create(ce.getClass().getName(), ce.getMessage()));
      }

    }
  }


  /**
   * Copies current editor values into the cache, then writes each cached profile of both
   * directions with updatePolicyProfile under that direction's profile path. Only profiles that
   * were displayed, created or given a new template are cached, so untouched stored profiles are
   * not rewritten. An exception stops the loop, leaving later profiles unwritten, and is reported
   * through alert.
   */
  private void storeProfiles(){
    // Preserve the old configuration, in case unsaved changes were made.
    preserveConfigurationData();

    // Indexed like configurationHashMaps: 0 for outbound, 1 for inbound.
    String[] pathArray = { 
      "webservices/security/wss/policy-profiles/outbound",
      "webservices/security/wss/policy-profiles/inbound"
    };

    String profileName = null;

    try { 
      // For both, outgoing and incoming profiles ...
      for(int i=0;i<2;i++) {
        // Store all profiles.
        Iterator profileNameIterator = configurationHashMaps[i].keySet().iterator();
        while (profileNameIterator.hasNext()) {
          // Cached entries stay after saving, so each later save writes them again.
          profileName = (String)profileNameIterator.next();
          ((PolicyInfoManagerInterface)managementInterface).updatePolicyProfile(pathArray[i], profileName, (WSPolicyProfileConfigurationData)configurationHashMaps[i].get(profileName));
        }
      }
    } catch (Exception e) {
      alert (e, ProfileAdministrationPanelMessage.ID0500_ERROR_DURING_PROFILE_DELETE.create(e.getClass().getName(), e.getMessage()));
    } finally {

      try {
        ((PolicyInfoManagerInterface)managementInterface).closeAllConfigurations();
      } catch (ConfigurationException ce) {
        alert (ce, ProfileAdministrationPanelMessage.ID0600_ERROR_DURING_PROFILE_STORE.create(ce.getClass().getName(), ce.getMessage()));
      }

    }

  }


  /*********************************************************************
   *
   * Helper classes
   *
   */

  /**
   * ActionListener be used for views from which aliases are selectable.
   * The view will be passed to the alias selector through the 
   * keystoreView* data member. 
   */

  class KeystoreViewChangeListener
    implements ActionListener {

    /**
     * The table of the alias kind this alias box offers, certificate or private key aliases, keyed
     * by view name.
     */
    Hashtable keystoreViewHashtable;
    /**
     * The alias combo box built in the same displayProfile pass; its model is replaced on each
     * view change.
     */
    JComboBox aliasCombo = null;

    KeystoreViewChangeListener(Hashtable keystoreViewHashtable, JComboBox aliasCombo) {
      this.keystoreViewHashtable = keystoreViewHashtable;
      this.aliasCombo = aliasCombo;
    }

    /**
     * Runs on each action of the view combo box. DefaultComboBoxModel built from a non-empty array
     * selects its first item, so the stored alias is not kept after a view change; a view that is
     * not a key leaves the alias list as it was.
     */
    public void actionPerformed(ActionEvent evt) {
      // Update aliaseCombo model.

      String view = (String)((JComboBox)evt.getSource()).getSelectedItem();

      if (keystoreViewHashtable.containsKey(view)) {
        List aliasList = (List)keystoreViewHashtable.get(view);

        // Example: aliases z, b, m become b, m, z. Arrays.sort uses natural ordering, so the list
        // values must be mutually comparable, as strings are.
        Object[] aliasArray = aliasList.toArray();
        Arrays.sort(aliasArray);

        DefaultComboBoxModel model = new DefaultComboBoxModel(aliasArray);
        aliasCombo.setModel(model);
      }
    }
  }


  /*********************************************************************
   *
   * Utilities
   *
   */

  private void alert(Exception e, IDMessage s) {
    // Writes the message and stack trace to the console and shows a modal error dialog with no
    // parent, so each failure blocks until dismissed.
    System.out.println(s);
    e.printStackTrace();
    JOptionPane.showMessageDialog(null, s.format(), "Alert", JOptionPane.ERROR_MESSAGE);
  }


  /*********************************************************************
   *
   * GUI components
   *
   */

  private void initComponents() {

    // Creates and lays out all components: on the west, a tab pane with the outbound tab at index
    // 0 and the inbound tab at index 1 above a button grid; in the center, an edit panel with the
    // title, template combo box, description area and configuration grid. The tab order must stay
    // as it is, because switchPanel stores the selected index as currentPanel.
    navigationPanel = new JPanel();
    buttonPanel = new JPanel();
    newButton = new JButton();
    deleteButton = new JButton();
    saveButton = new JButton();
    jLabel1 = new JLabel();
    navigationTabPane = new JTabbedPane();
    outgoingScrollPane = new JScrollPane();
    outgoingPane = new JPanel();
    outgoingProfileList = new JList();
    incomingScrollPane = new JScrollPane();
    incomingPane = new JPanel();
    IncomingProfileList = new JList();
    editScrollPane = new JScrollPane();
    editPanel = new JPanel();
    titleLabel = new JLabel();
    titleLabel1 = new JLabel();
    templateComboBox = new JComboBox();
    configurationPanelTop = new JPanel();
    configurationPanel = new JPanel();
    descriptionScrollPane = new JScrollPane();
    descriptionPane = new JPanel();
    descriptionTextArea = new JTextArea();
    configurationLabel = new JLabel();

    setLayout(new BorderLayout());

    navigationPanel.setLayout(new BorderLayout());

    // Two by two: New, Delete and Save fill three cells and the empty label jLabel1 the fourth.
    buttonPanel.setLayout(new GridLayout(2, 2));

    newButton.setText("New ...");
    newButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        newButtonActionPerformed(evt);
      }
    });

    buttonPanel.add(newButton);

    deleteButton.setText("Delete ...");
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        deleteButtonActionPerformed(evt);
      }
    });

    buttonPanel.add(deleteButton);

    saveButton.setText("Save");
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        saveButtonActionPerformed(evt);
      }
    });

    buttonPanel.add(saveButton);

    buttonPanel.add(jLabel1);

    navigationPanel.add(buttonPanel, BorderLayout.SOUTH);

    // The listener is registered before the tabs are added, so adding the first tab, which selects
    // it, can already call switchPanel.
    navigationTabPane.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        navigationTabPaneStateChanged(evt);
      }
    });

    outgoingPane.setLayout(new BorderLayout());

    outgoingProfileList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        outgoingProfileListValueChanged(evt);
      }
    });

    outgoingPane.add(outgoingProfileList, BorderLayout.CENTER);

    outgoingScrollPane.setViewportView(outgoingPane);

    navigationTabPane.addTab("Outbound Messages", outgoingScrollPane);

    incomingPane.setLayout(new BorderLayout());

    IncomingProfileList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        IncomingProfileListValueChanged(evt);
      }
    });

    incomingPane.add(IncomingProfileList, BorderLayout.CENTER);

    incomingScrollPane.setViewportView(incomingPane);

    navigationTabPane.addTab("Inbound Messages", incomingScrollPane);

    navigationPanel.add(navigationTabPane, BorderLayout.CENTER);

    add(navigationPanel, BorderLayout.WEST);

    editPanel.setLayout(new com.sap.security.core.server.ws.gui.awt.AbsoluteLayout());

    editPanel.setBorder(new TitledBorder(""));
    titleLabel.setText("Profile ");
    titleLabel.setForeground(new Color(0, 0, 0));
    titleLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    editPanel.add(titleLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(10, 10, -1, -1));

    titleLabel1.setText("Template: ");
    titleLabel1.setForeground(new Color(0, 0, 0));
    editPanel.add(titleLabel1, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(20, 40, -1, -1));

    templateComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        templateComboBoxActionPerformed(evt);
      }
    });

    editPanel.add(templateComboBox, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(80, 40, 260, 20));

    configurationPanelTop.setLayout(new BorderLayout());

    // Ten rows of label and editor pairs; the padding loop in displayProfile and the ten slots of
    // valueComponentArray depend on this size.
    configurationPanel.setLayout(new GridLayout(10, 2));

    configurationPanelTop.add(configurationPanel, BorderLayout.CENTER);

    editPanel.add(configurationPanelTop, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(20, 210, 430, 200));
    descriptionPane.setLayout(new GridLayout(1, 0));
    descriptionTextArea.setEditable(false);
    descriptionPane.add(descriptionTextArea);
    descriptionScrollPane.setViewportView(descriptionPane);

    // The description area sits between the template row and the configuration label and is hidden
    // by initializeData.
    editPanel.add(descriptionScrollPane, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(20, 70, 320, 80));
    configurationLabel.setText("Configuration:");
    configurationLabel.setForeground(new Color(0, 0, 0));
    editPanel.add(configurationLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(10, 180, 90, 20));
    editScrollPane.setViewportView(editPanel);
    add(editScrollPane, BorderLayout.CENTER);
  }

  /**
   * Any action event of the template combo box replaces the selected profile's configuration
   * through switchTemplate, discarding its current values.
   */
  private void templateComboBoxActionPerformed(ActionEvent evt) {
    switchTemplate();
  }

  /**
   * The selected tab index becomes currentPanel, so tab order decides which list, cache and paths
   * are used.
   */
  private void navigationTabPaneStateChanged(ChangeEvent evt) {
    switchPanel(navigationTabPane.getSelectedIndex());
  }

  private void IncomingProfileListValueChanged(ListSelectionEvent evt) {
    // Only the final event of a selection change is handled, so values are preserved and the
    // profile redrawn once rather than for each intermediate event.
    if (evt.getValueIsAdjusting() == false) {
      preserveConfigurationData();
      displayProfile();
    }
  }

  /**
   * Same handling as the inbound list: values shown for the previous selection are copied back
   * before the new selection is displayed.
   */
  private void outgoingProfileListValueChanged(ListSelectionEvent evt) {
    if (evt.getValueIsAdjusting() == false) {
      preserveConfigurationData();
      displayProfile();
    }
  }

  /**
   * Saving writes the cached profiles of both tabs, not only the one displayed.
   */
  private void saveButtonActionPerformed(ActionEvent evt) {
    storeProfiles();
  }

  private void deleteButtonActionPerformed(ActionEvent evt) {
    deleteCurrentProfile();
  }

  private void newButtonActionPerformed(ActionEvent evt) {
    createNewProfile();
  }

  /**
   * Created in initComponents; initializeData later assigns their models and initial states.
   */
  private JList IncomingProfileList;
  private JPanel buttonPanel;
  private JLabel configurationLabel;
  private JPanel configurationPanel;
  private JPanel configurationPanelTop;
  private JButton deleteButton;
  private JPanel descriptionPane;
  private JScrollPane descriptionScrollPane;
  private JTextArea descriptionTextArea;
  private JPanel editPanel;
  private JScrollPane editScrollPane;
  private JPanel incomingPane;
  private JScrollPane incomingScrollPane;
  private JLabel jLabel1;
  private JPanel navigationPanel;
  private JTabbedPane navigationTabPane;
  private JButton newButton;
  private JPanel outgoingPane;
  private JList outgoingProfileList;
  private JScrollPane outgoingScrollPane;
  private JButton saveButton;
  private JComboBox  templateComboBox;
  private JLabel  titleLabel;
  private JLabel  titleLabel1;
}
