package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.ixnolor.tpd.util.TpdException;

/**
 * Issues a partner search through a backend function whose name comes from getFunctionName(); the
 * three path arrays must be set through the setters before execute runs.
 */
class JCOGetPartners extends JCOFunctionAdapter {
	// Parameter that encapsulates a <PartnerID> to search for
	private	String	partnerID;

	// Parameter that encapsulates a <NameSearchString> to search for
	private	String	nameSearchString;

	// Maximum number of partners that should be returned by the call
	private int				max;

	// Paths to the import parameters; the last element names the field to set
	private String[]	idParamStruct;
	private String[]	nameParamStruct;
	private String[]	maxParamStruct;

	// Constructors --------------------------------------------------------------------------------
	/**
	 * Creates a <tt>JCOGetPartners</tt> from the given search parameters.
	 *
	 * @param partnerID the partnerID to find information about.
	 * @param nameSearchString the name of the partner to find.
	 * @param max the maximum number of partners to return.
	 */
	JCOGetPartners(String partnerID, String nameSearchString, int max) {
		this.partnerID = partnerID;
		this.nameSearchString = nameSearchString;
		this.max = max;
	}

	String getNameSearchString() {
		return nameSearchString;
	}

	protected String[] getIDParamStruct() {
		return idParamStruct;
	}


	protected void setIDParamStruct(String[] idParamStruct) {
		this.idParamStruct = idParamStruct;
	}


	protected String[] getNameParamStruct() {
		return nameParamStruct;
	}


	protected void setNameParamStruct(String[] nameParamStruct) {
		this.nameParamStruct = nameParamStruct;
	}


	protected String[] getMaxParamStruct() {
		return maxParamStruct;
	}


	protected void setMaxParamStruct(String[] maxParamStruct) {
		this.maxParamStruct = maxParamStruct;
	}


	/**
	 * Gets the import structure and descends along the given path to the inner most structure
	 * that holds the field named by the last path element.
	 */
	private JCO.Structure getImportStruct(JCO.ParameterList parameters, String[] paramStruct) {
		// The first path element names a top-level import structure, so a path needs at least two
		// elements: one structure and one field.
		JCO.Structure importStruct = parameters.getStructure(paramStruct[0]);

		// Now descend into the structure to acquire the inner most one
		for (int i = 1; i < (paramStruct.length - 1); i++) {
			importStruct = importStruct.getStructure(paramStruct[i]);
		}

		return importStruct;
	}

	/**
	 * Executes the call.
	 */
	public void execute(IRepository repository, JCO.Client client) throws TpdException {
		final IFunctionTemplate ftemplate = repository.getFunctionTemplate(getFunctionName());
		final JCO.Function function = ftemplate.getFunction();

		// Each criterion is sent only when given, so a null id, a null name or a max of zero or
		// less leaves that import field at the backend default.
		if (partnerID != null) {
			final String[]	idParamStruct = getIDParamStruct();
			final JCO.Structure importStruct =
																 getImportStruct(function.getImportParameterList(), idParamStruct);

			// Now set the partner's id
			importStruct.setValue(partnerID, (idParamStruct[idParamStruct.length - 1]));
		}

		if (nameSearchString != null) {
			final String[]	nameParamStruct = getNameParamStruct();
			final JCO.Structure importStruct =
																 getImportStruct(function.getImportParameterList(), nameParamStruct);

			// Now set the name search string
			importStruct.setValue(nameSearchString, (nameParamStruct[nameParamStruct.length - 1]));
		}

		// A max of zero or below means no limit is sent, rather than asking for zero rows.
		if (max > 0) {
			// Set the maximum records that will be returned
			final String[]	maxParamStruct = getMaxParamStruct();
			final JCO.Structure importStruct =
																 getImportStruct(function.getImportParameterList(), maxParamStruct);

			// Now set the maximum
			importStruct.setValue(max, (maxParamStruct[maxParamStruct.length - 1]));
		}

		// Do the backend call
		client.execute(function);

		// Let all handlers handle this
		notifyHandlers(function);
	}
}
