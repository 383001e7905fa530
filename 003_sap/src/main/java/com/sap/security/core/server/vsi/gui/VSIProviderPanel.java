/*
 * Lets an administrator browse and edit virus scan provider configurations: adapters, plus servers
 * when the RFC library can be loaded. All data comes from the service runtime. The tree on the
 * left is built from the runtime's adapter and server arrays. Each provider node carries its
 * configuration object, and each parameter node carries a VSIParameter. Selecting a node copies
 * that object into the detail widgets, and each SET button copies the widget values back into the
 * same object before sending it to the runtime. After each change the affected branch is rebuilt
 * after a fixed sleep, and the previous selection is found again by matching node text. Cached
 * arrays, defaults and groups are shared fields that the reset methods clear.
 */
package com.sap.security.core.server.vsi.gui;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIConfiguration;
import com.sap.security.core.server.vsi.service.configuration.VSIConfigurationProxy;
import com.sap.security.core.server.vsi.service.configuration.VSIDefaults;
import com.sap.security.core.server.vsi.service.configuration.VSIGroup;
import com.sap.security.core.server.vsi.service.configuration.VSIParameter;
import com.sap.security.core.server.vsi.service.configuration.VSIServer;
import com.sap.security.core.server.vsi.service.configuration.VSITrace;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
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

/**
 * Handlers read the selection path by depth: index 0 is the root, index 1 a category node whose
 * text picks the adapter or server branch, index 2 a provider, and index 3 a parameter. So a
 * length of 3 means a provider is selected, and a length of 4 means a parameter is selected.
 */
public class VSIProviderPanel extends JPanel {
	static final long serialVersionUID = 1832598659563948376L;
	/**
	 * Logging location used when a tree build or a group load fails, so those warnings are
	 * attributed to this panel.
	 */
	private static final Location LOCATION = Location.getLocation(VSIProviderPanel.class);
	/**
	 * Clearing the cache makes the next selection of a provider or parameter node fetch the groups
	 * again from the runtime and refill both group combo boxes.
	 */
	protected void resetGroups() {
		vsiGroupConfig = null;
	}
	/**
	 * Drops every cached provider array and the defaults, so the rebuild below fetches all of them
	 * again, defaults included. Unlike the SET handlers it passes a wait of 0, so the tree is
	 * rebuilt at once.
	 */
	protected void resetProviders() {
		myServers = null;
		myAdapters = null;
		myDefaults = null;
		try{
			// The selection is captured before the rebuild because reloading the model discards
			// it. It is restored afterwards by text, not by node identity, since the rebuild
			// creates new nodes.
			TreePath treePath = vsiProviderTree.getSelectionPath();
			this.updateProviderTree(0);
			if (treePath != null) {
				vsiProviderTree.setSelectionPath(findCurrentPath(treePath, vsiRootNode));
			}
		}catch (Exception e) {
			// Errors are shown in the red error areas of both settings cards rather than in a
			// dialog.
			handleException(e);
		}
	}
	/**
	 * Evaluated once when the class loads. When true, the constructor removes the gateway, RFC
	 * trace and connection rows from the server card, and setDetails and getDetails skip those
	 * fields.
	 */
	private static boolean _useDestinations = VSIConfiguration.isDestinationServiceUsed();
	/**
	 * Decides whether the server branch exists at all. setupProviderTree only creates the server
	 * category node when this is true.
	 */
	private static boolean _useRFC = false; 
	/**
	 * Class.forName throws when the JCo class cannot be found. Catching Throwable also covers
	 * linkage errors, so in any such case the flag stays false and the panel shows adapters only.
	 */
	static
	{
		try {
			_useRFC = Class.forName("com.sap.mw.jco.JCO").getClass() != null;
		}catch(Throwable e){
			_useRFC = false;
		}
	}
	/**
	 * Every read and write of configuration in this panel goes through this runtime handle. It
	 * must be set before the first tree build.
	 */
	VSIServiceRuntimeInterface vsiServiceRuntime = null;
	private JPanel vsiProviderButPanel;

	private JPanel vsiProviderDetail;
	private JLabel vsiProviderLabel;
	private JScrollPane vsiScrollProvider;
	private JPanel vsiProviderTreePanel;
	private JTree vsiProviderTree;
	private JSplitPane vsiProviderSplitter;
	private JCheckBox vsiTraceVSI;
	private JCheckBox vsiTraceWarning;
	private JCheckBox vsiTraceVSA;
	private JCheckBox vsiTraceThread;
	private JCheckBox vsiTraceRFCTable;
	private JCheckBox vsiTraceRFC;
	private JCheckBox vsiTraceParam;
	private JCheckBox vsiTraceMemory;
	private JCheckBox vsiTraceInfo;
	private JCheckBox vsiTraceInfection;
	private JCheckBox vsiTraceError;
	private JButton vsiTraceSetButton;
	private JLabel vsiDetailInitTimeL;
	private JLabel vsiDetailMaxPoolL;
	private JTextField vsiDetailInitTimeT;
	private JTextField vsiDetailMaxPoolT;
	private JButton vsiDetailSetButton;
	private JCheckBox vsiDetailDefault;
	private JTextField vsiDetailNameT;
	private JTextField vsiDetailDescT;
	private JLabel vsiDetailNameL;
	private JButton vsiParamSetButton;
	private JTextField vsiParameterValueT;
	private JLabel vsiParameterValueL;
	private JComboBox vsiParameterTypeC;
	private JLabel vsiParameterTypeL;
	private JLabel vsiParameterNameL;
	private JComboBox vsiParameterNameC;
	private JPanel vsiDetailParams;
	private JTabbedPane vsiDetailTab;
	private JPanel vsiDetailTrace;
	private JPanel vsiDetailSetting;
	private JLabel vsiDetailGroupL;
	private JComboBox vsiDetailGroupC;
	private JTextField vsiDetailVsaLibT;
	private JLabel vsiDetailVsaLibL;
	private JLabel vsiDetailDescL;
	/**
	 * The fields with suffix 1 or 2 (Default1, NameT1, DescT1, GroupC1, InitTimeT2,
	 * ExceptionText2) are placed on the server card, vsiDetailSettings2. Their unsuffixed twins
	 * sit on the adapter card, vsiDetailSettings.
	 */
	private JCheckBox vsiDetailDefault1;
	private JTextField vsiDetailNameT1;
	private JLabel vsiDetailNameL1;
	private JTextField vsiDetailGWServT;
	private JLabel vsiDetailGWServL;
	private JLabel vsiDetailMaxConL;
	private JTextField vsiDetailMaxConT;
	private JLabel vsiDetailMaxWaitL;
	private JLabel vsiDetailTimeOutL;
	private JTextField vsiDetailGWHostT;
	private JLabel vsiDetailGWHostL;
	private JButton vsiDetailSetButton1;
	private JComboBox vsiDetailLocaleC;
	private JLabel vsiDetailLocaleL;
	private JTextField vsiDetailDescT1;
	private JLabel vsiDetailDescL1;
	private JComboBox vsiDetailRfcTraceC;
	private JLabel vsiDetailRfcTraceL;
	private JPanel vsiemptyPanel;
	private JButton vsiProviderActivateB;
	private JButton vsiProviderNewB;
	private JButton vsiProviderRemoveB;
	private JButton vsiProviderDeactiveB;
	private JButton vsiFileChoser;
	private JPanel vsiDetailSettings;
	private JPanel vsiDetailSettings2;
	private JLabel vsiDetailGroupL1;
	private JComboBox vsiDetailGroupC1;
	private JTextField vsiDetailMaxWaitT;
	private JTextField vsiDetailTimeOutT;
	/**
	 * Red, read-only error areas, the first on the adapter card and the second on the server card.
	 * handleException writes to both because only one card is visible at a time.
	 */
	private JTextArea vsiExceptionText;
	private JTextArea vsiExceptionText2;
	private JTextField vsiDetailInitTimeT2;
	private JLabel vsiDetailInitTimeL2;

	/**
	 * Switches vsiProviderDetail between the blank panel and the tab pane. It is created in
	 * setupProviderDetail and replaces the layout set in initComponents, so it knows only the
	 * names "vsiemptyPanel" and "vsiDetailTab".
	 */
	private CardLayout configurationPanelCardLayout;
	/**
	 * Switches the Settings tab between the "adapter" and "server" cards. It is read in the
	 * constructor from the layout that initComponents installed.
	 */
	private CardLayout configurationDetailSettingCard;
	
	/**
	 * The root and category nodes are created once and reused across every rebuild; refreshes only
	 * remove their children. vsiServerNode stays null when the RFC library is absent, so every use
	 * of it is guarded.
	 */
	private DefaultMutableTreeNode vsiRootNode = null;
	private DefaultMutableTreeNode vsiAdapterNode = null;
	private DefaultMutableTreeNode vsiServerNode = null;
    /**
     * Created on the first build only. Later rebuilds change node children directly and then call
     * reload() so the JTree sees the new structure.
     */
    private DefaultTreeModel vsiTreeModel = null;
	
    /**
     * Null means the next provider selection reloads the groups. Its entries supply the text of
     * the two group combo boxes.
     */
    VSIGroup[] vsiGroupConfig = null;
	/**
	 * Replaced by each setupProviderTree call whose server flag is set. Servers are fetched into
	 * this array even when no server branch is shown, so its length still counts in the
	 * first-provider check of the New handler.
	 */
	private VSIServer[] myServers = null;
	/**
	 * Replaced whenever the adapter branch is rebuilt. Its length, added to the server count,
	 * decides whether a new provider becomes the default.
	 */
	private VSIAdapter[] myAdapters = null;
	/**
	 * Fetched once and then kept until resetProviders clears it. Its provider value is the key of
	 * the default provider, or "" when none is set, and the handlers compare it against provider
	 * keys.
	 */
	private VSIDefaults myDefaults = null;

	
	/** Creates the virus scan provider panel */
    public VSIProviderPanel(VSIServiceRuntimeInterface vsiServiceRuntime) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, RemoteException, Exception {  	
    	// The order matters: the runtime is needed by setupProviderTree, and initComponents must
    	// run first because the tree build sets the model on vsiProviderTree and
    	// setupProviderDetail fills combo boxes that initComponents creates.
    	this.vsiServiceRuntime = vsiServiceRuntime;
        initComponents();
        setupProviderTree(true, true);
        setupProviderDetail();
        
        // In destination mode these six label and field pairs are removed from the server grid.
        // They are still created and still filled with defaults, but they are never shown, read or
        // written.
        if(_useDestinations) {
        	vsiDetailSettings2.remove(this.vsiDetailGWHostL);
			vsiDetailSettings2.remove(this.vsiDetailGWHostT);
			vsiDetailSettings2.remove(this.vsiDetailGWServL);
			vsiDetailSettings2.remove(this.vsiDetailGWServT);
			vsiDetailSettings2.remove(this.vsiDetailRfcTraceL);
			vsiDetailSettings2.remove(this.vsiDetailRfcTraceC);
			vsiDetailSettings2.remove(this.vsiDetailMaxConL);
			vsiDetailSettings2.remove(this.vsiDetailMaxConT);
			vsiDetailSettings2.remove(this.vsiDetailMaxWaitL);
			vsiDetailSettings2.remove(this.vsiDetailMaxWaitT);
			vsiDetailSettings2.remove(this.vsiDetailTimeOutL);
			vsiDetailSettings2.remove(this.vsiDetailTimeOutT);
        }
        
        // Only this layout registered the names "adapter" and "server", in initComponents, so the
        // cast relies on vsiDetailSetting keeping the CardLayout it was given there.
        this.configurationDetailSettingCard = (CardLayout)(vsiDetailSetting.getLayout());
        vsiProviderTree.setCellRenderer(new VSITreeRenderer());
	}
    
    /**
     * Expands row 0 only, the root, which makes the category nodes visible. Provider nodes stay
     * collapsed until the user opens them.
     */
    protected void expandTree(JTree tree) {
		int	old =0;
		for(int i=0;i<1;i++) {
			tree.expandRow(i);
		}
	}
    /**
     * The two flags choose which branch is fetched again. Callers must first empty that branch's
     * category node, because this method only appends children. Runtime failures inside the try
     * are logged and shown in a warning dialog rather than thrown, so a failing call can leave the
     * tree partly built.
     */
    private synchronized void setupProviderTree(boolean setupAdapter, boolean setupServer) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, RemoteException {
		final String methodName = "setupProviderTree";
		// The root and category nodes are created only once, so the rebuilds triggered by SET and
		// the other handlers keep the same node objects.
		if (vsiRootNode == null) {
			vsiRootNode = new DefaultMutableTreeNode("Providers");
		}
		if (vsiAdapterNode == null) {
			vsiAdapterNode = new DefaultMutableTreeNode("Virus Scan Adapter");
		}
		// Without the RFC library no server category node is ever created, so the server branch is
		// missing from the tree.
		if ((_useRFC) &&(vsiServerNode == null)) {
			vsiServerNode = new DefaultMutableTreeNode("Virus Scan Server");
		}
		try {
			// Defaults are loaded only when the cache is empty: on the first build, or after
			// resetProviders.
			if (this.myDefaults == null) {
				myDefaults = vsiServiceRuntime.getVSIDefaultConfiguration();
			}
			//add all adapters with their parameters to the tree
			if (setupAdapter) {
				// Each adapter node holds the VSIAdapter itself as its user object. Its toString
				// gives the node label, and the handlers read the object back from path index 2.
				// Parameters become leaf children, which gives paths of length 4.
				myAdapters = vsiServiceRuntime.getVSIAdapterConfiguration();
				//for each adapter
				for (int i = 0; i < myAdapters.length; i++) {
					DefaultMutableTreeNode adptrNode = new DefaultMutableTreeNode(myAdapters[i]);
					VSIParameter[] parameters = myAdapters[i].getParameters();
					if (parameters != null) {
						for (int j = 0; j < parameters.length; j++) {
							adptrNode.add(new DefaultMutableTreeNode(parameters[j]));
						}
					}
					vsiAdapterNode.add(adptrNode);
				}
			}
			// The category node is added back to the root on every call.
			// DefaultMutableTreeNode.add moves a node that already belongs to the root to the last
			// position, so no duplicate appears, and the server node, added later, ends up after
			// it.
			vsiRootNode.add(vsiAdapterNode);
			if (setupServer) {
				// Servers are fetched even when vsiServerNode is null. They then fill myServers
				// without appearing in the tree.
				myServers = vsiServiceRuntime.getVSIServerConfiguration();
				for (int i = 0; i < myServers.length; i++) {
					DefaultMutableTreeNode serverNode = new DefaultMutableTreeNode(myServers[i]);
				    VSIParameter[] parameters = myServers[i].getParameters();
				    if (parameters != null) {
				    	for (int j = 0; j < parameters.length; j++) {
				    		serverNode.add(new DefaultMutableTreeNode(parameters[j]));
				    	}
				    }
				    if (vsiServerNode != null) {
				      vsiServerNode.add(serverNode);
				    }
				}
			}
		    if (vsiServerNode != null) {
		    	vsiRootNode.add(vsiServerNode);
		    }
		    // The model is created and attached once. On later calls the callers refresh the view
		    // with vsiTreeModel.reload().
		    if (vsiTreeModel == null) {
				vsiTreeModel = new DefaultTreeModel(vsiRootNode);
				vsiProviderTree.setModel(vsiTreeModel);
			}
			expandTree(vsiProviderTree);
		}catch(Exception e){
		    Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, methodName, e);
			JOptionPane.showMessageDialog(this, "Exception:  "+e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
		} 
	}
	  
    /**
     * Fills the choice lists the detail tabs depend on, then installs the layout that switches the
     * detail area. The parameter name list is the init, scan, block and clean name arrays appended
     * in that order, so its length is the sum of their lengths.
     */
    private void setupProviderDetail() throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, RemoteException {
    	//Parameter tab
		int i;
		for(i=0; i<VSIConstants.VSI_PARAM_TYPES.length; i++) {
			vsiParameterTypeC.addItem(VSIConstants.VSI_PARAM_TYPES[i]);
		}
		for(i=0; i<VSIConstants.VSI_INIT_PARAM_NAMES.length; i++) {
			vsiParameterNameC.addItem(VSIConstants.VSI_INIT_PARAM_NAMES[i]);
		}
		for(i=0; i<VSIConstants.VSI_SCAN_PARAM_NAMES.length; i++) {
			vsiParameterNameC.addItem(VSIConstants.VSI_SCAN_PARAM_NAMES[i]);
		}
		for(i=0; i<VSIConstants.VSI_BLOCK_PARAM_NAMES.length; i++) {
			vsiParameterNameC.addItem(VSIConstants.VSI_BLOCK_PARAM_NAMES[i]);
		}
		for(i=0; i<VSIConstants.VSI_CLEAN_PARAM_NAMES.length; i++) {
			vsiParameterNameC.addItem(VSIConstants.VSI_CLEAN_PARAM_NAMES[i]);
		}
        
        //Locale
		for (int j=0; j< Locale.getAvailableLocales().length; j++) {
		  Locale curLocale = Locale.getAvailableLocales()[j];
		  vsiDetailLocaleC.addItem(curLocale.toString());
		}
		
		//Rfc Trace
		vsiDetailRfcTraceC.addItem("false");
		vsiDetailRfcTraceC.addItem("true");

		// addLayoutComponent only records the names in the new layout. Both panels already belong
		// to vsiProviderDetail from initComponents, so no add() call is needed for the show()
		// calls made elsewhere to work.
		this.configurationPanelCardLayout= new CardLayout();
		configurationPanelCardLayout.addLayoutComponent(vsiemptyPanel, "vsiemptyPanel");
		configurationPanelCardLayout.addLayoutComponent(vsiDetailTab, "vsiDetailTab");
		vsiProviderDetail.setLayout(configurationPanelCardLayout);
  }
    
   
 

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Builds a split pane with the tree panel on the left (label, scrolling tree, four action
        // buttons) and the detail card panel on the right. The detail tab pane holds Settings at
        // index 0, Trace at index 1 and Parameters at index 2. The handlers use these indices with
        // setEnabledAt and setSelectedIndex.
        vsiProviderSplitter = new JSplitPane();
        vsiProviderTreePanel = new JPanel();
        vsiProviderLabel = new JLabel();
        vsiScrollProvider = new JScrollPane();
        vsiProviderTree = new JTree();
        vsiProviderButPanel = new JPanel();
        vsiProviderActivateB = new JButton();
        vsiProviderDeactiveB = new JButton();
        vsiProviderNewB = new JButton();
        vsiProviderRemoveB = new JButton();
        vsiProviderDetail = new JPanel();
        vsiemptyPanel = new JPanel();
        vsiDetailTab = new JTabbedPane();
        vsiDetailSetting = new JPanel();
        vsiDetailSettings = new JPanel();
        vsiDetailNameL = new JLabel();
        vsiDetailNameT = new JTextField();
        vsiDetailDescL = new JLabel();
        vsiDetailDescT = new JTextField();
        vsiDetailSetButton = new JButton();
        vsiDetailDefault = new JCheckBox();
        vsiDetailInitTimeL = new JLabel();
        vsiDetailMaxPoolL = new JLabel();
        vsiDetailVsaLibL = new JLabel();
        vsiDetailInitTimeT = new JTextField();
        vsiDetailMaxPoolT = new JTextField();
        vsiDetailVsaLibT = new JTextField();
        vsiDetailGroupL = new JLabel();
        vsiDetailGroupC = new JComboBox();
        vsiFileChoser = new JButton();
        vsiExceptionText = new JTextArea();
        vsiDetailSettings2 = new JPanel();
        vsiDetailNameL1 = new JLabel();
        vsiDetailNameT1 = new JTextField();
        vsiDetailDescL1 = new JLabel();
        vsiDetailDescT1 = new JTextField();
        vsiDetailSetButton1 = new JButton();
        vsiDetailDefault1 = new JCheckBox();
        vsiDetailGWServL = new JLabel();
        vsiDetailGWServT = new JTextField();
        vsiDetailMaxConL = new JLabel();
        vsiDetailMaxWaitL = new JLabel();
        vsiDetailTimeOutL = new JLabel();
        vsiDetailGWHostL = new JLabel();
        vsiDetailMaxConT = new JTextField();
        vsiDetailMaxWaitT = new JTextField();
        vsiDetailTimeOutT = new JTextField();
        vsiDetailGWHostT = new JTextField();
        vsiDetailLocaleL = new JLabel();
        vsiDetailRfcTraceC = new JComboBox();
        vsiDetailRfcTraceL = new JLabel();
        vsiDetailLocaleC = new JComboBox();
        vsiDetailGroupL1 = new JLabel();
        vsiDetailGroupC1 = new JComboBox();
        vsiExceptionText2 = new JTextArea();
        vsiDetailInitTimeL2 = new JLabel();
        vsiDetailInitTimeT2 = new JTextField();
        vsiDetailTrace = new JPanel();
        vsiTraceError = new JCheckBox();
        vsiTraceInfection = new JCheckBox();
        vsiTraceVSA = new JCheckBox();
        vsiTraceVSI = new JCheckBox();
        vsiTraceWarning = new JCheckBox();
        vsiTraceInfo = new JCheckBox();
        vsiTraceParam = new JCheckBox();
        vsiTraceRFC = new JCheckBox();
        vsiTraceRFCTable = new JCheckBox();
        vsiTraceThread = new JCheckBox();
        vsiTraceMemory = new JCheckBox();
        vsiTraceSetButton = new JButton();
        vsiDetailParams = new JPanel();
        vsiParameterNameL = new JLabel();
        vsiParameterNameC = new JComboBox();
        vsiParameterTypeL = new JLabel();
        vsiParameterTypeC = new JComboBox();
        vsiParameterValueL = new JLabel();
        vsiParameterValueT = new JTextField();
        vsiParamSetButton = new JButton();

        // The string constraints used below, "North", "Center" and "South", equal the BorderLayout
        // constants of the same name.
        setLayout(new BorderLayout());

        vsiProviderSplitter.setBorder(new TitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP));
        vsiProviderSplitter.setLastDividerLocation(70);
        vsiProviderSplitter.setMinimumSize(new Dimension(300, 560));
        vsiProviderSplitter.setOneTouchExpandable(true);
        vsiProviderSplitter.setPreferredSize(new Dimension(90, 386));
        vsiProviderSplitter.setVerifyInputWhenFocusTarget(false);
        vsiProviderTreePanel.setLayout(new BorderLayout());

        vsiProviderTreePanel.setMinimumSize(new Dimension(261, 520));
        vsiProviderTreePanel.setOpaque(false);
        vsiProviderLabel.setText("Virus Scan Providers");
        vsiProviderTreePanel.add(vsiProviderLabel, "North");

        vsiScrollProvider.setAutoscrolls(true);
        vsiScrollProvider.setMinimumSize(new Dimension(250, 500));
        vsiProviderTree.setName("Providers");
        // Every selection change, including those made by setSelectionPath after a rebuild,
        // refills the detail widgets through vsiProviderValueChanged.
        vsiProviderTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                VSIProviderPanel.this.vsiProviderValueChanged(evt);
            }
        });

        vsiScrollProvider.setViewportView(vsiProviderTree);

        vsiProviderTreePanel.add(vsiScrollProvider, "Center");

        vsiProviderButPanel.setMinimumSize(new Dimension(261, 35));
        // Activate and Deactivate start disabled. vsiProviderValueChanged enables them according
        // to the selected provider's state.
        vsiProviderActivateB.setText("Activate");
        vsiProviderActivateB.setEnabled(false);
        vsiProviderActivateB.setMargin(new Insets(2, 5, 2, 5));
        vsiProviderActivateB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiProviderActivateBActionPerformed(evt);
            }
        });

        vsiProviderButPanel.add(vsiProviderActivateB);

        vsiProviderDeactiveB.setText("Deactivate");
        vsiProviderDeactiveB.setMargin(new Insets(2, 5, 2, 5));
        vsiProviderDeactiveB.setPreferredSize(new Dimension(85, 25));
        vsiProviderDeactiveB.setEnabled(false);
        vsiProviderDeactiveB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiProviderDeactiveBActionPerformed(evt);
            }
        });

        vsiProviderButPanel.add(vsiProviderDeactiveB);

        vsiProviderNewB.setText("New");
        vsiProviderNewB.setMargin(new Insets(2, 5, 2, 5));
        vsiProviderNewB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiProviderNewBActionPerformed(evt);
            }
        });

        vsiProviderButPanel.add(vsiProviderNewB);

        vsiProviderRemoveB.setText("Remove");
        vsiProviderRemoveB.setMargin(new Insets(2, 5, 2, 5));
        vsiProviderRemoveB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiProviderRemoveBActionPerformed(evt);
            }
        });

        vsiProviderButPanel.add(vsiProviderRemoveB);

        vsiProviderTreePanel.add(vsiProviderButPanel, "South");

        vsiProviderSplitter.setLeftComponent(vsiProviderTreePanel);

        // This placeholder layout is replaced in setupProviderDetail. The names given here are not
        // the ones later passed to show().
        vsiProviderDetail.setLayout(new CardLayout());

        vsiProviderDetail.add(vsiemptyPanel, "emptyPanel");

        // This CardLayout is kept. The constructor reads it to switch between the "adapter" and
        // "server" cards added below.
        vsiDetailSetting.setLayout(new CardLayout());

        // Rows of the adapter grid by gridy: Default 1, Name 2, Description 4, Group 6, Init.
        // Interval 8, Max. Instances 10, Adapter Path 12, SET 14, error text 15. Unused row
        // numbers have zero height in GridBagLayout, so they leave no gaps.
        vsiDetailSettings.setLayout(new GridBagLayout());

        vsiDetailNameL.setText("Name");
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 2;
        gridBagConstraints10.anchor = GridBagConstraints.EAST;
        gridBagConstraints10.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings.add(vsiDetailNameL, gridBagConstraints10);

        // The name is the provider's key. It is shown read-only, and getDetails never writes it
        // back.
        vsiDetailNameT.setEditable(false);
        vsiDetailNameT.setEnabled(false);
        vsiDetailNameT.setMinimumSize(new Dimension(100, 21));
        vsiDetailNameT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 2;
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        gridBagConstraints9.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings.add(vsiDetailNameT, gridBagConstraints9);

        vsiDetailDescL.setText("Description");
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 4;
        gridBagConstraints8.anchor = GridBagConstraints.EAST;
        gridBagConstraints8.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings.add(vsiDetailDescL, gridBagConstraints8);

        vsiDetailDescT.setMinimumSize(new Dimension(100, 21));
        vsiDetailDescT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 4;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings.add(vsiDetailDescT, gridBagConstraints7);

        vsiDetailSetButton.setText("SET");
        vsiDetailSetButton.setActionCommand("SET_GROUP_S");
        // SET on the adapter card saves the whole adapter, the default flag included, through
        // vsiDetailSetButtonActionPerformed.
        vsiDetailSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiDetailSetButtonActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 1;
        gridBagConstraints15.gridy = 14;
        gridBagConstraints15.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings.add(vsiDetailSetButton, gridBagConstraints15);

        vsiDetailDefault.setText("Default");
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        vsiDetailSettings.add(vsiDetailDefault, gridBagConstraints6);

        vsiDetailInitTimeL.setText("Init. Interval (hours)");
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 8;
        gridBagConstraints14.anchor = GridBagConstraints.EAST;
        gridBagConstraints14.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings.add(vsiDetailInitTimeL, gridBagConstraints14);

        vsiDetailMaxPoolL.setText("Max. Instances");
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 10;
        gridBagConstraints13.anchor = GridBagConstraints.EAST;
        gridBagConstraints13.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings.add(vsiDetailMaxPoolL, gridBagConstraints13);

        vsiDetailVsaLibL.setText("Adapter Path");
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 12;
        gridBagConstraints12.anchor = GridBagConstraints.EAST;
        gridBagConstraints12.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings.add(vsiDetailVsaLibL, gridBagConstraints12);

        vsiDetailInitTimeT.setMinimumSize(new Dimension(100, 21));
        vsiDetailInitTimeT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 1;
        gridBagConstraints11.gridy = 8;
        gridBagConstraints11.anchor = GridBagConstraints.WEST;
        gridBagConstraints11.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings.add(vsiDetailInitTimeT, gridBagConstraints11);

        vsiDetailMaxPoolT.setMinimumSize(new Dimension(100, 21));
        vsiDetailMaxPoolT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints10_1 = new GridBagConstraints();
        gridBagConstraints10_1.gridx = 1;
        gridBagConstraints10_1.gridy = 10;
        gridBagConstraints10_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints10_1.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings.add(vsiDetailMaxPoolT, gridBagConstraints10_1);

        vsiDetailVsaLibT.setMinimumSize(new Dimension(100, 21));
        vsiDetailVsaLibT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints9_1 = new GridBagConstraints();
        gridBagConstraints9_1.gridx = 1;
        gridBagConstraints9_1.gridy = 12;
        gridBagConstraints9_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints9_1.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings.add(vsiDetailVsaLibT, gridBagConstraints9_1);

        vsiDetailGroupL.setText("Group");
        GridBagConstraints gridBagConstraints8_1 = new GridBagConstraints();
        gridBagConstraints8_1.gridx = 0;
        gridBagConstraints8_1.gridy = 6;
        gridBagConstraints8_1.anchor = GridBagConstraints.EAST;
        gridBagConstraints8_1.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings.add(vsiDetailGroupL, gridBagConstraints8_1);

        vsiDetailGroupC.setMinimumSize(new Dimension(100, 21));
        vsiDetailGroupC.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints7_1 = new GridBagConstraints();
        gridBagConstraints7_1.gridx = 1;
        gridBagConstraints7_1.gridy = 6;
        gridBagConstraints7_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints7_1.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings.add(vsiDetailGroupC, gridBagConstraints7_1);

        // Opens a file chooser and puts the chosen absolute path into the Adapter Path field
        // beside it, in column 2 of row 12.
        vsiFileChoser.setText("...");
        vsiFileChoser.setMaximumSize(new Dimension(30, 25));
        vsiFileChoser.setMinimumSize(new Dimension(30, 25));
        vsiFileChoser.setPreferredSize(new Dimension(30, 25));
        vsiFileChoser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiFileChoserActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints6_1 = new GridBagConstraints();
        gridBagConstraints6_1.gridx = 2;
        gridBagConstraints6_1.gridy = 12;
        gridBagConstraints6_1.anchor = GridBagConstraints.WEST;
        vsiDetailSettings.add(vsiFileChoser, gridBagConstraints6_1);

        // Spans all three columns under the SET button. setDetails turns on line wrapping and
        // fills it with the adapter's last error.
        vsiExceptionText.setEditable(false);
        vsiExceptionText.setForeground(new Color(255, 0, 0));
        vsiExceptionText.setRows(1);
        vsiExceptionText.setWrapStyleWord(true);
        vsiExceptionText.setMaximumSize(new Dimension(170, Integer.MAX_VALUE));
        vsiExceptionText.setOpaque(false);
        GridBagConstraints gridBagConstraints6_2 = new GridBagConstraints();
        gridBagConstraints6_2.gridx = 0;
        gridBagConstraints6_2.gridy = 15;
        gridBagConstraints6_2.gridwidth = 3;
        gridBagConstraints6_2.anchor = GridBagConstraints.WEST;
        vsiDetailSettings.add(vsiExceptionText, gridBagConstraints6_2);

        vsiDetailSetting.add(vsiDetailSettings, "adapter");

        // Rows of the server grid by gridy: Default 1, Name 2, Description 4, Group 6, Init.
        // Interval 8, Gateway host 10, Gateway service 12, Locale 14, RFC Trace 16, Max.
        // connections 18, Max. wait time 20, Connection timeout 22, SET 24, error text 25.
        // Destination mode removes rows 10, 12, 16, 18, 20 and 22.
        vsiDetailSettings2.setLayout(new GridBagLayout());

        vsiDetailSettings2.setMinimumSize(new Dimension(201, 495));
        vsiDetailNameL1.setText("Name");
        GridBagConstraints gridBagConstraints15_1 = new GridBagConstraints();
        gridBagConstraints15_1.gridx = 0;
        gridBagConstraints15_1.gridy = 2;
        gridBagConstraints15_1.anchor = GridBagConstraints.EAST;
        gridBagConstraints15_1.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailNameL1, gridBagConstraints15_1);

        // Like the adapter name, this field is display-only. For servers it is filled from
        // toString() rather than getKey().
        vsiDetailNameT1.setEditable(false);
        vsiDetailNameT1.setEnabled(false);
        vsiDetailNameT1.setMinimumSize(new Dimension(170, 21));
        vsiDetailNameT1.setOpaque(false);
        vsiDetailNameT1.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints14_1 = new GridBagConstraints();
        gridBagConstraints14_1.gridx = 1;
        gridBagConstraints14_1.gridy = 2;
        gridBagConstraints14_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints14_1.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailNameT1, gridBagConstraints14_1);

        vsiDetailDescL1.setText("Description");
        GridBagConstraints gridBagConstraints13_1 = new GridBagConstraints();
        gridBagConstraints13_1.gridx = 0;
        gridBagConstraints13_1.gridy = 4;
        gridBagConstraints13_1.anchor = GridBagConstraints.EAST;
        gridBagConstraints13_1.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailDescL1, gridBagConstraints13_1);

        vsiDetailDescT1.setMinimumSize(new Dimension(170, 21));
        vsiDetailDescT1.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints12_1 = new GridBagConstraints();
        gridBagConstraints12_1.gridx = 1;
        gridBagConstraints12_1.gridy = 4;
        gridBagConstraints12_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints12_1.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailDescT1, gridBagConstraints12_1);

        vsiDetailSetButton1.setText("SET");
        vsiDetailSetButton1.setActionCommand("SET_GROUP_S");
        // SET on the server card goes to its own handler, which reads the suffixed server widgets
        // instead of the adapter ones.
        vsiDetailSetButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiDetailSetButton1ActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints10_2 = new GridBagConstraints();
        gridBagConstraints10_2.gridx = 1;
        gridBagConstraints10_2.gridy = 24;
        gridBagConstraints10_2.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailSetButton1, gridBagConstraints10_2);

        vsiDetailDefault1.setText("Default");
        GridBagConstraints gridBagConstraints9_2 = new GridBagConstraints();
        gridBagConstraints9_2.gridx = 1;
        gridBagConstraints9_2.gridy = 1;
        gridBagConstraints9_2.anchor = GridBagConstraints.WEST;
        vsiDetailSettings2.add(vsiDetailDefault1, gridBagConstraints9_2);

        vsiDetailGWServL.setText("Gateway service");
        GridBagConstraints gridBagConstraints8_2 = new GridBagConstraints();
        gridBagConstraints8_2.gridx = 0;
        gridBagConstraints8_2.gridy = 12;
        gridBagConstraints8_2.anchor = GridBagConstraints.EAST;
        gridBagConstraints8_2.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailGWServL, gridBagConstraints8_2);

        vsiDetailGWServT.setMinimumSize(new Dimension(170, 21));
        vsiDetailGWServT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints7_2 = new GridBagConstraints();
        gridBagConstraints7_2.gridx = 1;
        gridBagConstraints7_2.gridy = 12;
        gridBagConstraints7_2.anchor = GridBagConstraints.WEST;
        gridBagConstraints7_2.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailGWServT, gridBagConstraints7_2);

        vsiDetailMaxConL.setText("Max.connections");
        GridBagConstraints gridBagConstraints6_3 = new GridBagConstraints();
        gridBagConstraints6_3.gridx = 0;
        gridBagConstraints6_3.gridy = 18;
        gridBagConstraints6_3.anchor = GridBagConstraints.EAST;
        gridBagConstraints6_3.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailMaxConL, gridBagConstraints6_3);

        vsiDetailMaxWaitL.setText("Max. wait time");
        GridBagConstraints gridBagConstraints6_4 = new GridBagConstraints();
        gridBagConstraints6_4.gridx = 0;
        gridBagConstraints6_4.gridy = 20;
        gridBagConstraints6_4.anchor = GridBagConstraints.EAST;
        gridBagConstraints6_4.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailMaxWaitL, gridBagConstraints6_4);

        vsiDetailTimeOutL.setText("Connection timeout");
        GridBagConstraints gridBagConstraints6_5 = new GridBagConstraints();
        gridBagConstraints6_5.gridx = 0;
        gridBagConstraints6_5.gridy = 22;
        gridBagConstraints6_5.anchor = GridBagConstraints.EAST;
        gridBagConstraints6_5.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailTimeOutL, gridBagConstraints6_5);

        vsiDetailGWHostL.setText("Gateway host");
        GridBagConstraints gridBagConstraints6_6 = new GridBagConstraints();
        gridBagConstraints6_6.gridx = 0;
        gridBagConstraints6_6.gridy = 10;
        gridBagConstraints6_6.anchor = GridBagConstraints.EAST;
        gridBagConstraints6_6.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailGWHostL, gridBagConstraints6_6);

        vsiDetailMaxConT.setMinimumSize(new Dimension(170, 21));
        vsiDetailMaxConT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints6_7 = new GridBagConstraints();
        gridBagConstraints6_7.gridx = 1;
        gridBagConstraints6_7.gridy = 18;
        gridBagConstraints6_7.anchor = GridBagConstraints.WEST;
        gridBagConstraints6_7.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailMaxConT, gridBagConstraints6_7);

        vsiDetailMaxWaitT.setMinimumSize(new Dimension(170, 21));
        vsiDetailMaxWaitT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints6_8 = new GridBagConstraints();
        gridBagConstraints6_8.gridx = 1;
        gridBagConstraints6_8.gridy = 20;
        gridBagConstraints6_8.anchor = GridBagConstraints.WEST;
        gridBagConstraints6_8.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailMaxWaitT, gridBagConstraints6_8);

        vsiDetailTimeOutT.setMinimumSize(new Dimension(170, 21));
        vsiDetailTimeOutT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints6_9 = new GridBagConstraints();
        gridBagConstraints6_9.gridx = 1;
        gridBagConstraints6_9.gridy = 22;
        gridBagConstraints6_9.anchor = GridBagConstraints.WEST;
        gridBagConstraints6_9.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailTimeOutT, gridBagConstraints6_9);

        vsiDetailGWHostT.setMinimumSize(new Dimension(170, 21));
        vsiDetailGWHostT.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints6_10 = new GridBagConstraints();
        gridBagConstraints6_10.gridx = 1;
        gridBagConstraints6_10.gridy = 10;
        gridBagConstraints6_10.anchor = GridBagConstraints.WEST;
        gridBagConstraints6_10.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailGWHostT, gridBagConstraints6_10);

        vsiDetailLocaleL.setText("Locale");
        GridBagConstraints gridBagConstraints7_3 = new GridBagConstraints();
        gridBagConstraints7_3.gridx = 0;
        gridBagConstraints7_3.gridy = 14;
        gridBagConstraints7_3.anchor = GridBagConstraints.EAST;
        gridBagConstraints7_3.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailLocaleL, gridBagConstraints7_3);

        // Two visible rows match the two items, "false" and "true", that setupProviderDetail adds.
        vsiDetailRfcTraceC.setMaximumRowCount(2);
        vsiDetailRfcTraceC.setMinimumSize(new Dimension(170, 21));
        vsiDetailRfcTraceC.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints8_3 = new GridBagConstraints();
        gridBagConstraints8_3.gridx = 1;
        gridBagConstraints8_3.gridy = 16;
        gridBagConstraints8_3.anchor = GridBagConstraints.WEST;
        gridBagConstraints8_3.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailRfcTraceC, gridBagConstraints8_3);

        vsiDetailRfcTraceL.setText("RFC Trace on");
        GridBagConstraints gridBagConstraints9_3 = new GridBagConstraints();
        gridBagConstraints9_3.gridx = 0;
        gridBagConstraints9_3.gridy = 16;
        gridBagConstraints9_3.anchor = GridBagConstraints.EAST;
        gridBagConstraints9_3.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailRfcTraceL, gridBagConstraints9_3);

        // The locale list comes from Locale.getAvailableLocales, so it is long. Fifteen visible
        // rows make it scrollable.
        vsiDetailLocaleC.setMaximumRowCount(15);
        vsiDetailLocaleC.setMinimumSize(new Dimension(170, 21));
        vsiDetailLocaleC.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints10_3 = new GridBagConstraints();
        gridBagConstraints10_3.gridx = 1;
        gridBagConstraints10_3.gridy = 14;
        gridBagConstraints10_3.anchor = GridBagConstraints.WEST;
        gridBagConstraints10_3.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailLocaleC, gridBagConstraints10_3);

        vsiDetailGroupL1.setText("Group");
        GridBagConstraints gridBagConstraints11_1 = new GridBagConstraints();
        gridBagConstraints11_1.gridx = 0;
        gridBagConstraints11_1.gridy = 6;
        gridBagConstraints11_1.anchor = GridBagConstraints.EAST;
        gridBagConstraints11_1.insets = new Insets(10, 5, 10, 5);
        vsiDetailSettings2.add(vsiDetailGroupL1, gridBagConstraints11_1);

        vsiDetailGroupC1.setMinimumSize(new Dimension(170, 21));
        vsiDetailGroupC1.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints12_2 = new GridBagConstraints();
        gridBagConstraints12_2.gridx = 1;
        gridBagConstraints12_2.gridy = 6;
        gridBagConstraints12_2.anchor = GridBagConstraints.WEST;
        gridBagConstraints12_2.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailGroupC1, gridBagConstraints12_2);

        vsiExceptionText2.setEditable(false);
        vsiExceptionText2.setForeground(new Color(255, 0, 0));
        vsiExceptionText2.setRows(1);
        vsiExceptionText2.setMaximumSize(new Dimension(170, Integer.MAX_VALUE));
        vsiExceptionText2.setOpaque(false);
        GridBagConstraints gridBagConstraints13_2 = new GridBagConstraints();
        gridBagConstraints13_2.gridx = 0;
        gridBagConstraints13_2.gridy = 25;
        gridBagConstraints13_2.gridwidth = 3;
        gridBagConstraints13_2.anchor = GridBagConstraints.WEST;
        vsiDetailSettings2.add(vsiExceptionText2, gridBagConstraints13_2);

        vsiExceptionText2.getAccessibleContext().setAccessibleParent(vsiDetailSettings2);

        vsiDetailInitTimeL2.setText("Init. Interval (hours)");
        GridBagConstraints gridBagConstraints13_3 = new GridBagConstraints();
        gridBagConstraints13_3.gridx = 0;
        gridBagConstraints13_3.gridy = 8;
        gridBagConstraints13_3.anchor = GridBagConstraints.EAST;
        vsiDetailSettings2.add(vsiDetailInitTimeL2, gridBagConstraints13_3);

        vsiDetailInitTimeT2.setMinimumSize(new Dimension(170, 21));
        vsiDetailInitTimeT2.setPreferredSize(new Dimension(170, 21));
        GridBagConstraints gridBagConstraints14_2 = new GridBagConstraints();
        gridBagConstraints14_2.gridx = 1;
        gridBagConstraints14_2.gridy = 8;
        gridBagConstraints14_2.anchor = GridBagConstraints.WEST;
        gridBagConstraints14_2.insets = new Insets(10, 0, 10, 0);
        vsiDetailSettings2.add(vsiDetailInitTimeT2, gridBagConstraints14_2);

        vsiDetailSetting.add(vsiDetailSettings2, "server");

        // Settings is tab index 0. handleException enables and selects it so the error text can be
        // seen.
        vsiDetailTab.addTab("Settings", vsiDetailSetting);

        // One checkbox per VSITrace flag, in the same order as setTrace and getTrace. The SET
        // button at row 22 saves them for the selected provider.
        vsiDetailTrace.setLayout(new GridBagLayout());

        vsiTraceError.setText("Errors");
        GridBagConstraints gridBagConstraints15_2 = new GridBagConstraints();
        gridBagConstraints15_2.gridx = 0;
        gridBagConstraints15_2.gridy = 0;
        gridBagConstraints15_2.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceError, gridBagConstraints15_2);

        vsiTraceInfection.setText("Virus Infections");
        GridBagConstraints gridBagConstraints14_3 = new GridBagConstraints();
        gridBagConstraints14_3.gridx = 0;
        gridBagConstraints14_3.gridy = 2;
        gridBagConstraints14_3.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceInfection, gridBagConstraints14_3);

        vsiTraceVSA.setText("Virus Scan Adapter Functions");
        GridBagConstraints gridBagConstraints13_4 = new GridBagConstraints();
        gridBagConstraints13_4.gridx = 0;
        gridBagConstraints13_4.gridy = 4;
        gridBagConstraints13_4.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceVSA, gridBagConstraints13_4);

        vsiTraceVSI.setText("Virus Scan Interface API native Functions");
        GridBagConstraints gridBagConstraints12_3 = new GridBagConstraints();
        gridBagConstraints12_3.gridx = 0;
        gridBagConstraints12_3.gridy = 6;
        gridBagConstraints12_3.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceVSI, gridBagConstraints12_3);

        vsiTraceWarning.setText("Warnings");
        GridBagConstraints gridBagConstraints11_2 = new GridBagConstraints();
        gridBagConstraints11_2.gridx = 0;
        gridBagConstraints11_2.gridy = 8;
        gridBagConstraints11_2.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceWarning, gridBagConstraints11_2);

        vsiTraceInfo.setText("Informations");
        GridBagConstraints gridBagConstraints10_4 = new GridBagConstraints();
        gridBagConstraints10_4.gridx = 0;
        gridBagConstraints10_4.gridy = 10;
        gridBagConstraints10_4.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceInfo, gridBagConstraints10_4);

        vsiTraceParam.setText("Parameter Operations in the Adapter");
        GridBagConstraints gridBagConstraints9_4 = new GridBagConstraints();
        gridBagConstraints9_4.gridx = 0;
        gridBagConstraints9_4.gridy = 12;
        gridBagConstraints9_4.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceParam, gridBagConstraints9_4);

        // The two RFC checkboxes are disabled by setDetails when an adapter is shown, and enabled
        // for servers outside destination mode.
        vsiTraceRFC.setText("RFC Functions of the Virus Scan Server");
        GridBagConstraints gridBagConstraints8_4 = new GridBagConstraints();
        gridBagConstraints8_4.gridx = 0;
        gridBagConstraints8_4.gridy = 14;
        gridBagConstraints8_4.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceRFC, gridBagConstraints8_4);

        vsiTraceRFCTable.setText("RFC Parameters and/or Table Contents of Virus Scan Server");
        GridBagConstraints gridBagConstraints7_4 = new GridBagConstraints();
        gridBagConstraints7_4.gridx = 0;
        gridBagConstraints7_4.gridy = 16;
        gridBagConstraints7_4.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceRFCTable, gridBagConstraints7_4);

        vsiTraceThread.setText("Thread Operations");
        GridBagConstraints gridBagConstraints6_11 = new GridBagConstraints();
        gridBagConstraints6_11.gridx = 0;
        gridBagConstraints6_11.gridy = 18;
        gridBagConstraints6_11.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceThread, gridBagConstraints6_11);

        vsiTraceMemory.setText("Memory Operations");
        GridBagConstraints gridBagConstraints6_12 = new GridBagConstraints();
        gridBagConstraints6_12.gridx = 0;
        gridBagConstraints6_12.gridy = 20;
        gridBagConstraints6_12.anchor = GridBagConstraints.WEST;
        vsiDetailTrace.add(vsiTraceMemory, gridBagConstraints6_12);

        vsiTraceSetButton.setText("SET");
        vsiTraceSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiTraceSetButtonActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints6_13 = new GridBagConstraints();
        gridBagConstraints6_13.gridx = 0;
        gridBagConstraints6_13.gridy = 22;
        gridBagConstraints6_13.insets = new Insets(10, 5, 10, 5);
        vsiDetailTrace.add(vsiTraceSetButton, gridBagConstraints6_13);

        // Trace is tab index 1. It is disabled while a parameter node is selected.
        vsiDetailTab.addTab("Trace", vsiDetailTrace);

        vsiDetailParams.setLayout(new GridBagLayout());

        vsiDetailParams.setOpaque(false);
        vsiParameterNameL.setText("Parameter name");
        GridBagConstraints gridBagConstraints6_14 = new GridBagConstraints();
        gridBagConstraints6_14.gridx = 0;
        gridBagConstraints6_14.gridy = 0;
        gridBagConstraints6_14.insets = new Insets(10, 5, 10, 5);
        vsiDetailParams.add(vsiParameterNameL, gridBagConstraints6_14);

        // Thirty visible rows because this combo holds all four parameter name lists.
        vsiParameterNameC.setMaximumRowCount(30);
        vsiParameterNameC.setMinimumSize(new Dimension(150, 21));
        vsiParameterNameC.setPreferredSize(new Dimension(250, 21));
        GridBagConstraints gridBagConstraints6_15 = new GridBagConstraints();
        gridBagConstraints6_15.gridx = 1;
        gridBagConstraints6_15.gridy = 0;
        gridBagConstraints6_15.insets = new Insets(10, 5, 10, 5);
        vsiDetailParams.add(vsiParameterNameC, gridBagConstraints6_15);

        vsiParameterTypeL.setText("Parameter type");
        GridBagConstraints gridBagConstraints6_16 = new GridBagConstraints();
        gridBagConstraints6_16.gridx = 0;
        gridBagConstraints6_16.gridy = 1;
        gridBagConstraints6_16.insets = new Insets(10, 5, 10, 5);
        vsiDetailParams.add(vsiParameterTypeL, gridBagConstraints6_16);

        vsiParameterTypeC.setMinimumSize(new Dimension(150, 21));
        vsiParameterTypeC.setPreferredSize(new Dimension(250, 21));
        GridBagConstraints gridBagConstraints6_17 = new GridBagConstraints();
        gridBagConstraints6_17.gridx = 1;
        gridBagConstraints6_17.gridy = 1;
        gridBagConstraints6_17.insets = new Insets(10, 5, 10, 5);
        vsiDetailParams.add(vsiParameterTypeC, gridBagConstraints6_17);

        vsiParameterValueL.setText("Parameter value");
        GridBagConstraints gridBagConstraints6_18 = new GridBagConstraints();
        gridBagConstraints6_18.gridx = 0;
        gridBagConstraints6_18.gridy = 2;
        gridBagConstraints6_18.insets = new Insets(10, 5, 10, 5);
        vsiDetailParams.add(vsiParameterValueL, gridBagConstraints6_18);

        vsiParameterValueT.setMinimumSize(new Dimension(150, 21));
        vsiParameterValueT.setPreferredSize(new Dimension(250, 21));
        GridBagConstraints gridBagConstraints6_19 = new GridBagConstraints();
        gridBagConstraints6_19.gridx = 1;
        gridBagConstraints6_19.gridy = 2;
        gridBagConstraints6_19.insets = new Insets(10, 5, 10, 5);
        vsiDetailParams.add(vsiParameterValueT, gridBagConstraints6_19);

        vsiParamSetButton.setText("SET");
        vsiParamSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VSIProviderPanel.this.vsiParamSetButtonActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints6_20 = new GridBagConstraints();
        gridBagConstraints6_20.gridx = 1;
        gridBagConstraints6_20.gridy = 4;
        gridBagConstraints6_20.insets = new Insets(10, 5, 10, 5);
        vsiDetailParams.add(vsiParamSetButton, gridBagConstraints6_20);

        // Parameters is tab index 2. It is selected automatically when a parameter node is chosen,
        // or when New is pressed on one.
        vsiDetailTab.addTab("Parameters", vsiDetailParams);

        // The tab pane is added under "card2" here. setupProviderDetail later registers it with
        // the new layout as "vsiDetailTab".
        vsiProviderDetail.add(vsiDetailTab, "card2");

        vsiProviderSplitter.setRightComponent(vsiProviderDetail);

        add(vsiProviderSplitter, "Center");

    }
    
    /**
     * Only the text field changes. The path reaches the configuration when the adapter SET button
     * is pressed and getDetails reads the field.
     */
    private void vsiFileChoserActionPerformed(ActionEvent evt) {
    	JFileChooser fileChooser = new JFileChooser();
    	fileChooser.setDialogTitle("Select a Virus Scan Adapter");
    	int fileChoserRet = fileChooser.showOpenDialog(this);
    	// Cancelling the dialog or closing it with an error returns something other than
    	// APPROVE_OPTION and leaves the field unchanged.
    	if (fileChoserRet == JFileChooser.APPROVE_OPTION) {
    		try{
    			File f = fileChooser.getSelectedFile();
    			vsiDetailVsaLibT.setText(f.getAbsolutePath());
    		}catch(Exception e){
    			handleException(e);
    		} 
    	}
    }
    
    /**
     * Acts only on provider nodes (path length 3). The finally block refreshes the branch named by
     * the category node and restores the selection even when deactivation throws.
     */
    private void vsiProviderDeactiveBActionPerformed(ActionEvent evt) {   
      String rootNodeName ="";
      TreePath treP = vsiProviderTree.getSelectionPath();
  	  if (treP == null) {
  	  	return;
  	  }
      int lp =treP.getPath().length;
      if (lp == 3) {
          try {
            // If this line throws, rootNodeName stays "". Neither branch is then refreshed, but
            // the selection is still restored in the finally block.
            rootNodeName = (vsiProviderTree.getSelectionPath().getPath()[1]).toString();
            DefaultMutableTreeNode sn = (DefaultMutableTreeNode)vsiProviderTree.getSelectionPath().getPath()[2];
            Object selObj = sn.getUserObject();
            vsiServiceRuntime.deactivateVSIConfiguration(selObj);
          }catch(Exception e){
            handleException(e);
          }  finally {
            if (rootNodeName.equals("Virus Scan Adapter")) {
              updateAdapterTree();
            }
            else {
              if (rootNodeName.equals("Virus Scan Server")) {
                updateServerTree();
              }
            }
            vsiProviderTree.setSelectionPath(findCurrentPath(treP, vsiRootNode));
          }
      }// end of if selectionpath length == 3      
    }
    
    /**
     * Acts only on provider nodes. Activation is refused while the stored object has no group.
     * That group only changes when SET is pressed, so picking one in the combo box is not enough.
     * The tree is refreshed only after a successful call.
     */
    private void vsiProviderActivateBActionPerformed(ActionEvent evt) {    	
      String rootNodeName ="";
      TreePath treP = vsiProviderTree.getSelectionPath();
      if (treP == null) {
  	  	return;
  	  }
      int lp =treP.getPath().length;
      if (lp == 3) {
        try {
          rootNodeName = (vsiProviderTree.getSelectionPath().getPath()[1]).toString();
          DefaultMutableTreeNode sn = (DefaultMutableTreeNode)vsiProviderTree.getSelectionPath().getPath()[2];
          Object selObj = sn.getUserObject();
          String vsiGroup = null;
          // Objects of any other type keep vsiGroup null and get the same message as a provider
          // without a group.
          if (selObj instanceof VSIServer) {
        	  vsiGroup = ((VSIServer)selObj).getGroup();
          }else if (selObj instanceof VSIAdapter) {
        	  vsiGroup = ((VSIAdapter)selObj).getGroup();
          }
		  if ((vsiGroup == null) || (vsiGroup.length() == 0)) {
			JOptionPane.showMessageDialog(this, "Assign a group to the provider and press the SET button.", "Information", JOptionPane.INFORMATION_MESSAGE);
			return;
		  }
          vsiServiceRuntime.activateVSIConfiguration(selObj);
          if (rootNodeName.equals("Virus Scan Adapter")) {
            updateAdapterTree();
          }
          else {
            if (rootNodeName.equals("Virus Scan Server")) {
              updateServerTree();
            }
          }
          // The refresh replaced every node in the branch, so the old path is mapped onto the new
          // nodes by text.
          vsiProviderTree.setSelectionPath(findCurrentPath(treP, vsiRootNode));    
        }catch(Exception e){
          handleException(e);
        }
      }// end of if selectionpath length == 3
    }
    
    /**
     * A provider or parameter must be selected (length 3 or more). With a provider selected, a new
     * VSIParameter is created from the Parameters tab. With a parameter selected, that existing
     * object is overwritten in place with the tab's values, key included, and then saved under its
     * provider.
     */
    private void vsiParamSetButtonActionPerformed(ActionEvent evt){
      Object pObject = null;
      TreePath currentSelection = vsiProviderTree.getSelectionPath();
      if (currentSelection == null) {
        return;
      }
      int lp =currentSelection.getPath().length;
      if (lp >2) {
        try {
          // Index 2 is always the provider, even when a parameter below it is selected, so the
          // parameter is attached to that provider.
          DefaultMutableTreeNode sn = (DefaultMutableTreeNode)vsiProviderTree.getSelectionPath().getPath()[2];
          Object selObj = sn.getUserObject();
          VSIParameter param = null;
          if (lp > 3) {
            DefaultMutableTreeNode pn = (DefaultMutableTreeNode) vsiProviderTree.getSelectionPath().getPath()[3];
            param = (VSIParameter) pn.getUserObject();
          }
          else {
            param = new VSIParameter();
          }
          // Both combo boxes were filled in setupProviderDetail. A JComboBox selects the first
          // item added to it, so getSelectedItem is not null here.
          param.setKey(vsiParameterNameC.getSelectedItem().toString());
          param.setType(vsiParameterTypeC.getSelectedItem().toString());
          param.setValue(vsiParameterValueT.getText());
          // Runs before the runtime call, so a parameter rejected here is never sent. Any
          // exception lands in handleException and the tree stays as it was.
          VSIRuntimeControl.checkParameter(param);
          vsiServiceRuntime.createSubVSIConfiguration(selObj,param,true);
          // Only the branch that holds the changed provider is rebuilt, so the other branch keeps
          // its nodes.
          if (selObj instanceof VSIAdapter) {
            updateAdapterTree();
          }
          else {
            if (selObj instanceof VSIServer) {
              updateServerTree();
            }
          }
          vsiProviderTree.setSelectionPath(findCurrentPath(currentSelection, vsiRootNode));    
        }catch(Exception e){
          handleException(e);
        }
      }//end of if length
      
    }//end of params
    
    /**
     * Requires a provider (length 3) or a parameter (length 4). Failures show a warning dialog
     * here rather than the error areas.
     */
    private void vsiProviderRemoveBActionPerformed(ActionEvent evt) {
    	 try {
    		 if ((vsiProviderTree.getSelectionPath() == null)  || 
    			 (vsiProviderTree.getSelectionPath().getPath() == null) ||
    			 (vsiProviderTree.getSelectionPath().getPath().length < 3)) {
       			JOptionPane.showMessageDialog(this, "Select either a Virus Scan Adapter or Virus Scan Server node!", "Information", JOptionPane.INFORMATION_MESSAGE);
       		return;
    		 }
    		String rootNodeName = "";
    		if (vsiProviderTree.getSelectionPath() != null) {
    			rootNodeName = (vsiProviderTree.getSelectionPath().getPath()[1]).toString();
    			switch (vsiProviderTree.getSelectionPath().getPath().length) {
    			case 3: {
    				DefaultMutableTreeNode sn = (DefaultMutableTreeNode)vsiProviderTree.getSelectionPath().getPath()[2];
    				Object selObj = sn.getUserObject();
    			  	// After deleting a provider whose key matches the default provider, the
    			  	// default is cleared to "" and the defaults are saved again.
    			  	vsiServiceRuntime.deleteVSIConfiguration(selObj);
    			  	
    			  	//check if provider in defaults is deleted
    			  	if (myDefaults.getprovider().equals(((VSIConfigurationProxy)selObj).getKey())) {
    			  		myDefaults.setprovider("");
    				  	vsiServiceRuntime.modifyVSIConfiguration(myDefaults);
    			  	}
    			  	
    			  	// Any category other than the adapter one is treated as the server branch.
    			  	if (rootNodeName.equals("Virus Scan Adapter")) {
    			  		updateAdapterTree();
    			  	}else{
    			  		updateServerTree();
    			  	}
    			  	// The deleted node's details would now be stale, so the blank card is shown
    			  	// instead.
    			  	this.configurationPanelCardLayout.show(vsiProviderDetail, "vsiemptyPanel");
    			}break;
    			case 4 : {
    			    // A parameter node is deleted on its own. The runtime receives the
    			    // VSIParameter object and not its provider.
    			    DefaultMutableTreeNode pn = (DefaultMutableTreeNode) vsiProviderTree.getSelectionPath().getPath()[3];
    			    VSIParameter param =  (VSIParameter)pn.getUserObject();
    			  	vsiServiceRuntime.deleteVSIConfiguration(param);
    			  	if (rootNodeName.equals("Virus Scan Adapter")) {
    			  		updateAdapterTree();
    			  	}else{
    			  		updateServerTree();
    			  	}
    			  	this.configurationPanelCardLayout.show(vsiProviderDetail, "vsiemptyPanel");
    			}break;
    			    			
    			}// end of switch
    		}//end of selectionpath =!null  
		 }catch(Exception e){
    		 JOptionPane.showMessageDialog(this, "Exception:  "+e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
    	}
    }
    
    /**
     * Saves the Trace tab's checkboxes for the selected provider by updating its own VSITrace
     * object through getTrace. The finally block also runs after the catch's return, so the branch
     * is rebuilt and the selection restored whether or not saving fails.
     */
    private void vsiTraceSetButtonActionPerformed(ActionEvent evt) {
      VSITrace trace = null;
      String rootNodeName ="";
      TreePath currentSelection = vsiProviderTree.getSelectionPath(); 
  	  if (currentSelection == null) {
  	  	return;
  	  }
  	  int lp =currentSelection.getPath().length;
      if (lp >1) {
        rootNodeName = (vsiProviderTree.getSelectionPath().getPath()[1]).toString();
        // Only paths of length 3 or more reach a provider. At a category node (length 2), trace
        // keeps its initial null value.
        if (lp > 2) {
          DefaultMutableTreeNode sn = (DefaultMutableTreeNode)vsiProviderTree.getSelectionPath().getPath()[2];
          Object selectedConfig = sn.getUserObject();
          trace = getTrace(selectedConfig);
        }
        try {
        	vsiServiceRuntime.modifyVSIConfiguration(trace);
        }catch(Exception e){
          handleException(e);
          return;
        }  finally {
          if (rootNodeName.equals("Virus Scan Adapter")) {
            updateAdapterTree();
          }
          else {
            if (rootNodeName.equals("Virus Scan Server")) {
              updateServerTree();
            }
          }
          vsiProviderTree.setSelectionPath(findCurrentPath(currentSelection, vsiRootNode));
        }
      }//emd if length
    }      
    
    /**
     * Saves the adapter card. getDetails copies the fields into the selected object itself, then
     * the group is checked, the adapter is saved, and the default flag is applied. For example, if
     * adapter A is the default and the box is cleared, provider becomes "". Both branches are then
     * rebuilt after 1600 ms.
     */
    private void vsiDetailSetButtonActionPerformed(ActionEvent evt) {
	    TreePath currentSelection = vsiProviderTree.getSelectionPath(); 
	  	if (currentSelection == null) {
	  		return;
	  	}
		if(currentSelection.getPath().length == 3) {
	      try{
	      	if (vsiProviderTree.getSelectionPath() == null) {
	          return;
	        }
		    DefaultMutableTreeNode sn = (DefaultMutableTreeNode)vsiProviderTree.getSelectionPath().getPath()[2];
            Object selObj = sn.getUserObject();
            // parseInt throws NumberFormatException on text such as "" or "2.5". Description and
            // group are already written into the object before that, but nothing is sent to the
            // runtime.
            Object currentProvider = getDetails(selObj);
	        //Get set vscan group
		    String vsiGroup = null;
		    // Only an adapter object yields a group, so any other selection ends with the "assign
		    // a group" message.
		    if (currentProvider instanceof VSIAdapter) {
		    	vsiGroup = ((VSIAdapter)currentProvider).getGroup();
		    }
			if ((vsiGroup == null) || (vsiGroup.length() == 0)) {
				JOptionPane.showMessageDialog(this, "Assign a group to the provider and press the SET button.", "Information", JOptionPane.INFORMATION_MESSAGE);
				return;
		    }
	      	// The adapter is saved before the defaults. If this call fails, the default flag is
	      	// not applied.
	      	vsiServiceRuntime.modifyVSIConfiguration(currentProvider);
	      	if (this.vsiDetailDefault.isSelected()) {
	      		this.myDefaults.setprovider(((VSIConfigurationProxy)currentProvider).getKey());
	      	}else if(((VSIConfigurationProxy)currentProvider).getKey().equals(this.myDefaults.getprovider())){
	      		this.myDefaults.setprovider("");
	      	}
	      	// The defaults are saved every time, even when the provider value did not change.
	      	vsiServiceRuntime.modifyVSIConfiguration(this.myDefaults);
	      	updateProviderTree(1600);
	      }
	      catch(Exception e){
	        handleException(e);
		  }    finally {
              // Runs after the early group-missing return too, so the same node stays selected in
              // every case.
              vsiProviderTree.setSelectionPath(findCurrentPath(currentSelection, vsiRootNode));
            }// end of finally
	    }// end of if length		
	}
    
    /**
     * Server version of the adapter SET handler. It reads the server card, applies
     * vsiDetailDefault1 to the defaults, and rebuilds both branches after 1600 ms.
     */
    private void vsiDetailSetButton1ActionPerformed(ActionEvent evt) {
	    TreePath currentSelection = vsiProviderTree.getSelectionPath(); 
	  	if (currentSelection == null) {
	  		return;
	  	}
		if(currentSelection.getPath().length == 3) {
	      try{
	      	if (vsiProviderTree.getSelectionPath() == null) {
	          return;
	        }
		    DefaultMutableTreeNode sn = (DefaultMutableTreeNode)vsiProviderTree.getSelectionPath().getPath()[2];
	        Object selObj = sn.getUserObject();
	        Object currentProvider = getDetails(selObj);
	        String vsiGroup = null;
	        // Only a server object yields a group here. A missing group stops the save before any
	        // runtime call.
	        if (currentProvider instanceof VSIServer) {
	        	vsiGroup = ((VSIServer)currentProvider).getGroup();
	        }
			if ((vsiGroup == null) || (vsiGroup.length() == 0)) {
				JOptionPane.showMessageDialog(this, "Assign a group to the provider and press the SET button.", "Information", JOptionPane.INFORMATION_MESSAGE);
				return;
		    }
			vsiServiceRuntime.modifyVSIConfiguration(currentProvider);
		  	if (this.vsiDetailDefault1.isSelected()) {
		  		this.myDefaults.setprovider(((VSIConfigurationProxy)currentProvider).getKey());
		  	}else if(((VSIConfigurationProxy)currentProvider).getKey().equals(this.myDefaults.getprovider())){
		  		this.myDefaults.setprovider("");
		  	}
		  	vsiServiceRuntime.modifyVSIConfiguration(this.myDefaults);
		  	updateProviderTree(1600);
		  }
	      catch(Exception e){
	        handleException(e);
		  }    finally {
            vsiProviderTree.setSelectionPath(findCurrentPath(currentSelection, vsiRootNode));
          }// end of finally
        
	    }// end of if length		
	}
	    
    
    /**
     * Refreshes the detail side for each new selection. Provider and parameter paths show the
     * tabs; shorter paths disable both action buttons and show the blank card. Groups are loaded
     * lazily, the settings card is picked from the category text, and button states follow the
     * provider's state.
     */
    private void vsiProviderValueChanged(TreeSelectionEvent evt) {
  	  	TreePath treP = evt.getPath();
      	int lp =treP.getPath().length;
    	if (lp > 2) {
	        String tempS = evt.getPath().getPath()[1].toString();
			// If getVSIGroupConfiguration throws, the cache stays null, so the next selection
			// tries again. The combos are already emptied at that point and stay empty until then.
			if (this.vsiGroupConfig == null) {
				this.vsiDetailGroupC.removeAllItems();
				this.vsiDetailGroupC1.removeAllItems();
				try { 				//set group combo box
					this.vsiGroupConfig = vsiServiceRuntime.getVSIGroupConfiguration();
					// The leading "" entry lets a provider be shown with no group. The activate
					// and SET handlers reject that value.
					vsiDetailGroupC.addItem("");
					vsiDetailGroupC1.addItem("");
	  				for(int i=0; i<this.vsiGroupConfig.length; i++) {
	  					vsiDetailGroupC.addItem(this.vsiGroupConfig[i].toString());
	  					vsiDetailGroupC1.addItem(this.vsiGroupConfig[i].toString());
	  				}
				}catch(VSIServiceException e1){
					Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "vsiProviderValueChanged", e1);
				}catch(RemoteException e2){
					Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "vsiProviderValueChanged", e2);
				}
			}
			// Every category other than the adapter one, meaning the server category, shows the
			// server card.
			if (tempS.equals("Virus Scan Adapter")) {
		    	configurationDetailSettingCard.show(vsiDetailSetting,"adapter");
			}
			else {
		    	configurationDetailSettingCard.show(vsiDetailSetting,"server");
				
			}
  		    DefaultMutableTreeNode sn = (DefaultMutableTreeNode)evt.getPath().getPath()[2];
		    Object selecedConfig = sn.getUserObject();
			setDetails(selecedConfig);
			if (selecedConfig instanceof VSIAdapter) {
				VSIAdapter tmp = (VSIAdapter)selecedConfig;
			 	// The condition reduces to available or active. For example, active but not
			 	// available enables both buttons; available enables only Deactivate; neither
			 	// enables only Activate.
			 	this.vsiProviderDeactiveB.setEnabled((tmp.isAvailable())||((tmp.isActive())&&(!(tmp.isAvailable()))));
			 	this.vsiProviderActivateB.setEnabled(!(tmp.isAvailable()));
			}else if (selecedConfig instanceof VSIServer) {
				VSIServer tmp = (VSIServer)selecedConfig;
				this.vsiProviderDeactiveB.setEnabled((tmp.isAvailable())||((tmp.isActive())&&(!(tmp.isAvailable()))));
			 	this.vsiProviderActivateB.setEnabled(!(tmp.isAvailable()));
			}
			// Settings and Trace are re-enabled here because the parameter branch below disables
			// them.
			this.configurationPanelCardLayout.show(vsiProviderDetail, "vsiDetailTab");
			this.vsiDetailTab.setEnabledAt(0,true);
			this.vsiDetailTab.setEnabledAt(1,true);
			// For a parameter, the provider's details are still loaded above, but only the
			// Parameters tab stays usable and both action buttons are turned off.
			if (lp == 4) {
	      		DefaultMutableTreeNode pn = (DefaultMutableTreeNode)evt.getPath().getPath()[3];
	      		VSIParameter parameter = (VSIParameter) pn.getUserObject();
	      		setParameter(parameter);
	      		this.configurationPanelCardLayout.show(vsiProviderDetail, "vsiDetailTab");
				this.vsiDetailTab.setEnabledAt(0,false);
				this.vsiDetailTab.setEnabledAt(1,false);
	      		this.vsiProviderDeactiveB.setEnabled(false);
			 	this.vsiProviderActivateB.setEnabled(false);
	      		this.vsiDetailTab.setSelectedIndex(2);
      		}
        }// end of if selectionpath length >2
      	else {
    		// Root and category selections have no configuration object, so nothing can be
    		// activated or shown.
    		this.vsiProviderDeactiveB.setEnabled(false);
		 	this.vsiProviderActivateB.setEnabled(false);
			this.configurationPanelCardLayout.show(vsiProviderDetail, "vsiemptyPanel");
	    }
        
    }
    
    /**
     * Copies a provider object into the visible card's widgets and the shared trace checkboxes.
     * Adapters fill the adapter card; servers fill the server card and its RFC fields when not in
     * destination mode. Other objects leave the widgets as they were.
     */
    private void setDetails(Object config) {
		if (config instanceof VSIAdapter) {
			VSIAdapter aConfig = (VSIAdapter)config;
			setTrace(aConfig.getTraceSetting());
			this.vsiDetailNameT.setText(aConfig.getKey());
			// The Default box is ticked only when the defaults' provider equals this adapter's key
			// exactly.
			this.vsiDetailDefault.setSelected(myDefaults.getprovider().equals(aConfig.getKey()));
			this.vsiDetailDescT.setText(aConfig.getDescription());
			// On a non-editable JComboBox, setSelectedItem ignores a value that is not in the
			// list. A group missing from the cached list therefore leaves the previous selection
			// showing.
			this.vsiDetailGroupC.setSelectedItem(aConfig.getGroup());
			this.vsiDetailInitTimeT.setText(String.valueOf(aConfig.getReInitTime()));
			this.vsiDetailMaxPoolT.setText(String.valueOf(aConfig.getPoolMaxInstances()));
			this.vsiDetailVsaLibT.setText(aConfig.getAdapterPath());
			//no RFC trace for adapters
			this.vsiTraceRFC.setEnabled(false);
			this.vsiTraceRFCTable.setEnabled(false);
			
			this.vsiExceptionText.setSize(400,350);
			this.vsiExceptionText.setWrapStyleWord(true);
			this.vsiExceptionText.setLineWrap(true);
			this.vsiExceptionText.setText(aConfig.getLastError());
		}else if (config instanceof VSIServer) {
			VSIServer sConfig = (VSIServer)config;
			setTrace(sConfig.getTraceSetting());
			this.vsiDetailNameT1.setText(sConfig.toString());
			this.vsiDetailDefault1.setSelected(myDefaults.getprovider().equals(sConfig.getKey()));
			this.vsiDetailDescT1.setText(sConfig.getDescription());
			this.vsiDetailGroupC1.setSelectedItem(sConfig.getGroup());
			this.vsiDetailInitTimeT2.setText(String.valueOf(sConfig.getReInitTime()));
			this.vsiDetailLocaleC.setSelectedItem(sConfig.getLocale());
			this.vsiExceptionText2.setSize(400,350);
			this.vsiExceptionText2.setWrapStyleWord(true);
			this.vsiExceptionText2.setLineWrap(true);
			// Server errors are cut to their first 350 characters. For example, a 500-character
			// message shows characters 0 to 349. Adapter errors are shown in full.
			if (sConfig.getLastError().length() > 350) {
				this.vsiExceptionText2.setText(sConfig.getLastError().substring(0,350));
			}else {
				this.vsiExceptionText2.setText(sConfig.getLastError());
			}
			// In destination mode these fields are not on screen, and the RFC trace checkboxes
			// keep the enabled state the previous selection gave them.
			if(!_useDestinations) {
				this.vsiDetailGWHostT.setText(sConfig.getGatewayHost());
				this.vsiDetailGWServT.setText(sConfig.getGatewayService());
				// String.valueOf of a boolean gives "true" or "false", which matches one of the
				// two combo items.
				this.vsiDetailRfcTraceC.setSelectedItem(String.valueOf(sConfig.isRfcTraceOn()));
				this.vsiDetailMaxConT.setText(String.valueOf(sConfig.getMaxConnections()));
				this.vsiDetailMaxWaitT.setText(String.valueOf(sConfig.getMaxWaitTime()));
				this.vsiDetailTimeOutT.setText(String.valueOf(sConfig.getTimeOut()));
				this.vsiTraceRFC.setEnabled(true);
				this.vsiTraceRFCTable.setEnabled(true);
			}
		}
    }
    
    /**
     * Writes the visible card's fields into the given object itself and returns that same object,
     * or null for any other type. A failing parseInt leaves the object partly updated, because the
     * setters before it have already run.
     */
    private Object getDetails(Object config) {
    	if (config instanceof VSIAdapter) {
	      	VSIAdapter aConfig = (VSIAdapter)config;
	      	aConfig.setDescription(this.vsiDetailDescT.getText());
	      	// The empty first entry gives "", which the SET handlers reject as no group.
	      	aConfig.setGroup(this.vsiDetailGroupC.getSelectedItem().toString());
	      	aConfig.setReInitTime(Integer.parseInt(this.vsiDetailInitTimeT.getText()));
	      	aConfig.setPoolMaxInstances(Integer.parseInt(this.vsiDetailMaxPoolT.getText()));
	      	aConfig.setAdapterPath(this.vsiDetailVsaLibT.getText());
	      	return aConfig;
	    }else if (config instanceof VSIServer) {
			VSIServer sConfig = (VSIServer)config;
		  	sConfig.setDescription(this.vsiDetailDescT1.getText());
		  	sConfig.setGroup(this.vsiDetailGroupC1.getSelectedItem().toString());
		  	sConfig.setReInitTime(Integer.parseInt(this.vsiDetailInitTimeT2.getText()));
			sConfig.setLocale(this.vsiDetailLocaleC.getSelectedItem().toString());
			// Boolean.valueOf is true only for "true", ignoring case, so the "false" item and any
			// other text give false.
			sConfig.setRfcTraceOn(Boolean.valueOf(this.vsiDetailRfcTraceC.getSelectedItem().toString()).booleanValue());
			// In destination mode the gateway and connection settings stay as stored, because
			// their fields are not shown.
			if(!_useDestinations) {
				sConfig.setGatewayHost(this.vsiDetailGWHostT.getText());
				sConfig.setGatewayService(this.vsiDetailGWServT.getText());
				sConfig.setMaxConnections(Integer.parseInt(this.vsiDetailMaxConT.getText()));
				sConfig.setMaxWaitTime(Integer.parseInt(this.vsiDetailMaxWaitT.getText()));
				sConfig.setTimeOut(Integer.parseInt(this.vsiDetailTimeOutT.getText()));
			}
			return sConfig;
		}
		return null;
    }
    
    /**
     * A null trace returns early, so the checkboxes keep the values of the previously shown
     * provider.
     */
    private void setTrace(VSITrace trace) {
  	  	if (trace == null) {
  	  		return;
  	  	}
  	  	this.vsiTraceError.setSelected(trace.isTraceError());
  	  	this.vsiTraceInfection.setSelected(trace.isTraceVirus());
  	  	this.vsiTraceVSA.setSelected(trace.isTraceVSA());
  	  	this.vsiTraceVSI.setSelected(trace.isTraceVSI());
  	  	this.vsiTraceWarning.setSelected(trace.isTraceWarning());
  	  	this.vsiTraceInfo.setSelected(trace.isTraceInfo());
  	  	this.vsiTraceParam.setSelected(trace.isTraceParameters());
  	  	this.vsiTraceRFC.setSelected(trace.isTraceRfc());
  	  	this.vsiTraceRFCTable.setSelected(trace.isTraceRfcContent());
  	  	this.vsiTraceThread.setSelected(trace.isTraceThread());
  	  	this.vsiTraceMemory.setSelected(trace.isTraceMemory());
    }

    /**
     * Writes the Trace checkboxes into the provider's own VSITrace object and returns it, which
     * changes the object held by the tree node. For a non-provider object, or a provider with no
     * trace, it returns a new VSITrace without copying any checkbox.
     */
    private VSITrace getTrace(Object config) {
    	VSITrace trace = null;
  	  	if (config instanceof VSIAdapter) {
  	  		VSIAdapter aConf = (VSIAdapter)config;
  	  		trace = aConf.getTraceSetting();
  	  	}
  	  	else if (config instanceof VSIServer) {
  	  		VSIServer sConf = (VSIServer) config;
  	  		trace = sConf.getTraceSetting();
  	  	}
  	  	else {
  	  		return new VSITrace();
  	  	}
  	  	if (trace == null) {
  	  		return new VSITrace();
  	  	}
  	  	trace.setTraceError(this.vsiTraceError.isSelected());
  	  	trace.setTraceVirus(this.vsiTraceInfection.isSelected());
  	  	trace.setTraceVSA(this.vsiTraceVSA.isSelected());
  	  	trace.setTraceVSI(this.vsiTraceVSI.isSelected());
  	  	trace.setTraceWarning(this.vsiTraceWarning.isSelected());
  	  	trace.setTraceInfo(this.vsiTraceInfo.isSelected());
  	  	trace.setTraceParameters(this.vsiTraceParam.isSelected());
  	  	trace.setTraceRfc(this.vsiTraceRFC.isSelected());
  	  	trace.setTraceRfcContent(this.vsiTraceRFCTable.isSelected());
  	  	trace.setTraceThread(this.vsiTraceThread.isSelected());
  	  	trace.setTraceMemory(this.vsiTraceMemory.isSelected());
	  	return trace;
    }
    
    /**
     * Maps a path taken before a rebuild onto the nodes now in the tree, matching each level by
     * its text. The deepest level that still exists is returned. The group and profile panels
     * use it too.
     */
    static TreePath findCurrentPath(TreePath oldPath, DefaultMutableTreeNode node) {
    	Object[] oldNodes = oldPath.getPath();
    	TreePath newPath = new TreePath(node);
    	// Index 0 is skipped because the root is taken to be the same node. For example, Providers
    	// > Virus Scan Adapter > X > p, after p is deleted, maps to Providers > Virus Scan Adapter
    	// > X.
    	for (int i = 1; i < oldNodes.length; i++) {
    		DefaultMutableTreeNode next = null;
    		for (int j = 0; j < node.getChildCount(); j++) {
    			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(j);
    			// String.valueOf turns a null user object into "null" instead of throwing. If
    			// siblings share a label, the first one matches.
    			if (String.valueOf(child).equals(String.valueOf(oldNodes[i]))) {
    				next = child;
    				break;
    			}
    		}
    		if (next == null) {
    			break;
    		}
    		node = next;
    		newPath = newPath.pathByAddingChild(node);
    	}
    	return newPath;
    }

    /**
     * A key or type that is not in its combo list leaves that combo on its previous choice, while
     * the value field is always replaced.
     */
    private void setParameter(VSIParameter param) {
  	  	this.vsiParameterNameC.setSelectedItem(param.getKey());
  	  	this.vsiParameterTypeC.setSelectedItem(param.getType());
  	  	this.vsiParameterValueT.setText(param.getValue());
    }
    
    /**
     * Adapters wait 1250 ms before being fetched again; the server version uses 1600 ms.
     */
    private void updateAdapterTree() {
    	this.updateAdapterTree(1250);
    }
    
   /**
    * Clears the adapter error text, removes the adapter children, sleeps on the calling thread for
    * wait milliseconds, then fetches adapters again. The server branch is not fetched, and its
    * nodes stay.
    */
   private void updateAdapterTree(long wait) {
	   try{
    	  this.vsiExceptionText.setText("");
          this.vsiAdapterNode.removeAllChildren();
          Thread.sleep(wait);
          setupProviderTree(true,false);
          // The children were changed directly on the nodes, without model events, so reload() is
          // needed for the JTree to show the new structure.
          this.vsiTreeModel.reload();
      	  this.vsiProviderTree.repaint();
    	 }catch(Exception e){
    		 handleException(e);
    	}
    }
    
    private void updateServerTree() {
    	this.updateServerTree(1600);
    }

   /**
    * Same sequence as the adapter refresh but for servers. The null guard covers the case without
    * the RFC library, where there is no server branch to empty.
    */
   private void updateServerTree(long wait) {
	   try{
		this.vsiExceptionText2.setText("");
  		if (vsiServerNode != null)  {
  			vsiServerNode.removeAllChildren();
      	}
  		Thread.sleep(wait);
		setupProviderTree(false,true);
		this.vsiTreeModel.reload();
    	this.vsiProviderTree.repaint();
	   }catch(Exception e){
		 handleException(e); 
    	}
   }
    
   /**
    * Empties both branches and both error areas, waits, then fetches adapters and servers again.
    * The SET handlers call it with 1600 ms and resetProviders with 0.
    */
   private void updateProviderTree(long wait) {
	   try{
	    	this.vsiExceptionText.setText("");
    		this.vsiExceptionText2.setText("");
          this.vsiAdapterNode.removeAllChildren();
          if (vsiServerNode != null) {
            vsiServerNode.removeAllChildren();
          }
          Thread.sleep(wait);
          setupProviderTree(true,true);
          this.vsiTreeModel.reload();
          this.vsiProviderTree.repaint();
    	 }catch(Exception e){
    		 handleException(e);
    	}
    }
    
    /**
     * Settings may be disabled while a parameter is selected, so it is re-enabled and selected to
     * make the red text visible. Both cards get the same text, "Error:  " followed by the
     * localized message, or "Error:  null" when the exception has none.
     */
    private void handleException(Exception e) {
		this.vsiDetailTab.setEnabledAt(0, true);
    	this.vsiDetailTab.setSelectedIndex(0);
    	this.vsiExceptionText.setText("Error:  "+ e.getLocalizedMessage() );
    	this.vsiExceptionText2.setText("Error:  "+ e.getLocalizedMessage() );
    }
    
    /**
     * Creates a provider under the selected category. Any path longer than the root works, and the
     * second path element decides adapter or server. At least one group must exist. The first
     * provider created when both cached arrays are empty becomes the default. At parameter level
     * it only points the user to the Parameters tab.
     */
    private void vsiProviderNewBActionPerformed(ActionEvent evt) {
        try{
        	if ((vsiProviderTree.getSelectionPath() == null)  || 
       			(vsiProviderTree.getSelectionPath().getPath() == null) ||
       			(vsiProviderTree.getSelectionPath().getPath().length == 1)) {
       			JOptionPane.showMessageDialog(this, "Select either Virus Scan Adapter or Virus Scan Server", "Information", JOptionPane.INFORMATION_MESSAGE);
       			return;
        	}
        	
        	// The groups are fetched from the runtime here, not taken from vsiGroupConfig, so a
        	// group created since the last selection counts.
        	VSIGroup[] g = vsiServiceRuntime.getVSIGroupConfiguration();
        	if (g.length == 0) {
       			JOptionPane.showMessageDialog(this, "Create first at least one Group", "Information", JOptionPane.INFORMATION_MESSAGE);
       			return;
        	}
    		String vscanProvider = null;
    		if (vsiProviderTree.getSelectionPath().getPath().length > 1) {
	    		if (vsiProviderTree.getSelectionPath().getPath().length < 4) {
		    		if((vsiProviderTree.getSelectionPath().getPath()[1]).toString().equals("Virus Scan Adapter")){
		        		vscanProvider = "";
		        		// showInputDialog returns null on cancel. Both null and "" skip creation.
		        		vscanProvider = JOptionPane.showInputDialog("Specify the name of the new Virus Scan Adapter");
			        	if ((vscanProvider != null)&&(vscanProvider.length() > 0)){
			        		VSIAdapter adapter = new VSIAdapter(vscanProvider);
			        		vsiServiceRuntime.createVSIConfiguration(adapter);
			        		this.configurationDetailSettingCard.show(vsiDetailSetting,"adapter");
				    		// The counts come from the arrays of the last tree build. For example,
				    		// with 0 adapters and 0 servers the new adapter becomes the default
				    		// provider.
				    		if (this.myAdapters.length + this.myServers.length == 0) {
				    			this.myDefaults.setprovider(vscanProvider);
				    			vsiServiceRuntime.modifyVSIConfiguration(this.myDefaults);
				    		}
			    			updateAdapterTree();
			        	}
		    		}
		    		else {
		        		VSIServer vscanDestination = null;
                        if(_useDestinations) {
                        	// Only the destinations returned here can be chosen. An empty or null
                        	// list stops with a hint instead of a dialog.
                        	String[] rfcList = vsiServiceRuntime.getRFCDestinations(true);
                        	if ((rfcList == null) || (rfcList.length == 0)) {
                     			JOptionPane.showMessageDialog(this, "No suitable new RFC destination found! Create first a new RFC destination with prefix \"VSCAN_\" in the Destination service", "RFC Destination", JOptionPane.INFORMATION_MESSAGE);
                     			return;
                       	 	}
                        	// The selection dialog returns the chosen destination string, or null
                        	// when it is cancelled.
                        	vscanProvider = (String)JOptionPane.showInputDialog(
                                this,
                                "RFC Destination",
                                "Specify the name of the new Virus Scan Server",
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                rfcList,
                                ""); 
		        			vscanDestination =  new VSIServer(vscanProvider,"",vscanProvider);
                        }
                        else {	
		        		  // The server object is built before the name is checked. A null or empty
		        		  // name is never passed to createVSIConfiguration because of the check
		        		  // below.
		        		  vscanProvider =JOptionPane.showInputDialog("Specify the name of the new Virus Scan Server");
			        	  vscanDestination =  new VSIServer(vscanProvider);
		        		}
	        			if ((vscanProvider != null)&&(vscanProvider.length() > 0)) {
					    	vsiServiceRuntime.createVSIConfiguration(vscanDestination);
				    		this.configurationDetailSettingCard.show(vsiDetailSetting,"server");
				    		if (this.myAdapters.length + this.myServers.length == 0) {
				    			this.myDefaults.setprovider(vscanProvider);
				    			vsiServiceRuntime.modifyVSIConfiguration(this.myDefaults);
				    		}
		    				// Only the server branch is rebuilt, waiting 1600 ms.
		    				updateServerTree();
					    }
       		       	}//end else adapter
	    		}// end of if selectionpath length  Max 3
	    		else {
	    			// The enclosing else handles lengths of 4 or more, so this is the
	    			// parameter-level case: it switches to the Parameters tab, where SET creates
	    			// or updates a parameter.
	    			if (vsiProviderTree.getSelectionPath().getPath().length > 3) {
			    		JOptionPane.showMessageDialog(this, "Select a new parameter in detail Parameters Tab and press SET.", "Information", JOptionPane.INFORMATION_MESSAGE);
			    		this.configurationPanelCardLayout.show(vsiProviderDetail, "vsiDetailTab");
			    		this.vsiDetailTab.setSelectedIndex(2);
	    			}
	    		}
    		}
    	}catch(Exception e){
    		 handleException(e);
    	}
    }

    
}
