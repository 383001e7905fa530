package com.sap.security.core.role.imp.xml;

import java.io.IOException;
import java.util.StringTokenizer;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DTDEntityResolver implements EntityResolver {
	private String dtd_path;

	public DTDEntityResolver(String _dtd_path) {
		//add a / to the end of the directory if there isn't one
		dtd_path = _dtd_path;
		// Either separator counts as a trailing one, so "dtd\" and "dtd/" are kept as they are and
		// only a bare name like "dtd" becomes "dtd/".
		if ((dtd_path.lastIndexOf("\\") != (dtd_path.length() - 1))
			&& (dtd_path.lastIndexOf("/") != (dtd_path.length() - 1))) {
			dtd_path = dtd_path + '/';
		}
	}

	public InputSource resolveEntity(String publicId, String systemId)
		throws SAXException, IOException {
		// without a public id the DTD is taken from the local dtd path,
		// which allows to parse xml without internet connection

		if (publicId == null) {
			StringTokenizer t = new StringTokenizer(systemId, "\\/", false);
			String dtdname = null;
			while (t.hasMoreElements()) {
				dtdname = (String) t.nextElement();
			}
			return new InputSource("file:" + dtd_path + dtdname);
		}
		return new InputSource(systemId);
	}
}
