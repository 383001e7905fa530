package com.sap.security.core.server.saml.service.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.security.api.saml.service.LoggingCategories;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.service.exception.SAMLServiceMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitException;
import com.sap.security.api.saml.toolkit.type.AssertionArtifactType1;
import com.sap.security.core.server.util0.Base64;
import com.sap.security.core.server.util0.HexConvert;
import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.server.util0.LRUHashMap;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// class that encapsulates the configuration
public class SAMLConfiguration  extends ConfigurationProxy {

	private static final String SETTINGS = "Settings";
	private static final String PARTNERS_INBOUND = "PartnersInbound";
	private static final String PARNTERS_OUTBOUND = "PartnersOutbound";
	private static final Location LOCATION = Location.getLocation(SAMLConfiguration.class);

	private SAMLSettings _settings;
	private SAMLPartnerOutbound[] _partnersOutbound;
	private SAMLPartnerInbound[] _partnersInbound;

	// lookup of outgoing URLs
	private static final int URL_TO_PARTNER_LOOKUP_MAXSIZE = 200;
	/**
	 * Bounded to 200 entries because the keys come from incoming URLs and could grow without
	 * limit.
	 */
	private LRUHashMap _URLToPartnerLoopup = new LRUHashMap(URL_TO_PARTNER_LOOKUP_MAXSIZE);

	// lookup of incoming SourceIDs
	private HashMap _sourceIDToPartnerLookup = new HashMap();

	// lookup of partner key
	private HashMap _keyToOutboudPartner = new HashMap();

	/**
	 * @see ConfigurationProxy#getFieldDescriptors()
	 */
	public FieldDescriptor[] getFieldDescriptors() {
		FieldDescriptor[] _fieldDescriptors = {
			new FieldDescriptor(SETTINGS, SAMLSettings.class),
			new FieldDescriptor(PARTNERS_INBOUND, SAMLPartnerInbound[].class),
			new FieldDescriptor(PARNTERS_OUTBOUND, SAMLPartnerOutbound[].class)};

		return _fieldDescriptors;
	}

	/**
	 * @see ConfigurationProxy#reset()
	 */
	public void reset() {
		// reset and the partner setters replace the partner arrays and clear the lookup
		// buffers, so results cached before such a call are not used afterwards.
		synchronized (_lock) {
			// create empty configuration
			_settings = new SAMLSettings();
			_partnersOutbound = new SAMLPartnerOutbound[0];
			_partnersInbound = new SAMLPartnerInbound[0];

			// clear all buffers
			_URLToPartnerLoopup.clear();
			_sourceIDToPartnerLookup.clear();
			_keyToOutboudPartner.clear();
		}
	}

	/**
	 * Starts with an empty configuration so lookups work and find nothing before bind is called.
	 */
	public SAMLConfiguration() {
		// initialize empty configuration
		reset();
	}

	/**
	 * @param testURLString URL to check for partner
	 * @return Partner for URL or null
	 * @throws Exception
	 */
	public SAMLPartnerOutbound findPartnerForURL(String testURLString) throws Exception {
		final String METHOD = "findPartnerForURL()";
		SAMLPartnerOutbound result = null;
		try {
			LOCATION.entering(METHOD, new Object[]{testURLString});
			synchronized (_lock) {
				// containsKey is used instead of a null check on get because null is a valid
				// cached result meaning no partner.
				if (_URLToPartnerLoopup.containsKey(testURLString)) {
					LOCATION.debugT(METHOD, "URL {0} found in buffer");
					result = (SAMLPartnerOutbound) _URLToPartnerLoopup.get(testURLString);
				} else {

					// parse incoming URL
					URL testURL = null;
					try {
						testURL = new URL(testURLString);
					} catch (MalformedURLException caughtException) {
						throw new SAMLServiceException(SAMLServiceMessage.ID0004_MALFORMED_REQUEST_URL.create(testURLString), caughtException);
					}

					String testPath = testURL.getPath();
					String testServer = testURLString.substring(0, testURLString.lastIndexOf(testPath));

					SAMLPartnerOutbound exactMatchingPartner = null;
					int maximumScore = -1;
					ArrayList maximumScoreEntries = new ArrayList(2);

					// search for a matching partner
					// iterate over all partners
					for (int i = 0; i < _partnersOutbound.length; i++) {
						SAMLPartnerOutbound currentPartner = _partnersOutbound[i];

						// iterate over all URLs of this partner
						for (int j = 0; j < currentPartner.getURLs().length; j++) {
							String compareURLString = currentPartner.getURLs()[j].getURL();

							// parse partner URL
							URL compareURL = null;
							try {
								compareURL = new URL(compareURLString);
							} catch (MalformedURLException caughtException) {
								throw new SAMLServiceException(SAMLServiceMessage.ID0005_MALFORMED_PARTNER_URL.create(compareURLString, currentPartner.getKey()),
										caughtException);
							}
							String comparePath = compareURL.getPath();
							String compareServer = compareURLString.substring(0, compareURLString.lastIndexOf(comparePath));

							if (compareServer.equals(testServer)) {
								// see what it matches, or if it is a better match than the previous best
								if (testPath.equals(comparePath)) {
									// obviously, we have an exact match

									// we cannot have two exact matches
									if (exactMatchingPartner != null) {
										throw new SAMLServiceException(SAMLServiceMessage.ID0006_MULTIPLE_MATCHING_URL.create(testURLString, exactMatchingPartner.getKey(),
												currentPartner.getKey()), null);
									}

									exactMatchingPartner = currentPartner;
								} else {
									int score = -1;
									if (comparePath.length() == 0) {
										score = 0;
									} else if (comparePath.endsWith("*")) {
										String matchPath = comparePath.substring(0, comparePath.length() - 1);
										if (testPath.startsWith(matchPath)) {
											score = matchPath.length();
										}
									}
									if (score != -1) {
										if (score == maximumScore) {
											maximumScoreEntries.add(currentPartner);
										} else if (score > maximumScore) {
											maximumScore = score;
											maximumScoreEntries.clear();
											maximumScoreEntries.add(currentPartner);
										}
									}
								}
							}
						}
					}

					// An exact path match always wins over any wildcard match, however long the
					// prefix.
					if (exactMatchingPartner != null) {
						result = exactMatchingPartner;
					} else if (maximumScore == -1) {
						result = null;
					} else {
						// Two wildcard entries with the same best score are ambiguous and raise an
						// error rather than picking one; this also holds when both come from the
						// same partner.
						if (maximumScoreEntries.size() > 1) {
							throw new SAMLServiceException(SAMLServiceMessage.ID0006_MULTIPLE_MATCHING_URL.create(testURLString,
									((SAMLPartnerOutbound) maximumScoreEntries.get(0)).getKey(), ((SAMLPartnerOutbound) maximumScoreEntries.get(1)).getKey()), null);
						}
						result = (SAMLPartnerOutbound) maximumScoreEntries.get(0);
					}

					// A null result is cached too, so a URL with no partner is not searched again
					// until reset or setPartnersOutbound clears the buffer. Errors are not cached
					// and are raised again on every call.
					_URLToPartnerLoopup.put(testURLString, result);
				}
			}
		} catch (Exception caughtException) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, caughtException);
			throw caughtException;
		} finally {
			LOCATION.exiting(result);
		}

		return result;
	}

	/**
	 * @param sourceIDHex source ID to look for
	 * @return partner for source ID
	 * @throws SAMLServiceException
	 */
	public SAMLPartnerInbound findPartnerForSourceID(String sourceIDHex) throws SAMLServiceException {
		final String METHOD = "findPartnerForSourceIDHex()";
		SAMLPartnerInbound result = null;

		try {
			LOCATION.entering(METHOD, new Object[]{sourceIDHex});
			synchronized (_lock) {
				// The key is compared as given, so callers must pass the hex form produced by
				// HexConvert.encode; configured IDs are re-encoded through the same function so
				// both sides use one spelling.
				if (_sourceIDToPartnerLookup.containsKey(sourceIDHex)) {
					result = (SAMLPartnerInbound) _sourceIDToPartnerLookup.get(sourceIDHex);
				} else {
					SAMLPartnerInbound foundPartner = null;
					for (int i = 0; i < _partnersInbound.length; i++) {
						SAMLPartnerInbound current = _partnersInbound[i];
						String currentIDConfig = current.getSourceID();
						String currentIDHex;
						try {
							// Any badly formed source ID on any partner fails the whole lookup,
							// even when another partner would have matched.
							if (currentIDConfig == null || currentIDConfig.length() == 0) {
								throw new Exception("SourceID empty");
							} else if (currentIDConfig.startsWith("Hex:")) {
								currentIDHex = HexConvert.encode(HexConvert.decode(currentIDConfig.substring(4)));
							} else if (currentIDConfig.startsWith("B64:")) {
								currentIDHex = HexConvert.encode(Base64.decode(currentIDConfig.substring(4)));
							} else {
								throw new Exception("SourceID does not start with \"B64:\" or \"Hex:\"");
							}
						} catch (Exception caughtException) {
							throw new SAMLServiceException(SAMLServiceMessage.ID0016_SOURCEID_FORMAT.create(current.getKey(), currentIDConfig), null);
						}
						if (currentIDHex.equals(sourceIDHex)) {
							// Duplicate source IDs are rejected at lookup time, not only reported
							// by checkInternal.
							if (foundPartner != null) {
								throw new SAMLServiceException(SAMLServiceMessage.ID0018_SOURCEID_DUPLICATE.create(sourceIDHex, foundPartner.getKey(), current.getKey()), null);
							}
							foundPartner = current;
						}
					}
					result = foundPartner;
					// Like the URL lookup, a miss is stored as null until reset or setPartnersInbound.
					_sourceIDToPartnerLookup.put(sourceIDHex, result);
				}
			}
		} catch (SAMLServiceException caughtException) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, caughtException);
			throw caughtException;
		} catch (Exception caughtException) {
			SAMLServiceException theException = new SAMLServiceException(caughtException);
			LogUtil.exitMethodWithException(LOCATION, METHOD, theException);
			throw theException;
		} finally {
			LOCATION.exiting(result);
		}

		return result;
	}

	/**
	 * @param partnerKey Partner Name/Key
	 * @return Partner that matches the given Key/Name
	 */
	public SAMLPartnerOutbound findPartnerForKey(String partnerKey) {
		synchronized (_lock) {
			if (_keyToOutboudPartner.containsKey(partnerKey)) {
				return (SAMLPartnerOutbound) _keyToOutboudPartner.get(partnerKey);
			} else {
				SAMLPartnerOutbound result = null;
				for (int i = 0; i < _partnersOutbound.length; i++) {
					if (_partnersOutbound[i].getKey().equals(partnerKey)) {
						result = _partnersOutbound[i];
						break;
					}
				}
				// The key lookup keeps the first partner with the key and caches misses as null,
				// unlike the other lookups it does not detect duplicates.
				_keyToOutboudPartner.put(partnerKey, result);
				return result;
			}
		}
	}

	/**
	 * @return List of Messages about problems in configuration
	 */
	protected List checkInternal() {
		List messages = new LinkedList();

		messages.addAll(_settings.checkInternal());

		// check inbound partners
		for (int i = 0; i < _partnersInbound.length; i++) {
			messages.addAll(_partnersInbound[i].checkInternal());
		}

		// check outbound partners
		for (int i = 0; i < _partnersOutbound.length; i++) {
			messages.addAll(_partnersOutbound[i].checkInternal());
		}

		// cross-check source IDs
		{
			HashMap sourceIDIncoming = new HashMap();
			for (int i = 0; i < _partnersInbound.length; i++) {
				String partnerKey = _partnersInbound[i].getKey();
				String sourceIDRaw = _partnersInbound[i].getSourceID();
				// A missing source ID, one with neither prefix or a parse error leaves this null; such partners
				// are all grouped under the null key, so two of them are also reported as
				// duplicates here besides their own format messages.
				String sourceIDHex = null;
				try {
					if (sourceIDRaw != null && sourceIDRaw.startsWith("Hex:")) {
						sourceIDHex = HexConvert.encode(HexConvert.decode(sourceIDRaw.substring(4)));
					} else if (sourceIDRaw != null && sourceIDRaw.startsWith("B64:")) {
						sourceIDHex = HexConvert.encode(Base64.decode(sourceIDRaw.substring(4)));
					}
				} catch (ParseException pe) {
					// do not have to be handled here
				}
				if (sourceIDIncoming.containsKey(sourceIDHex)) {
					String otherPartner = (String) sourceIDIncoming.get(sourceIDHex);
					messages.add(SAMLServiceMessage.ID0207_DUPLICATE_SOURCEID.create(otherPartner, partnerKey, sourceIDHex));
				} else {
					sourceIDIncoming.put(sourceIDHex, partnerKey);
				}
			}
		}

		// cross-check destination URLs
		{
			HashMap outgoingURL = new HashMap();
			for (int i = 0; i < _partnersOutbound.length; i++) {
				SAMLPartnerOutbound partner = _partnersOutbound[i];
				SAMLPartnerURL[] listOfURL = partner.getURLs();
				for (int j = 0; j < listOfURL.length; j++) {
					String URL = listOfURL[j].getURL();
					// URLs are compared as raw strings, so the same target spelled differently is
					// not reported here, while findPartnerForURL may still find it ambiguous.
					if (outgoingURL.containsKey(URL)) {
						String otherPartnerKey = (String) outgoingURL.get(URL);
						messages.add(SAMLServiceMessage.ID0208_DUPLICATE_OUTBOUND_URL.create(otherPartnerKey, partner.getKey(), URL));
					} else {
						outgoingURL.put(URL, partner.getKey());
					}
				}
			}
		}

		return messages;
	}

	/**
	 * Checks the configuration and logs every problem found as an error.
	 * 
	 * @return list of messages about problems in the configuration
	 */
	public SAMLMessageList check() {
		final String METHOD = "check()";
		List messages = checkInternal();
		SAMLMessageList result = new SAMLMessageList(this);
		if (!messages.isEmpty()) {
			Iterator messageIterator = messages.iterator();
			while (messageIterator.hasNext()) {
				IDMessage message = (IDMessage) messageIterator.next();
				result.add(message);
				// 500: error severity
				message.log(Severity.ERROR, LoggingCategories.SAML_CONFIGURATION, LOCATION, METHOD);
			}
		}

		return result;
	}

	/**
	 * Overwrites super-class to check validity of the configuration after reading
	 * it.
	 * 
	 * @see ConfigurationProxy#bind(ConfigurationHandler, String, boolean)
	 */
	public void bind(ConfigurationHandler configurationHandler, String path, boolean registerChangeListener) throws ConfigurationException {
		// read entries from persistence first
		super.bind(configurationHandler, path, registerChangeListener);

		// check entries
		check();
	}

	/**
	 * Reads the configuration without checking it afterwards.
	 * 
	 * @see ConfigurationProxy#bind(ConfigurationHandler, String, boolean)
	 */
	public void bindNoCheck(ConfigurationHandler configurationHandler, String path, boolean registerChangeListener) throws ConfigurationException {
		// Same as bind but skips check(), so no problems are logged.
		super.bind(configurationHandler, path, registerChangeListener);
	}

	/**
	 * Check if string value is filled
	 * 
	 * @param value
	 * @param name description of property value
	 * @param path path in configuration
	 * @return List of IDMessages, either empty or with message complaining about an empty value
	 */
	public static List checkStringFilled(String value, String name, String path) {
		List message = new LinkedList();

		if (value == null || value.length() == 0) {
			message.add(SAMLServiceMessage.ID0100_CONFIG_PARAM_EMPTY.create(name, path));
		}

		return message;
	}

	/**
	 * Check if int value is non-negative
	 * 
	 * @param value
	 * @param name description of property value
	 * @param path path in configuration
	 * @return List of IDMessages, either empty or with message complaining about a negative value
	 */
	public static List checkNonNegative(int value, String name, String path) {
		List message = new LinkedList();

		if (value < 0) {
			message.add(SAMLServiceMessage.ID0101_CONFIG_PARAM_NEGATIVE.create(name, new Integer(value), path));
		}

		return message;
	}

	/**
	 * Check if source ID is valid
	 * 
	 * @param sourceID
	 * @param name description of property value
	 * @param path path in configuration
	 * @param issuerName name of issuer, if present, proposals based on this name are made
	 * @return List of IDMessages, either empty or with messages complaining about an invalid source ID
	 */
	public static List checkSourceID(String sourceID, String name, String path, String issuerName) {
		List messages = new LinkedList();

		messages.addAll(checkStringFilled(sourceID, name, path));
		if (messages.isEmpty()) {
			// check decoding of source ID
			byte[] bytes = new byte[0];
			try {
				if (sourceID.startsWith("Hex:")) {
					bytes = HexConvert.decode(sourceID.substring(4));
				} else if (sourceID.startsWith("B64:")) {
					bytes = Base64.decode(sourceID.substring(4));
				} else {
					messages.add(SAMLServiceMessage.ID0103_SOURCEID_PREFIX.create(name, sourceID, path));
				}
			} catch (ParseException parseexception) {
				messages.add(SAMLServiceMessage.ID0104_SOURCEID_PARSING.create(name, sourceID, parseexception.getMessage(), path));
			}

			// check length
			if (messages.isEmpty()) {
				// A source ID must decode to exactly 20 bytes.
				if (bytes.length != 20) {
					messages.add(SAMLServiceMessage.ID0105_SOURCEID_LENGTH.create(name, sourceID, new Integer(bytes.length), path));
				}
			}
		}

		// add issuer specific messages if required and possible
		if (messages.isEmpty() == false && issuerName != null) {
			if ("".equals(issuerName.trim())) {
				messages.add(SAMLServiceMessage.ID0106_SOURCEID_EMPTY_NO_PROPOSAL.create(path));
			} else {
				try {
					String proposal = new StringBuffer().append("Hex: ").append(AssertionArtifactType1.proposeSourceIDHex(issuerName)).toString();
					messages.add(SAMLServiceMessage.ID0107_SOURCEID_EMPTY_WITH_PROPOSAL.create(issuerName, proposal, path));
				} catch (SAMLToolkitException toolkite) {
					messages.add(((IDException) toolkite).getIDMessage());
				}
			}
		}

		return messages;
	}

	/**
	 * Check if URL is correct
	 * 
	 * @param urlString
	 * @param name description of property value
	 * @param path path in configuration
	 * @return List of IDMessages, either empty or with messages complaining about an invalid URL
	 */
	public static List checkURL(String urlString, String name, String path) {
		List messages = new LinkedList();

		messages.addAll(checkStringFilled(urlString, name, path));
		//try to parse url
		if (urlString != null) {
			try {
				String httpURL = null;
				if (urlString.toLowerCase().startsWith("https")) {
					// not a legal URL, but the one we need to check
					httpURL = new StringBuffer().append("http").append(urlString.substring(4)).toString();
				} else {
					httpURL = urlString;
				}
				new URL(httpURL);
			} catch (MalformedURLException malformedURLException) {
				messages.add(SAMLServiceMessage.ID0102_MALFORMED_URL.create(name, urlString, malformedURLException.getMessage(), path));
			}
		}

		return messages;
	}

	/**
	 * @return the _partnersInbound
	 */
	public SAMLPartnerInbound[] getPartnersInbound() {
		// The arrays are handed out as they are, not copied, so changes by the caller affect this
		// configuration.
		synchronized (_lock) {
			return _partnersInbound;
		}
	}

	/**
	 * @return the _partnersOutbound
	 */
	public SAMLPartnerOutbound[] getPartnersOutbound() {
		synchronized (_lock) {
			return _partnersOutbound;
		}
	}

	/**
	 * @return the _settings
	 */
	public SAMLSettings getSettings() {
		synchronized (_lock) {
			return _settings;
		}
	}

	/**
	 * @param partnersInbound the _partnersInbound to set
	 */
	public void setPartnersInbound(SAMLPartnerInbound[] partnersInbound) {
		synchronized (_lock) {
			_partnersInbound = partnersInbound;
			_sourceIDToPartnerLookup.clear();
		}
	}

	/**
	 * @param partnersOutbound the _partnersOutbound to set
	 */
	public void setPartnersOutbound(SAMLPartnerOutbound[] partnersOutbound) {
		synchronized (_lock) {
			_partnersOutbound = partnersOutbound;
			_URLToPartnerLoopup.clear();
			_keyToOutboudPartner.clear();
		}
	}

	/**
	 * @param settings the _settings to set
	 */
	public void setSettings(SAMLSettings settings) {
		synchronized (_lock) {
			_settings = settings;
		}
	}

	/**
	 * List of SAML Messages that returns if it contains an error for easy
	 * parsing (error independent from ID).
	 */
	public static class SAMLMessageList extends LinkedList {

		private final SAMLConfiguration owner;

		public SAMLMessageList(SAMLConfiguration owner) {
			this.owner = owner;
		}

		/**
		 * @return true if the list contains any message, and false otherwise
		 */
		public boolean hasError() {
			return !isEmpty();
		}

		public Object clone() {
			return super.clone();
		}
	}

}
