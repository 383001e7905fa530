/*
 * Provides a Swing editor that shows an HTTP destination in a fixed-layout form and builds a new
 * HTTPDestinationImpl from what the user entered. Callers construct the panel and then call init,
 * which groups the controls, loads the keystore views and installs input filters; setDestination
 * and getDestination rely on that setup. setDestination copies a destination into the controls
 * while the URL-choice listener is detached, and getDestination reads the controls back into a
 * fresh object. A single URL text field shows one of three stored URLs (default, custom, SLD),
 * swapped by ItemListenerClass as the URL combo selection changes. Item and document listeners
 * keep the authentication, certificate and SLD controls enabled or visible to match the current
 * selections.
 */
package com.sap.security.core.server.destinations.gui;

import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.HTTPDestinationConstantsInterface;
import com.sap.security.core.server.destinations.service.HTTPDestinationImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class HTTPDestinationPanel extends JPanel implements
		DestinationEditorInterface, HTTPDestinationConstantsInterface {

	/**
	 * Builds the controls, then hides the proxy controls and the URL combo. It also makes the
	 * destination name read-only until a caller changes it. The URL combo model set here replaces
	 * the lowercase one from initComponents; ItemListenerClass, getDestination and setDestination
	 * compare against the capitalized "Default", "Custom" and "SLD".
	 */
	public HTTPDestinationPanel() {
		initComponents();
		proxyCheckBox.setVisible(false);
		proxyField.setVisible(false);
		setType("HTTP");
		urlCombo.setModel(new DefaultComboBoxModel(new String[] { "Default",
				"Custom", "SLD" }));
		urlCombo.setVisible(false);
		urlField.setEditable(true);
		destinationNameField.setEditable(false);
	}

	/**
	 * Must run before setDestination or getDestination, because the component lists and the
	 * keystore table built here are used by them. The lists are filled before
	 * setAuthenticationType runs, since that method iterates them. Starting with "None" disables
	 * both the basic and the certificate controls.
	 */
	public void init(DestinationService destinationService, Properties initProperties) {
		certificateLoginComponents = new ArrayList();
		certificateLoginComponents.add(certificateAuthenticationLabel);

		certificateLoginComponents.add(certificateLabel);
		certificateLoginComponents.add(certCombo);
		certificateLoginComponents.add(keystoreViewCombo);
		certificateLoginComponents.add(keystoreViewLabel);

		basicLoginComponents = new ArrayList();
		basicLoginComponents.add(passwordLabel);
		basicLoginComponents.add(usernameLabel);
		basicLoginComponents.add(passwordField);
		basicLoginComponents.add(usernameField);
		basicLoginComponents.add(basicAuthenticationLabel);

		serverCertificateComponentsList = new ArrayList();
		serverCertificateComponentsList.add(ignoreServerCertificateRadioButton);
		serverCertificateComponentsList.add(serverCertificateLabel);
		serverCertificateComponentsList.add(serverCertificateViewCombo);
		serverCertificateComponentsList
				.add(acceptServerCertificateRadioButton);
		// Groups the controls of the SLD panel so setSLDFieldsVisible can show or hide them
		// together.
		SLDComponents = new ArrayList();
		SLDComponents.add(sldPanel);
		SLDComponents.add(sldSystemNameField);
		SLDComponents.add(sldSytsmeNameLabel);
		SLDComponents.add(sldWSNameField);
		SLDComponents.add(sldWSNameLabel);
		SLDComponents.add(sldWSPortField);
		SLDComponents.add(sldWSPortField);
		SLDComponents.add(sldWSPortLabel);

		// This model replaces the one from initComponents, whose second entry is "Basic".
		// setAuthenticationType and setDestination only recognize the uppercase "BASIC".
		DefaultComboBoxModel model = new DefaultComboBoxModel(new Object[] {
				"None", "BASIC", "X.509 Client Certificate", "Logon Ticket",
				"Assertion Ticket" });
		authenticationTypeCombo.setModel(model);
		setAuthenticationType((String) model.getElementAt(0));

		try {
			// If this call throws, the stack trace is printed and keystoreViewHashtable keeps its
			// previous value. An empty table is used below when no table is available.
			keystoreViewHashtable = (Hashtable) destinationService.getUIMetaData("HTTP", "keystore");
		} catch (DestinationException e1) {
			e1.printStackTrace();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		// A table passed earlier through setKeystoreViews survives here only when the service call
		// above throws.
		if (keystoreViewHashtable == null)
			keystoreViewHashtable = new Hashtable();

		// Two separate models are needed because combos that share a model also share the selected
		// item. The server certificate view and the client keystore view must be chosen
		// independently.
		DefaultComboBoxModel keystoreViewModel1 = new DefaultComboBoxModel();
		DefaultComboBoxModel keystoreViewModel2 = new DefaultComboBoxModel();

		for (Enumeration e = keystoreViewHashtable.keys(); 
				e.hasMoreElements(); ) {
			String viewName = (String) e.nextElement();
			keystoreViewModel1.addElement(viewName);
			keystoreViewModel2.addElement(viewName);
		}
		serverCertificateViewCombo.setModel(keystoreViewModel1);
		keystoreViewCombo.setModel(keystoreViewModel2);
		certCombo.setModel(new DefaultComboBoxModel());
		// DefaultComboBoxModel selects the first element added, so this fills the certificate
		// aliases of the first keystore view, or leaves them empty when there are no views.
		updateCertificateCombo((String) keystoreViewCombo.getSelectedItem());

		setSLDFieldsVisible(false);
		// Limits input: client to three digits, system ID to three uppercase letters or digits,
		// language to two uppercase letters. Lowercase typing is converted for the last two.
		clientField.setDocument(new WholeNumberDocument(this, 3));
		sidField.setDocument(new CharacterNumberDocument(this, 3, true));
		languageField.setDocument(new CharacterDocument(this, 2, true));
		// The listener is added only after the initial setup, so building the panel triggers no
		// save/restore logic and no restart dialog.
		urlCombo.addItemListener(listener);
		// Every edit of the editable (custom) URL text updates the stored custom URL. It also
		// re-evaluates whether the server certificate controls apply.
		urlField.getDocument().addDocumentListener(new DocumentListener() {

			public void changedUpdate(DocumentEvent e) {
				updateServerCertificatesJComponents(urlField.getText());
				if (urlField.isEditable())
					customUrl = urlField.getText();
				urlField.setToolTipText(urlField.getText());
			}

			public void insertUpdate(DocumentEvent e) {
				updateServerCertificatesJComponents(urlField.getText());
				if (urlField.isEditable())
					customUrl = urlField.getText();
				urlField.setToolTipText(urlField.getText());
			}

			public void removeUpdate(DocumentEvent e) {
				updateServerCertificatesJComponents(urlField.getText());
				if (urlField.isEditable())
					customUrl = urlField.getText();
				urlField.setToolTipText(urlField.getText());
			}
			
		});
	}

	/**
	 * Sets the keystore-views available for selection.
	 */
	public void setKeystoreViews(Hashtable keystoreViewHashtable) {
		// Only replaces the table used for lookups. The combo models built in init are not
		// rebuilt, and a later successful init call replaces this table.
		this.keystoreViewHashtable = keystoreViewHashtable;
	}

	public String getDestinationName() {
		return destinationNameField.getText();
	}

	public void setDestinationName(String destinationName) {
		destinationNameField.setText(destinationName);
		destinationNameField.setToolTipText(destinationName);
	}

	public void setType(String type) {
		typeField.setText(type);
	}

	public void setDestinationNameEditable(boolean editable) {
		destinationNameField.setEditable(editable);
	}

	public void setUrlComboVisible(boolean visible) {
		urlCombo.setVisible(visible);
	}

	public void setUrlEditable(boolean editable) {
		urlField.setEditable(editable);
	}

	/**
	 * Shows the title around the editor.
	 */
	public void setTitleLabel(String title) {
		// Replaces any existing border of the panel with a titled one.
		setBorder(new TitledBorder(title));
	}

	public boolean isDestinationNameEditable() {
		return destinationNameField.isEditable();
	}

	/**
	 * Returns the destination settings.
	 */
	public Destination getDestination() {
		// Builds a new destination from the current control values each time, so later edits in
		// the panel do not change a returned object.
		HTTPDestinationImpl httpDestination = new HTTPDestinationImpl();

		httpDestination.setAuthenticationType((String) authenticationTypeCombo
				.getSelectedItem());
		// When the URL combo is hidden, the choice is always recorded as "Custom". The text of the
		// URL field then reaches the result only through customUrl, which the document listener
		// keeps in sync while the field is editable.
		if (urlCombo.isVisible()) {
			String urlChoiceString = ((String) urlCombo.getSelectedItem())
					.toLowerCase();
			if ("Default".toLowerCase().equals(urlChoiceString))
				httpDestination.setUrlChoice("Default");
			if ("Custom".toLowerCase().equals(urlChoiceString)) {
				httpDestination.setUrlChoice("Custom");
				customUrl = urlField.getText();
			}
			if ("SLD".toLowerCase().equals(urlChoiceString))
				httpDestination.setUrlChoice("SLD");
		} else {
			httpDestination.setUrlChoice("Custom");
		}
		// The custom URL is stored whatever the choice. The default and SLD URLs are passed
		// through from the last setDestination or SLD deselection, so the user cannot edit them
		// here.
		httpDestination.setUrl(customUrl);
		httpDestination.setSldUrl(sldUrl);
		httpDestination.setDefaultUrl(defaultUrl);
		httpDestination.setUsername(usernameField.getText());
		httpDestination.setPassword(new String(passwordField.getPassword()));
		if (keystoreViewCombo.getSelectedItem() != null)
			httpDestination.setClientAuthenticationView((String) keystoreViewCombo
					.getSelectedItem());
		if (certCombo.getSelectedItem() != null)
			httpDestination.setCertificateAlias((String) certCombo
					.getSelectedItem());
		// "IGNORE" marks the ignore policy. If accept is chosen but no view is available, neither
		// the view nor the ignore flag is set on the result.
		if (ignoreServerCertificateRadioButton.isSelected()) {
			httpDestination.setSslServerCertificateView("IGNORE");
		} else {
			if (serverCertificateViewCombo.getSelectedItem() != null) {
				httpDestination
						.setSslServerCertificateView((String) serverCertificateViewCombo
								.getSelectedItem());

				httpDestination.setIgnoreServerCertificates(false);
			}
		}
		httpDestination.setUseProxy(proxyCheckBox.isSelected());
		httpDestination.setProxyURL(proxyField.getText());
		httpDestination.setName(destinationNameField.getText());
		// The SLD values are read from the text fields and also written to the matching fields. A
		// later switch to SLD in the URL combo then shows these values.
		sldSystemName = sldSystemNameField.getText();
		httpDestination.setSLDSystemName(sldSystemName);
		sldWSName = sldWSNameField.getText();
		httpDestination.setSLDWSName(sldWSName);
		sldWSPort = sldWSPortField.getText();
		httpDestination.setSLDWSPort(sldWSPort);
		httpDestination.setLanguage(languageField.getText());
		httpDestination.setSID(sidField.getText());
		httpDestination.setClient(clientField.getText());
		return httpDestination;
	}

	/**
	 * Sets the properties of the given Destination on all of the panels
	 * components.
	 */
	public void setDestination(Destination destination) {
		// Expects an HTTPDestinationImpl; any other Destination type fails at this cast.
		HTTPDestinationImpl httpDestination = (HTTPDestinationImpl) destination;
		setDestinationName(httpDestination.getName());
		String authenticationType = httpDestination.getAuthenticationType();
		// Only these five names appear in the authentication combo model built in init. Selecting
		// one fires the combo's item listener, which enables the matching login controls through
		// setAuthenticationType.
		if ("BASIC".equals(authenticationType)
				|| "X.509 Client Certificate".equals(authenticationType)
				|| "Logon Ticket".equals(authenticationType)
				|| "Assertion Ticket".equals(authenticationType)
				|| "None".equals(authenticationType)) {
			authenticationTypeCombo.setSelectedItem(authenticationType);
		} else {
			// Index 0 is "None", so an unknown type such as "Basic" falls back to no
			// authentication and disables all login controls, with a warning naming both values.
			authenticationTypeCombo.setSelectedIndex(0);
			addInfo(
					"Can not set authentication type:{0}. \nUsing {1} for authentication instead.",
					new Object[] { authenticationType,
							authenticationTypeCombo.getSelectedItem() });
		}

		// Detached while the URL choice is set programmatically. Otherwise ItemListenerClass would
		// save the old URL over the ones loaded below and show the restart dialog. It is
		// re-attached at the end of this method.
		urlCombo.removeItemListener(listener);

		// Maps the stored choice case-insensitively onto the combo entries, for example "sld"
		// becomes "SLD". A value matching none of the three stays lowercase, none of the branches
		// below runs, and the URL field is cleared.
		String urlChoiceString = (httpDestination.getUrlChoice()).toLowerCase();
		if ("Default".toLowerCase().equals(urlChoiceString))
			urlChoiceString = "Default";
		if ("Custom".toLowerCase().equals(urlChoiceString))
			urlChoiceString = "Custom";
		if ("SLD".toLowerCase().equals(urlChoiceString))
			urlChoiceString = "SLD";
		urlCombo.setSelectedItem(urlChoiceString);

		defaultUrl = httpDestination.getDefaultUrl();
		customUrl = httpDestination.getUrl();
		sldUrl = httpDestination.getSldUrl();

		String url = "";
		// Each branch sets the field's editability before setText at the end. The document
		// listener copies the text into customUrl only while the field is editable, so a default
		// or SLD URL never overwrites the loaded custom URL.
		if (urlChoiceString.equals("Default")) {
			url = defaultUrl;
			
			setSLDFieldsVisible(false);
			
			urlField.setEnabled(true);
			urlField.setEditable(false);
		} else if (urlChoiceString.equals("Custom")) {
			url = customUrl;
			setSLDFieldsVisible(false);
			urlField.setEnabled(true);
			urlField.setEditable(true);
		} else if (urlChoiceString.equals("SLD")) {
			url = sldUrl;
			
			setSLDFieldsVisible(true);
			urlField.setEnabled(true);
			urlField.setEditable(false);
		}
		urlField.setText(url);
		urlField.setToolTipText(url);

		sldSystemName = httpDestination.getSLDSystemName();
		sldWSName = httpDestination.getSLDWSName();
		sldWSPort = httpDestination.getSLDWSPort();

		proxyCheckBox.setSelected(httpDestination.isUseProxy());
		proxyField.setText(httpDestination.getProxyURL());
		// Enables the server certificate controls only when the shown URL starts with "https", in
		// any letter case.
		updateServerCertificatesJComponents(url);
		
		String username = httpDestination.getUsername();
		usernameField.setText(username);

		String password = httpDestination.getPassword();
		passwordField.setText(password);

		String clientAuthenticationView = httpDestination
				.getClientAuthenticationView();
		// For any type other than client certificate, both certificate combos are reset to their
		// first entries, so stale selections from an earlier destination are not kept.
		if (!"X.509 Client Certificate".equals(authenticationType)) {
			if (certCombo.getModel().getSize() > 0)
				certCombo.setSelectedIndex(0);
			if (keystoreViewCombo.getModel().getSize() > 0)
				keystoreViewCombo.setSelectedIndex(0);
		}
		// The empty branch covers non-certificate types and a missing view name; nothing more is
		// checked for them.
		if (!"X.509 Client Certificate".equals(authenticationType)
				|| clientAuthenticationView == null
				|| "".equals(clientAuthenticationView)) {
		} else if (keystoreViewHashtable.containsKey(clientAuthenticationView)) {
			// Selecting the view fires the keystore combo's item listener, which refills the alias
			// combo from that view. The alias selected below is then looked up in the refilled
			// list.
			keystoreViewCombo.setSelectedItem(clientAuthenticationView);

			String certificateAlias = httpDestination.getCertificateAlias();
			boolean certValid = false;
			// Searches the view's alias list for the stored alias; null entries in the list are
			// skipped. If the alias is not found, authentication falls back to "None" (index 0)
			// with a warning.
			List aliasList = (List) keystoreViewHashtable
					.get(clientAuthenticationView);
			for (Iterator aliasIterator = aliasList.iterator(); aliasIterator
					.hasNext();) {
				String aliasName = (String) aliasIterator.next();
				if (aliasName != null && aliasName.equals(certificateAlias)) {
					certValid = true;
				}
			}
			if (!certValid) {
				authenticationTypeCombo.setSelectedIndex(0);
				addInfo(
						"Chosen certificate {1} does not exist in keystore view {0}.\n Using authentication {2}.",
						new Object[] { clientAuthenticationView,
								certificateAlias,
								authenticationTypeCombo.getSelectedItem() });
			} else {
				certCombo.setSelectedItem(certificateAlias);
			}
		} else {
			authenticationTypeCombo.setSelectedIndex(0);
			addInfo(
					"Keystore view {0} does not exist. Using authentication {1}.",
					new Object[] { clientAuthenticationView,
							authenticationTypeCombo.getSelectedItem() });
		}

		String sslServerCertificatePolicy = httpDestination
				.getSslServerCertificateView();
		// A missing policy is treated like "IGNORE". A named view is accepted only if it exists in
		// the keystore table; otherwise the panel falls back to ignoring server certificates and
		// warns the user.
		if ("IGNORE".equals(sslServerCertificatePolicy)
				|| sslServerCertificatePolicy == null) {
			ignoreServerCertificateRadioButton.setSelected(true);
		} else {
			String sslCertificateView = httpDestination
					.getSslServerCertificateView();
			if (keystoreViewHashtable.containsKey(sslCertificateView)) {
				serverCertificateViewCombo.setSelectedItem(sslCertificateView);
				acceptServerCertificateRadioButton.setSelected(true);
			} else {
				ignoreServerCertificateRadioButton.setSelected(true);
				addInfo(
						"Chosen keystore view {0} doesn't exist.\n Ignoring server certificates.",
						new Object[] { sslCertificateView });
			}
		}

		// The SLD fields are filled even when the SLD choice is not shown, so switching to SLD
		// later shows these values.
		sldSystemNameField.setText(sldSystemName);
		sldSystemNameField.setToolTipText(sldSystemName);
		sldWSNameField.setText(sldWSName);
		sldWSNameField.setToolTipText(sldWSName);
		sldWSPortField.setText(sldWSPort);
		sldWSPortField.setToolTipText(sldWSPort);

		sidField.setText(httpDestination.getSID());
		clientField.setText(httpDestination.getClient());
		languageField.setText(httpDestination.getLanguage());

		urlCombo.addItemListener(listener);
	}

	/**
	 * Always returns a new, empty Properties object.
	 */
	public Properties getDefaultProperties() {
		Properties p = new Properties();
		return p;
	}

	/**
	 * Creates every control and places it with absolute bounds on null layouts. The sections stack
	 * vertically: name and type rows, then connection settings from y 70, logon data from 230, SSL
	 * server certificates from 470 and the SLD panel from 590. Moving a control means adjusting
	 * its bounds by hand.
	 */
	private void initComponents() {
		serverCertificateButtonGroup = new ButtonGroup();
		jMenuBar1 = new JMenuBar();
		jMenu1 = new JMenu();
		nameLabel = new JLabel();
		destinationNameField = new JTextField();
		connectionSettingsPanel = new JPanel();
		urlField = new JTextField();
		urlCombo = new JComboBox();
		urlLabel = new JLabel();
		clientLabel = new JLabel();
		sidLabel = new JLabel();
		sidField = new JTextField();
		clientField = new JTextField();
		proxyField = new JTextField();
		proxyCheckBox = new JCheckBox();
		languageLabel = new JLabel();
		languageField = new JTextField();
		logonDataPanel = new JPanel();
		basicAuthenticationLabel = new JLabel();
		usernameLabel = new JLabel();
		usernameField = new JTextField();
		passwordField = new JPasswordField();
		passwordLabel = new JLabel();
		certificateAuthenticationLabel = new JLabel();
		keystoreViewCombo = new JComboBox();
		certCombo = new JComboBox();
		keystoreViewLabel = new JLabel();
		certificateLabel = new JLabel();
		authenticationTypeCombo = new JComboBox();
		authenticationLabel = new JLabel();
		jPanel1 = new JPanel();
		serverCertificateLabel = new JLabel();
		ignoreServerCertificateRadioButton = new JRadioButton();
		acceptServerCertificateRadioButton = new JRadioButton();
		serverCertificateViewCombo = new JComboBox();
		sldPanel = new JPanel();
		sldSytsmeNameLabel = new JLabel();
		sldSystemNameField = new JTextField();
		sldWSNameField = new JTextField();
		sldWSPortField = new JTextField();
		sldWSPortLabel = new JLabel();
		sldWSNameLabel = new JLabel();
		typeLabel = new JLabel();
		typeField = new JTextField();
		jMenu1.setText("Menu");
		jMenuBar1.add(jMenu1);


		setLayout(null);

		nameLabel.setText("Destination Name");
		add(nameLabel);
		nameLabel.setBounds(20, 10, 130, 16);

		destinationNameField.setEditable(false);
		add(destinationNameField);
		destinationNameField.setBounds(160, 10, 340, 20);

		connectionSettingsPanel.setLayout(null);

		connectionSettingsPanel.setBorder(new TitledBorder(
				"Connection Settings"));
		// The key listener gets the panel, so key handling can reach the URL methods declared
		// further below.
		urlField.addKeyListener(new URLFieldKeyListener(this));

		connectionSettingsPanel.add(urlField);
		urlField.setBounds(120, 30, 260, 20);

		// This lowercase model is replaced in the constructor; the listener logic only matches the
		// capitalized entries set there.
		urlCombo.setMaximumRowCount(3);
		urlCombo.setModel(new DefaultComboBoxModel(new String[] { "default",
				"custom", "SLD" }));
		urlCombo.setToolTipText("combo box for setting url");
		connectionSettingsPanel.add(urlCombo);
		urlCombo.setBounds(40, 30, 71, 25);

		urlLabel.setText("URL");
		urlLabel.setToolTipText("URL");
		connectionSettingsPanel.add(urlLabel);
		urlLabel.setBounds(10, 30, 30, 16);

		clientLabel.setText("Client");
		clientLabel.setToolTipText("Client used when a connecting to an SAP backend");
		connectionSettingsPanel.add(clientLabel);
		clientLabel.setBounds(10, 90, 100, 16);

		sidLabel.setText("System ID");
		sidLabel.setToolTipText("System ID used when a assertion ticket is issued");
		connectionSettingsPanel.add(sidLabel);
		sidLabel.setBounds(10, 60, 110, 16);

		sidField.setToolTipText("System ID used when a assertion ticket is issued");
		connectionSettingsPanel.add(sidField);
		sidField.setBounds(120, 60, 40, 20);

		clientField.setToolTipText("Client used when a connecting to an SAP backend");
		connectionSettingsPanel.add(clientField);
		clientField.setBounds(120, 90, 40, 20);

		// The proxy field starts disabled and is enabled only while the proxy checkbox is ticked.
		// The constructor also hides both controls.
		proxyField.setEditable(false);
		proxyField.setEnabled(false);
		connectionSettingsPanel.add(proxyField);
		proxyField.setBounds(300, 70, 20, 20);

		proxyCheckBox.setText("Use Proxy");
		proxyCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				proxyCheckBoxItemStateChanged(evt);
			}
		});
		connectionSettingsPanel.add(proxyCheckBox);
		proxyCheckBox.setBounds(210, 70, 90, 24);

		languageLabel.setText("Language");
		languageLabel.setToolTipText("Language used when a connecting to an SAP backend");
		connectionSettingsPanel.add(languageLabel);
		languageLabel.setBounds(10, 120, 100, 16);

		languageField.setToolTipText("Language used when a connecting to an SAP backend");
		connectionSettingsPanel.add(languageField);
		languageField.setBounds(120, 120, 40, 20);

		add(connectionSettingsPanel);
		connectionSettingsPanel.setBounds(20, 70, 480, 150);

		logonDataPanel.setLayout(null);

		logonDataPanel.setBorder(new TitledBorder("Logon Data"));
		basicAuthenticationLabel.setText("Basic Authentication:");
		logonDataPanel.add(basicAuthenticationLabel);
		basicAuthenticationLabel.setBounds(10, 50, 210, 16);

		usernameLabel.setText("Username:");
		usernameLabel.setToolTipText("Enter username here");
		logonDataPanel.add(usernameLabel);
		usernameLabel.setBounds(30, 80, 90, 16);

		logonDataPanel.add(usernameField);
		usernameField.setBounds(130, 80, 260, 20);

		logonDataPanel.add(passwordField);
		passwordField.setBounds(130, 110, 260, 20);

		passwordLabel.setText("Password:");
		logonDataPanel.add(passwordLabel);
		passwordLabel.setBounds(30, 110, 90, 16);

		certificateAuthenticationLabel
				.setText("Client Certificate Authentication:");
		logonDataPanel.add(certificateAuthenticationLabel);
		certificateAuthenticationLabel.setBounds(10, 140, 280, 16);

		keystoreViewCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				keystoreViewComboItemStateChanged(evt);
			}
		});
		logonDataPanel.add(keystoreViewCombo);
		keystoreViewCombo.setBounds(140, 170, 250, 20);

		logonDataPanel.add(certCombo);
		certCombo.setBounds(140, 200, 250, 20);

		keystoreViewLabel.setText("Keystore view:");
		logonDataPanel.add(keystoreViewLabel);
		keystoreViewLabel.setBounds(30, 170, 110, 16);

		certificateLabel.setText("Certificate:");
		logonDataPanel.add(certificateLabel);
		certificateLabel.setBounds(30, 200, 110, 16);

		authenticationTypeCombo.setModel(new DefaultComboBoxModel(new String[] {
				"None", "Basic", "X.509 Client Certificate", "Logon Ticket",
				"Assertion Ticket" }));
		// The item listener reacts to selection changes and switches which login controls are
		// enabled. The action listener delegates to a method with no body.
		authenticationTypeCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				authenticationTypeComboItemStateChanged(evt);
			}
		});
		authenticationTypeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				authenticationTypeComboActionPerformed(evt);
			}
		});
		logonDataPanel.add(authenticationTypeCombo);
		authenticationTypeCombo.setBounds(120, 20, 270, 20);

		authenticationLabel.setText("Authentication:");
		authenticationLabel.setToolTipText("Authentication type");
		logonDataPanel.add(authenticationLabel);
		authenticationLabel.setBounds(10, 20, 100, 16);

		add(logonDataPanel);
		logonDataPanel.setBounds(20, 230, 480, 230);

		jPanel1.setLayout(null);

		jPanel1.setBorder(new TitledBorder("SSL Server Certificates"));
		serverCertificateLabel.setText("Server Certificates:");
		jPanel1.add(serverCertificateLabel);
		serverCertificateLabel.setBounds(10, 20, 170, 16);

		// Ignore is preselected, and all server certificate controls start disabled until an https
		// URL is entered or loaded. Both radio buttons share one group, so exactly one of them
		// stays selected.
		ignoreServerCertificateRadioButton.setSelected(true);
		ignoreServerCertificateRadioButton.setText("Ignore server certificates");
		serverCertificateButtonGroup.add(ignoreServerCertificateRadioButton);
		ignoreServerCertificateRadioButton.setEnabled(false);
		jPanel1.add(ignoreServerCertificateRadioButton);
		ignoreServerCertificateRadioButton.setBounds(30, 40, 260, 24);

		acceptServerCertificateRadioButton
				.setText("Accept certificates in keystore view");
		serverCertificateButtonGroup.add(acceptServerCertificateRadioButton);
		acceptServerCertificateRadioButton.setEnabled(false);
		jPanel1.add(acceptServerCertificateRadioButton);
		acceptServerCertificateRadioButton.setBounds(30, 70, 260, 24);

		serverCertificateViewCombo.setEnabled(false);
		jPanel1.add(serverCertificateViewCombo);
		serverCertificateViewCombo.setBounds(290, 70, 160, 20);

		add(jPanel1);
		jPanel1.setBounds(20, 470, 480, 110);

		sldPanel.setLayout(null);

		sldPanel.setBorder(new TitledBorder("System Landscape Synchronization"));
		sldSytsmeNameLabel.setText("System Name:");
		sldPanel.add(sldSytsmeNameLabel);
		sldSytsmeNameLabel.setBounds(10, 20, 110, 16);

		sldPanel.add(sldSystemNameField);
		sldSystemNameField.setBounds(120, 20, 260, 20);

		sldWSNameField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sldWSNameFieldActionPerformed(evt);
			}
		});
		sldPanel.add(sldWSNameField);
		sldWSNameField.setBounds(120, 50, 260, 20);

		sldPanel.add(sldWSPortField);
		sldWSPortField.setBounds(120, 80, 260, 20);

		sldWSPortLabel.setText("WS Port:");
		sldPanel.add(sldWSPortLabel);
		sldWSPortLabel.setBounds(10, 80, 110, 16);

		sldWSNameLabel.setText("WS Name:");
		sldPanel.add(sldWSNameLabel);
		sldWSNameLabel.setBounds(10, 50, 110, 16);

		add(sldPanel);
		sldPanel.setBounds(20, 590, 480, 110);

		typeLabel.setText("Destination Type");
		add(typeLabel);
		typeLabel.setBounds(20, 40, 130, 16);

		typeField.setEditable(false);
		add(typeField);
		typeField.setBounds(160, 40, 340, 20);

	}

	private void authenticationTypeComboActionPerformed(ActionEvent evt) {

	}

	private void sldWSNameFieldActionPerformed(ActionEvent evt) {

	}

	private void proxyCheckBoxItemStateChanged(ItemEvent evt) {
		proxyField.setEnabled(proxyCheckBox.isSelected());
	}

	/**
	 * Clears the alias combo first, so a null view name or a view missing from the table leaves it
	 * empty. Otherwise it is refilled with that view's aliases in list order.
	 */
	private void updateCertificateCombo(String viewName) {
		DefaultComboBoxModel model = (DefaultComboBoxModel) certCombo
				.getModel();
		model.removeAllElements();
		if (viewName == null)
			return;

		List aliasList = (List) keystoreViewHashtable.get(viewName);
		if (aliasList != null) {
			for (Iterator aliasIterator = aliasList.iterator(); aliasIterator
					.hasNext();)
				model.addElement(aliasIterator.next());

		}
	}

	/**
	 * Reacts only to SELECTED events. Each selection change also fires a DESELECTED event for the
	 * old item, which would otherwise refill the alias combo a second time.
	 */
	private void keystoreViewComboItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED)
			updateCertificateCombo((String) keystoreViewCombo.getSelectedItem());
	}

	/**
	 * Copies the URL text into customUrl whatever the field's editability, and refreshes the
	 * tooltip and the server certificate controls.
	 */
	final void urlFieldKeyReleased(KeyEvent evt) {
		updateServerCertificatesJComponents(urlField.getText());
		customUrl = urlField.getText();
		urlField.setToolTipText(customUrl);
	}

	/**
	 * Unlike urlFieldKeyReleased, this does not re-evaluate the server certificate controls.
	 */
	final void urlChangedEvent(KeyEvent evt) {
		customUrl = urlField.getText();
		urlField.setToolTipText(customUrl);
	}

	/**
	 * Enables basic fields for "BASIC", certificate fields for "X.509 Client Certificate", and
	 * disables both groups for "None" and the two ticket types. Any other string, such as "Basic",
	 * matches no branch and leaves the controls as they are.
	 */
	private void setAuthenticationType(String authenticationType) {
		if ("BASIC".equals(authenticationType)) {
			for (Iterator componentIterator = basicLoginComponents.iterator(); componentIterator
					.hasNext();) {
				JComponent component = (JComponent) componentIterator.next();
				component.setEnabled(true);
				component.repaint();
			}

			for (Iterator componentIterator1 = certificateLoginComponents
					.iterator(); componentIterator1.hasNext();) {
				JComponent component = (JComponent) componentIterator1.next();
				component.setEnabled(false);
				component.repaint();
			}

		}
		if ("X.509 Client Certificate".equals(authenticationType)) {
			for (Iterator componentIterator = basicLoginComponents.iterator(); componentIterator
					.hasNext();) {
				JComponent component = (JComponent) componentIterator.next();
				component.setEnabled(false);
				component.repaint();
			}

			for (Iterator componentIterator1 = certificateLoginComponents
					.iterator(); componentIterator1.hasNext();) {
				JComponent component = (JComponent) componentIterator1.next();
				component.setEnabled(true);
				component.repaint();
			}

		}
		if ("None".equals(authenticationType)
				|| "Logon Ticket".equals(authenticationType)
				|| "Assertion Ticket".equals(authenticationType)) {
			for (Iterator componentIterator = basicLoginComponents.iterator(); componentIterator
					.hasNext();) {
				JComponent component = (JComponent) componentIterator.next();
				component.setEnabled(false);
				component.repaint();
			}

			for (Iterator componentIterator1 = certificateLoginComponents
					.iterator(); componentIterator1.hasNext();) {
				JComponent component = (JComponent) componentIterator1.next();
				component.setEnabled(false);
				component.repaint();
			}

		}
	}

	/**
	 * Shows or hides every control in SLDComponents and records the state in SLDEnabled, which
	 * isSLDFieldsVisible returns.
	 */
	private void setSLDFieldsVisible(boolean enabled) {
		for (Iterator componentIterator = SLDComponents.iterator(); componentIterator
				.hasNext();) {
			JComponent component = (JComponent) componentIterator.next();
			component.setVisible(enabled);
			component.repaint();
		}
		SLDEnabled = enabled;
	}

	private boolean isSLDFieldsVisible() {
		return SLDEnabled;
	}

	private void updateServerCertificatesJComponents(String url) {
		boolean enable = false;

		if (url == null)
			return;

		if (url.toLowerCase().startsWith("https"))
			enable = true;

		for (Iterator componentIterator = serverCertificateComponentsList
				.iterator(); componentIterator.hasNext();) {
			JComponent component = (JComponent) componentIterator.next();
			component.setEnabled(enable);
			component.repaint();
		}

	}

	private void authenticationTypeComboItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED)
			setAuthenticationType((String) evt.getItem());
	}

	/**
	 * Builds the message with MessageFormat, so {0}, {1} and {2} in the text are replaced by
	 * data[0], data[1] and data[2]. It then shows a modal warning dialog with no parent window.
	 */
	private void addInfo(String text, Object data[]) {
		String result = MessageFormat.format(text, data);
		JOptionPane.showMessageDialog(null, result, "Warning",
				JOptionPane.WARNING_MESSAGE);
	}

	private JRadioButton acceptServerCertificateRadioButton;

	private JLabel authenticationLabel;

	private JComboBox authenticationTypeCombo;

	private JLabel basicAuthenticationLabel;

	private JComboBox certCombo;

	private JLabel certificateAuthenticationLabel;

	private JLabel certificateLabel;

	private JTextField clientField;

	private JLabel clientLabel;

	private JPanel connectionSettingsPanel;

	private JTextField destinationNameField;

	private JRadioButton ignoreServerCertificateRadioButton;

	private JMenu jMenu1;

	private JMenuBar jMenuBar1;

	private JPanel jPanel1;

	private JComboBox keystoreViewCombo;

	private JLabel keystoreViewLabel;

	private JTextField languageField;

	private JLabel languageLabel;

	private JPanel logonDataPanel;

	private JLabel nameLabel;

	private JPasswordField passwordField;

	private JLabel passwordLabel;

	private JCheckBox proxyCheckBox;

	private JTextField proxyField;

	private ButtonGroup serverCertificateButtonGroup;

	private JLabel serverCertificateLabel;

	private JComboBox serverCertificateViewCombo;

	private JTextField sidField;

	private JLabel sidLabel;

	private JPanel sldPanel;

	private JTextField sldSystemNameField;

	private JLabel sldSytsmeNameLabel;

	private JTextField sldWSNameField;

	private JLabel sldWSNameLabel;

	private JTextField sldWSPortField;

	private JLabel sldWSPortLabel;

	private JTextField typeField;

	private JLabel typeLabel;

	private JComboBox urlCombo;

	private JTextField urlField;

	private JLabel urlLabel;

	private JTextField usernameField;

	private JLabel usernameLabel;

	/**
	 * Controls enabled only for client certificate authentication; filled in init.
	 */
	List certificateLoginComponents;

	/**
	 * Controls enabled only for basic authentication; filled in init.
	 */
	List basicLoginComponents;

	/**
	 * Controls enabled only while the URL field holds an https URL.
	 */
	List serverCertificateComponentsList;

	List SLDComponents;

	/**
	 * Maps a keystore view name to a List of certificate alias strings. It comes from the
	 * destination service or from setKeystoreViews, and init replaces null with an empty table.
	 */
	Hashtable keystoreViewHashtable;
	
	boolean SLDEnabled = false;

	/**
	 * The three URLs are kept separately so that switching the URL combo can show each one in the
	 * single URL field without losing the others.
	 */
	String customUrl;

	String defaultUrl;

	String sldUrl;

	/**
	 * The SLD values are saved from their fields when SLD is deselected and written back into the
	 * fields when SLD is selected again.
	 */
	String sldSystemName;

	String sldWSName;

	String sldWSPort;


	/**
	 * One shared instance so setDestination can remove exactly this listener and add it back; a
	 * new instance would not be found by removeItemListener.
	 */
	ItemListenerClass listener = new ItemListenerClass();

	/**
	 * Swing fires DESELECTED for the old item before SELECTED for the new one. The first call
	 * saves the values of the choice being left and the second restores those of the new choice.
	 * With this order, switching from Custom to SLD keeps the typed custom URL.
	 */
	class ItemListenerClass implements ItemListener {

		public void itemStateChanged(ItemEvent evt) {
			if (evt.getStateChange() == ItemEvent.DESELECTED) {
				
				//When list item is deselected, data should be saved
				if (((String) evt.getItem()).equals("Custom")) {
					customUrl = urlField.getText();
					
				} else if (((String) evt.getItem()).equals("SLD")) {
					sldUrl = urlField.getText();
					sldSystemName = sldSystemNameField.getText().trim();
					sldWSName = sldWSNameField.getText().trim();
					sldWSPort = sldWSPortField.getText().trim();
				}
			} else if (ItemEvent.SELECTED == evt.getStateChange()) {
				
				//When list item is selected, correct data must be set.
				if (((String) evt.getItem()).equals("Default")) {
					setSLDFieldsVisible(false);
					urlField.setEnabled(true);
					// Editability is set before setText. The document listener then sees a
					// read-only field and does not copy the default URL into customUrl.
					urlField.setEditable(false);
					urlField.setText(defaultUrl);
					urlField.setToolTipText(defaultUrl);
					
				} else if (((String) evt.getItem()).equals("Custom")) {
					setSLDFieldsVisible(false);
					urlField.setEnabled(true);
					urlField.setEditable(true);
					urlField.setText(customUrl);
					urlField.setToolTipText(customUrl);
					
				} else if (((String) evt.getItem()).equals("SLD")) {
					setSLDFieldsVisible(true);
					urlField.setEnabled(true);
					urlField.setEditable(false);
					urlField.setText(sldUrl);
					urlField.setToolTipText(sldUrl);
					sldSystemNameField.setText(sldSystemName);
					sldSystemNameField.setToolTipText(sldSystemName);
					sldWSNameField.setText(sldWSName);
					sldWSNameField.setToolTipText(sldWSName);
					sldWSPortField.setText(sldWSPort);
					sldWSPortField.setToolTipText(sldWSPort);
				}
				
				//Show application restart message
				if (!((String) evt.getItem()).equals("Default")){
					String appName = destinationNameField.getText();
					int index2 = appName.indexOf("/") + 1;
					int index = appName.indexOf("/", index2);
					if (index > 0)
						appName = appName.substring(0, index);
					String msg = new StringBuffer().append("Restart of application ").append(appName).append(" necessary for changes to take effect!").toString();
					JOptionPane.showMessageDialog(null, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Accepts digits only, as many as fit under maxLength. For example, with maxLength 3 and one
	 * digit present, inserting "4x56" filters to "456", which is too long, so only "45" is
	 * inserted. Once the field is full, further input is dropped.
	 */
	protected static class WholeNumberDocument extends PlainDocument {

		int maxLength;

		private final HTTPDestinationPanel panel;

		WholeNumberDocument(HTTPDestinationPanel panel, int maxLength) {
			// The constructor argument overwrites this initial value, so maxLength always ends up
			// as the passed limit.
			this.maxLength = 5;
			this.panel = panel;
			this.maxLength = maxLength;
		}

		public void insertString(int offset, String text,
				AttributeSet attributes) throws BadLocationException {
			char source[] = text.toCharArray();
			char result[] = new char[source.length];
			int j = 0;
			for (int i = 0; i < result.length; i++)
				if (Character.isDigit(source[i]))
					result[j++] = source[i];

			// The second branch trims the filtered text to the remaining room. When the document
			// is already full, nothing is inserted and no error is raised.
			if (getLength() + j <= maxLength)
				super.insertString(offset, new String(result, 0, j), attributes);
			else if (getLength() != maxLength)
				super.insertString(offset, new String(result, 0, maxLength
						- getLength()), attributes);
		}
	}


	/**
     * This class makes a text field a "letters only" field.
     * <P>
     * Initialize this class with the maximum number of characters to allow.
     *      <CODE>
     *      JTextField field;
     *      field.setDocument(new CharacterDocument(panel, 5, true));
     *      </CODE>
     * <P>
     * Only valid characters are allowed into the document.
     * If a text string is passed that has more characters than allowed by the
     * <CODE>maxLength</CODE> variable of this class, than only the permitted
     * number of characters are allowed, beginning with the leftmost character.
     */
	protected static class CharacterDocument extends PlainDocument {

		int maxLength;

		boolean upperCase;

		private final HTTPDestinationPanel panel;

		CharacterDocument(HTTPDestinationPanel panel, int maxLength,
				boolean upperCase) {
			// The initial values are overwritten by the arguments on the next lines.
			this.maxLength = 2;
			this.panel = panel;
			this.upperCase = false;
			this.maxLength = maxLength;
			this.upperCase = upperCase;
		}

		public void insertString(int offset, String text,
				AttributeSet attributes) throws BadLocationException {
			// Only the letters A to Z pass the filter below, so with upperCase false any lowercase
			// letters are dropped, as are digits and accented letters. With upperCase true, "de"
			// becomes "DE" before filtering.
			char source[] = null;
			if (upperCase)
				source = text.toUpperCase().toCharArray();
			else
				source = text.toCharArray();
			char result[] = new char[source.length];
			int j = 0;
			for (int i = 0; i < result.length; i++)
				if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(source[i]) != -1)
					result[j++] = source[i];

			// The same room check as WholeNumberDocument. For example, with maxLength 2 and "D"
			// present, inserting "EN" keeps only "E".
			if (getLength() + j <= maxLength)
				super.insertString(offset, new String(result, 0, j), attributes);
			else if (getLength() != maxLength)
				super.insertString(offset, new String(result, 0, maxLength
						- getLength()), attributes);
		}
	}

	/**
     * This class makes a text field a "letters and digits only" field.
     * <P>
     * Initialize this class with the maximum number of characters to allow.
     *      <CODE>
     *      JTextField field;
     *      field.setDocument(new CharacterNumberDocument(panel, 5, true));
     *      </CODE>
     * <P>
     * Only valid characters are allowed into the document.
     * If a text string is passed that has more characters than allowed by the
     * <CODE>maxLength</CODE> variable of this class, than only the permitted
     * number of characters are allowed, beginning with the leftmost character.
     */
	protected static class CharacterNumberDocument extends PlainDocument {

		int maxLength;

		boolean upperCase;

		private final HTTPDestinationPanel panel;

		CharacterNumberDocument(HTTPDestinationPanel panel, int maxLength,
				boolean upperCase) {
			// The initial values are overwritten by the arguments on the next lines.
			this.maxLength = 2;
			this.panel = panel;
			this.upperCase = false;
			this.maxLength = maxLength;
			this.upperCase = upperCase;
		}

		public void insertString(int offset, String text,
				AttributeSet attributes) throws BadLocationException {
			char source[] = null;
			if (upperCase)
				source = text.toUpperCase().toCharArray();
			else
				source = text.toCharArray();
			char result[] = new char[source.length];
			int j = 0;
			// Letters A to Z and digits pass; with upperCase true, "q1" is stored as "Q1". With
			// maxLength 3 and "Q1" present, inserting "7ab" after uppercasing keeps only "7".
			for (int i = 0; i < result.length; i++)
				if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
						.indexOf(source[i]) != -1)
					result[j++] = source[i];

			if (getLength() + j <= maxLength)
				super.insertString(offset, new String(result, 0, j), attributes);
			else if (getLength() != maxLength)
				super.insertString(offset, new String(result, 0, maxLength
						- getLength()), attributes);
		}
	}

}
