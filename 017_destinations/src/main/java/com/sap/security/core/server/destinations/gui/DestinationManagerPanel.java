/*
 * Shows the destinations held by a DestinationService as a tree and lets the user create, edit,
 * save, test and delete them. The constructor asks the service for the destination types and
 * builds one editor panel for each type by reflection. Each working editor becomes a card in a
 * CardLayout, and each type becomes a tree node whose children are the destination names.
 * Selecting a tree node sets the shared "current" type and name fields, loads the destination into
 * its editor and decides which card and buttons are active. The New and Delete actions change the
 * service and the tree, then select a path again, which runs the selection handler once more. main
 * finds the service through JNDI and shows the panel in a frame.
 */
package com.sap.security.core.server.destinations.gui;

import com.sap.engine.interfaces.visual_administration.EditorViewManager;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.PingResult;
import com.sap.security.core.server.destinations.gui.awt.AbsoluteConstraints;
import com.sap.security.core.server.destinations.gui.awt.AbsoluteLayout;
import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The Destination Manager
 */
public class DestinationManagerPanel extends javax.swing.JPanel {

    static { LOCATION = Location.getLocation(DestinationManagerPanel.class);}
    /**
     * Assigned in the static block above and used with CATEGORY whenever alert and warn log a
     * message.
     */
    static final Location LOCATION;
    final Category         CATEGORY = EditorViewManager.category;


    /**
     * Holds the "card2" placeholder, emptyPanel, and one editor per destination type, each stored
     * under its type name.
     */
    private JPanel cardPanel;
    private JButton deleteButton;
    private JTree displayTree;
    private JLabel encryptedStorageLabel;
    private JLabel jLabel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JCheckBox lcrCheckBox;
    private JPanel lcrPanel;
    private JPanel leftButtonPanel;
    private JPanel leftPanel;
    private JButton newButton;
    private JPanel rightButtonPanel;
    private JPanel rightPanel;
    private JScrollPane rightScrollPanel;
    private JButton saveAndPing;
    private JButton saveButton;
    private JPanel saveButtonPanel;
    private JSplitPane splitPane;
    private JLabel titleLabel;


    /**
     * Children at depth 1 are type nodes and at depth 2 destination names; displayTreeValueChanged
     * reads the selection path by these depths.
     */
    DefaultMutableTreeNode rootTreeNode = new DefaultMutableTreeNode("Destinations");
    /**
     * Maps a type name to its DestinationEditorConfiguration. Only types whose editor was created
     * in initPanels get an entry.
     */
    Hashtable destinationConfigurationHashtable = new Hashtable();
    /**
     * Returned by getCurrentPanel when no configured type is selected. Callers compare against it
     * by identity to tell that no editor is active.
     */
    JPanel emptyPanel = new JPanel();

    /**
     * Compared with getCurrentPanel in updateDisplayPanel to decide whether the visible card must
     * change.
     */
    JPanel displayPanel = null;

    int counter = 0;

    /**
     * Selection state set by displayTreeValueChanged; it is cleared to null at the start of every
     * selection event.
     */
    String currentDestinationType = null;
    DefaultMutableTreeNode currentDestinationTypeTreeNode = null;
    DefaultMutableTreeNode currentDestinationNameTreeNode = null;
    String currentDestinationName = null;
    private DestinationService destinationService;


    /**
     * Creates new DestinationManagerPanel
     */
    public DestinationManagerPanel(DestinationService destinationService) {
        // Must be set before initPanels, which queries the service for types, editors and names.
        this.destinationService = destinationService;

        // Creates every widget, so it has to run before any button or panel is touched below.
        initComponents ();

        // No tree node is selected yet, so this disables Delete.
        deleteButton.setEnabled(currentDestinationNameTreeNode != null);
        saveButton.setEnabled(false);
        saveAndPing.setEnabled(false);

        // With the emptyPanel as initialization parameter,
        // we force updateDisplayPanel to use the emptyPanel
        displayPanel = emptyPanel;
        // Added after the "card2" placeholder that initComponents put in the card panel, so
        // emptyPanel is the second card.
        cardPanel.add(displayPanel,"emptyPanel");

        // No type is selected yet, so getCurrentPanel returns emptyPanel, which equals
        // displayPanel; no card changes and New stays disabled.
        updateDisplayPanel();

        // Runs after the empty card exists; it adds the editor cards and fills rootTreeNode before
        // the model is built from it.
        initPanels();

        // Set up the tree which displays the destinations
        DefaultTreeModel destinationsTreeModel = new DefaultTreeModel(rootTreeNode);
        // The model is created after initPanels has filled the root, so the tree shows every
        // loaded type and name at once.
        displayTree.setModel(destinationsTreeModel);
        displayTree.repaint();

        // Hide the LCR checkbox
        lcrCheckBox.setVisible(false);
        encryptedStorageLabel.setText("");
    }


    /**
     * For each type, reads the "editor" UI metadata as a class name, creates that class with its
     * no-arg constructor, and calls init with empty Properties. If this fails for one type, an
     * alert is shown and that type gets no card, no configuration and no tree node. Failure of the
     * outer type listing shows one warning and stops the loop.
     */
    private void initPanels()  {
        try {
            List destinationTypesList = this.destinationService.getDestinationTypes();
            for(int i = 0; i < destinationTypesList.size(); i++)  {
                String dstType = (String)destinationTypesList.get(i);
                // The editor panel class configured for this destination type
                String panelClassName = (String)this.destinationService.getUIMetaData(dstType, "editor");
                 JPanel panelInstance = null;
                 try {
                   // The instance must be both a JPanel and a DestinationEditorInterface; a
                   // ClassCastException from either cast is caught below like any other creation
                   // error.
                   panelInstance = (JPanel)Class.forName(panelClassName).newInstance();
                   Properties configProperties = new Properties();
                   ((DestinationEditorInterface)panelInstance).init(this.destinationService, configProperties);
                } catch(Exception ex)  {
                  alert(DestinationGUIMessages.ID0002_PANEL_INSTANTIATION_EXCEPTION.create(panelClassName, ex.getLocalizedMessage()) , ex );
                }


                if(panelInstance != null)  {
                 // The card name is the type name, which lets updateDisplayPanel show it with
                 // cl.show(cardPanel, currentDestinationType).
                 cardPanel.add(panelInstance,dstType);

                 DestinationEditorConfiguration destinationConfiguration = new DestinationEditorConfiguration(dstType, panelInstance);
                 destinationConfigurationHashtable.put(dstType, destinationConfiguration);
                  // Load the destinations into the tree
                 DefaultMutableTreeNode destinationNode = new DefaultMutableTreeNode(dstType);
                   try    {
                      // If listing names fails, the alert is shown but the type node is still
                      // added, with no children.
                      List destinationsList = this.destinationService.getDestinationNames(dstType);
                      for(int j = 0; j < destinationsList.size(); j++) {
                        destinationNode.add(new DefaultMutableTreeNode(destinationsList.get(j)));
                      }
                   }  catch(Exception ex)  {
                      alert(DestinationGUIMessages.ID0005_ERROR_LOADING_LIST.create(ex.getLocalizedMessage()), ex);
                   }

                  rootTreeNode.add(destinationNode);
                }
            }
        } catch(Exception ex){
            warn(DestinationGUIMessages.ID0001_ERROR_LOADING_CONFIGURATION.create(ex.getLocalizedMessage()), ex);
        }
    }


    /** alerts the user, writes alert to 400 log
     */
    private void alert(IDMessage message, Exception ex){
        // Prints the message, logs it at WARNING severity, then opens a modal error dialog that
        // blocks until it is dismissed.
        System.out.println(message.format());
        message.log(Severity.WARNING, CATEGORY, LOCATION, "Destination Service");
        JOptionPane.showMessageDialog(null, message.format(),"Alert", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same as alert except for the dialog title and warning icon; used for configuration loading
     * and creation failures.
     */
    private void warn(IDMessage message, Exception ex){
        System.out.println(message.format());
        message.log(Severity.WARNING, CATEGORY, LOCATION, "Destination Service");
        JOptionPane.showMessageDialog(null, message.format(),"Warning", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shows a plain information dialog; used for the ping result.
     */
    private void info(String message){
        JOptionPane.showMessageDialog(null, message,"Info", JOptionPane.INFORMATION_MESSAGE);
    }


    /**
     * Returns the editor of the selected type, or emptyPanel when no type is selected or the type
     * has no configuration.
     */
    private JPanel getCurrentPanel() {
        DestinationEditorConfiguration config = getCurrentDestinationEditorConfiguration();
        if(config != null)
          return config.panel;
        else
          return this.emptyPanel;
    }

    private String getCurrentDestinationName() {
         return currentDestinationName;
    }

    /**
     * currentDestinationType comes from the tree node's toString, so it matches the key used in
     * initPanels.
     */
    private DestinationEditorConfiguration getCurrentDestinationEditorConfiguration()  {
        if(currentDestinationType == null)
           return null;

        return (DestinationEditorConfiguration)destinationConfigurationHashtable.get(currentDestinationType);
    }



    /**
     * Shows the editor card for the current selection and updates
     * the state of the new and delete buttons.
     */
    private void updateDisplayPanel() {
        // Because displayPanel stays emptyPanel, the card is switched only when a configured type
        // is selected.
        if(getCurrentPanel() != displayPanel)  {
            CardLayout cl = (CardLayout)(cardPanel.getLayout());
            // An editor is shown only when a destination name is selected too. A bare type node
            // falls to first(), which shows the "card2" placeholder, the first card added.
            if(getCurrentDestinationEditorConfiguration() !=null && this.currentDestinationName != null)
                cl.show(cardPanel, this.currentDestinationType);
            else
                cl.first(cardPanel);
        }

        this.displayPanel.repaint();

        // Enable the new button only if a destination type is selected
        boolean enabled = true;
        // New is enabled when a configured type or one of its destinations is selected, so
        // setNewDestination always has a type to use.
        if(getCurrentPanel()== emptyPanel)
            enabled = false;

        newButton.setEnabled(enabled);
        deleteButton.setEnabled(currentDestinationNameTreeNode != null);

        // The card panel is disabled while no destination is selected and enabled again once one
        // is.
        if(currentDestinationName == null) {
            deleteButton.setEnabled(false);
            cardPanel.setEnabled(false);
        }
        if(this.currentDestinationName != null)
            this.cardPanel.setEnabled(true);
        this.repaint();

   }

    /**
     * Initialize the entire gui
     */
    private void initComponents () {
        // Builds the layout. The left side of the split pane holds the title, the tree and the
        // New/Delete buttons. The right side holds the card panel inside a scroll pane, above the
        // LCR checkbox, the storage label and the Save buttons.
        jLabel1 = new JLabel();
        splitPane = new JSplitPane();
        leftPanel = new JPanel();
        leftButtonPanel = new JPanel();
        newButton = new JButton();
        deleteButton = new JButton();
        jScrollPane1 = new JScrollPane();
        displayTree = new JTree();
        titleLabel = new JLabel();
        rightPanel = new JPanel();
        rightButtonPanel = new JPanel();
        lcrPanel = new JPanel();
        lcrCheckBox = new JCheckBox();
        encryptedStorageLabel = new JLabel();
        saveButtonPanel = new JPanel();
        saveButton = new JButton();
        saveAndPing = new JButton();
        rightScrollPanel = new JScrollPane();
        cardPanel = new JPanel();
        jPanel2 = new JPanel();

        jLabel1.setText("jLabel1");
        
        setLayout(new BorderLayout());

        leftPanel.setLayout(new BorderLayout());

        leftButtonPanel.setLayout(new GridLayout(1, 2)); 

        newButton.setText("New");
        newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                newButtonActionPerformed(evt);
            }
        });

        leftButtonPanel.add(newButton);

        deleteButton.setText("Delete");
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        leftButtonPanel.add(deleteButton);

        leftPanel.add(leftButtonPanel, BorderLayout.SOUTH);

        displayTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                displayTreeValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(displayTree);

        leftPanel.add(jScrollPane1, BorderLayout.CENTER);

        titleLabel.setText("Destinations");
        leftPanel.add(titleLabel, BorderLayout.NORTH);

        splitPane.setLeftComponent(leftPanel);

        rightPanel.setLayout(new BorderLayout());

        rightButtonPanel.setLayout(new BorderLayout());

        lcrPanel.setLayout(new AbsoluteLayout());

        lcrPanel.setMinimumSize(new Dimension(126, 100));
        lcrPanel.setPreferredSize(new Dimension(193, 10));
        lcrCheckBox.setText("Publish to LCR");
        lcrCheckBox.setEnabled(false);
        lcrPanel.add(lcrCheckBox, new AbsoluteConstraints(40, 15, 100, 10));

        encryptedStorageLabel.setText("Using encrypted storage:");
        lcrPanel.add(encryptedStorageLabel, new AbsoluteConstraints(10, 30, -1, -1));

        rightButtonPanel.add(lcrPanel, BorderLayout.NORTH);

        saveButton.setText("Save");
        saveButton.setAutoscrolls(true);
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        saveButtonPanel.add(saveButton);

        saveAndPing.setText("Save and Test");
        saveAndPing.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveAndPingActionPerformed(evt);
            }
        });

        saveButtonPanel.add(saveAndPing);

        rightButtonPanel.add(saveButtonPanel, BorderLayout.WEST);

        rightPanel.add(rightButtonPanel, BorderLayout.SOUTH);

        cardPanel.setLayout(new CardLayout());

        jPanel2.setLayout(new AbsoluteLayout());

        // This placeholder is the first card, so CardLayout.first shows it rather than emptyPanel.
        cardPanel.add(jPanel2, "card2");

        rightScrollPanel.setViewportView(cardPanel);

        rightPanel.add(rightScrollPanel, BorderLayout.CENTER);

        splitPane.setRightComponent(rightPanel);

        add(splitPane, BorderLayout.CENTER);
        
    }



    /**
     * First stores the editor's current contents with updateDestination. If that fails, it alerts
     * and returns, so a ping never runs against unsaved data. It then reads the destination from
     * the editor again and pings it by configuration name and destination name, showing the result
     * in an info dialog.
     */
    private void saveAndPingActionPerformed(ActionEvent evt) {
        // We don't ping a destination which is not yet stored to the database
        try {
           DestinationEditorInterface destinationEditor = (DestinationEditorInterface)getCurrentPanel();
           Destination destination = destinationEditor.getDestination();
           destination.publishToLCR(lcrCheckBox.isSelected());

           // The first argument is the name of the selected type's editor configuration, and the
           // same value is used for ping below.
           destinationService.updateDestination(getCurrentDestinationEditorConfiguration().name,destination);
        } catch (Exception ex) {
            alert(DestinationGUIMessages.ID0009_ERROR_STORING_DESTINATION.create(ex.getClass(), ex.getMessage()) , ex);
            return;
        }

        try {
                  DestinationEditorInterface destinationEditor = (DestinationEditorInterface)getCurrentPanel();
                  Destination destination = destinationEditor.getDestination();
                  // Set the LCR publish flag
                  destination.publishToLCR(lcrCheckBox.isSelected());

                  // The ping result tells whether the communication path is okay
                  PingResult result = destinationService.ping(getCurrentDestinationEditorConfiguration().name, destination.getName());
                  info(result.toString());
        } catch (DestinationException ex) {
                // The alert shows the message carried by the exception itself rather than a
                // generic one.
                alert(((IDException)ex).getIDMessage(), ex);
        } catch (RemoteException ex)  {
                // RemoteException comes from the remote service call and is reported with the
                // list-loading message for the configuration name.
                alert(DestinationGUIMessages.ID0005_ERROR_LOADING_LIST.create(getCurrentDestinationEditorConfiguration().name), ex);
        }
    }

    /**
     * Clears the current state, then reads it from the new lead path: index 0 is the root, 1 the
     * type, 2 the destination. Example: selecting Destinations > HTTP > myDest gives a path of
     * length 3, so the type is "HTTP" and the name is "myDest". The destination is then fetched
     * and put into the editor and the LCR checkbox. If the selection is cleared, the path is null:
     * the fields are reset but the buttons and cards are left unchanged.
     */
    private void displayTreeValueChanged(TreeSelectionEvent evt) {
        // New tree node was selected

        currentDestinationType = null;
        currentDestinationName = null;
        this.currentDestinationTypeTreeNode = null;
        this.currentDestinationNameTreeNode = null;

        if(evt.getNewLeadSelectionPath() != null) {
            Object[] path = evt.getNewLeadSelectionPath().getPath();

            if(path.length >=2 )  {
              currentDestinationType = path[1].toString();
              this.currentDestinationTypeTreeNode = (DefaultMutableTreeNode)path[1];
            }
            if(path.length >=3 )  {
               currentDestinationName = path[2].toString();
               this.currentDestinationNameTreeNode =(DefaultMutableTreeNode)path[2];
               try {
                // Only configured types have tree nodes, so a configuration exists for any type
                // reached here; a failure from the service is shown as an alert.
                Destination destination = destinationService.getDestination(getCurrentDestinationEditorConfiguration().name,currentDestinationName);
                DestinationEditorInterface destinationEditorInformation = (DestinationEditorInterface)getCurrentPanel();
                destinationEditorInformation.setDestination(destination);
                lcrCheckBox.setSelected(destination.isPublishedToLCR());
               }catch(Exception ex) {
                   alert(DestinationGUIMessages.ID0006_ERROR_LOADING_DESTINATION.create(currentDestinationName, ex.getLocalizedMessage()), ex);
               }
            }

            // Save and Save and Test both need a destination leaf, not just a type node.
            saveButton.setEnabled(this.currentDestinationTypeTreeNode != null && this.currentDestinationNameTreeNode != null);
            saveAndPing.setEnabled(this.currentDestinationTypeTreeNode != null && this.currentDestinationNameTreeNode != null);

            updateDisplayPanel();
        }
    }



    /**
     * Copies the editor's destination and the LCR flag back to the service. Errors are shown as an
     * alert, and the tree is left unchanged.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        try {
          DestinationEditorInterface destinationEditor = (DestinationEditorInterface)getCurrentPanel();
          Destination destination = destinationEditor.getDestination();
          destination.publishToLCR(lcrCheckBox.isSelected());

          destinationService.updateDestination(getCurrentDestinationEditorConfiguration().name,destination);
        } catch (Exception ex) {
           alert(DestinationGUIMessages.ID0009_ERROR_STORING_DESTINATION.create(ex.getClass(), ex.getMessage()), ex);
      }
    }

    /**
     * Does nothing unless a destination leaf is selected, so the type and name tree nodes used
     * below are set.
     */
    private void deleteButtonActionPerformed(ActionEvent evt) {
         if(getCurrentDestinationName()  == null) {
             return;
         }

         try {
             // Takes the name from the selected tree node, not from the editor, because the
             // editor may still hold another destination or an edited name.
             DestinationEditorInterface destinationEditor = (DestinationEditorInterface)getCurrentDestinationEditorConfiguration().panel;
             Destination destination = destinationEditor.getDestination();
             // Removes the destination by the selected type and name.
             this.destinationService.removeDestination(this.currentDestinationType, this.currentDestinationName);
             TreePath treePath =  null;

             DefaultMutableTreeNode typeTreeNode = this.currentDestinationTypeTreeNode;
             // Detaching the leaf directly bypasses the model's change events, so the reload below
             // is needed to refresh the tree.
             currentDestinationTypeTreeNode.remove(this.currentDestinationNameTreeNode);

             // Update the tree
             DefaultTreeModel model = (DefaultTreeModel)displayTree.getModel();
             model.reload();

             // After the delete, selects the first remaining destination of the type, or the type
             // node itself if none is left. Setting the selection runs displayTreeValueChanged,
             // which refreshes the editor, the fields and the buttons.
             if(typeTreeNode.getChildCount() != 0)
               treePath = new TreePath(typeTreeNode.getFirstLeaf().getPath());
             else
               treePath = new TreePath(typeTreeNode.getPath());

             displayTree.setSelectionPath(treePath);
        } catch (Exception ex) {
           alert(DestinationGUIMessages.ID0010_ERROR_DELETING_DESTINATION.create(ex.getClass(), ex.getMessage()), ex);
        }
    }

    /**
     * Asks for a name and creates a destination of the given type with the service's default
     * values. It stores the destination first and adds its tree node only if storing worked, then
     * selects the node so the stored values load into the editor.
     */
    private void setNewDestination(String type) {

        String destinationName = JOptionPane.showInputDialog("Enter destination name:");
        // Cancel returns null; null, empty and whitespace-only names are ignored.
        if(destinationName == null || "".equals(destinationName))
            return;

        if(destinationName.trim().equals(""))
            return;

        try  {
          // Only acts when a configured type is selected, which matches the enabled state of the
          // New button.
          if(getCurrentPanel() != emptyPanel) {

                // Create a destination with default values
                Destination destination = destinationService.createDestination(type);
                destination.setName(destinationName);

                this.saveButton.setEnabled(true);
                this.saveAndPing.setEnabled(true);

                lcrCheckBox.setSelected(false);

                // Store default values to the persistency layer
                destinationService.storeDestination(type, destination);

                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(destination.getName());
                // When a destination leaf is selected, currentDestinationTypeTreeNode is still its
                // parent type, so the new node always goes under the type.
                this.currentDestinationTypeTreeNode.add(newNode);

                // Update the tree
                DefaultTreeModel model = (DefaultTreeModel)displayTree.getModel();
                model.reload();
                TreePath treePath = new TreePath(newNode.getPath());
                // The selection event loads the just-stored destination from the service into the
                // editor.
                displayTree.setSelectionPath(treePath);
          }
       } catch (Exception ex) {
           warn(DestinationGUIMessages.ID0008_ERROR_CREATING_DESTINATION_OF_TYPE.create(type, ex.getLocalizedMessage()), ex);
       }
    }

    /** creates a new destination of the selected type and stores it
     */
    private void newButtonActionPerformed(ActionEvent evt) {
         // New is disabled while no configured type is selected, so the type passed here is set.
         setNewDestination(this.currentDestinationType);
    }


    /**
     * Loads JNDI properties from a classpath resource, creates an InitialContext from them, looks
     * up the destination service by name and shows this panel in a 500x500 frame.
     */
    public static void main(String args[]) throws Exception {
        String propertiesfile = "/com/sap/security/core/server/destinations/configuration/test.properties";

        java.util.Properties properties = new java.util.Properties();

        InputStream is = DestinationManagerPanel.class.getResourceAsStream(propertiesfile);

        // getResourceAsStream returns null when the resource is not on the classpath.
        if (is == null) {
            System.out.print("No configuration file " + propertiesfile + " found in classpath");
            return;
        }

        try {
            properties.load(is);
        } catch (Exception ex) {
            System.out.println("Error loading configuration:" + ex.getMessage());
            return;
        }

        Context ctx = null;

        // Obtain a new context using the specified properties
        ctx = new InitialContext(properties);

        // Look up the destination service by name
        Object obj = ctx.lookup("tc~sec~destinations~service");

        if (obj == null) {
            System.out.println("No service tc~sec~destinations~service found.");
            return;
        }

        System.out.println(obj);

        // The object found by the lookup is used directly as the service this panel talks to.
        DestinationService destination = (DestinationService) obj;

        final JFrame mainFrame = new JFrame("Destination Manager");
        JPanel mainPanel = new DestinationManagerPanel(destination);
        mainFrame.getContentPane().add(mainPanel);
        mainFrame.setSize(500,500);
        mainFrame.setVisible(true);
        mainFrame.getContentPane().repaint();
    }
}
