package com.sap.security.core.util.taglib;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.server.csi.util.StringUtils;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * EncodeHtmlTag.java, $Revision: #3 $ $Date: 2011/04/27 $
 */
public class EncodeHtmlTag extends BodyTagSupport {

  /**
   * Revision Constant.
   */
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/taglib/EncodeHtmlTag.java#3 $ from $DateTime: 2011/04/27 13:29:19 $ ($Change: 25943 $)";

  /** Does the logging for this class. */
  private final static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

  static final long serialVersionUID = -8508846038257958184L;

  /**
   * @see javax.servlet.jsp.tagext.BodyTagSupport#doAfterBody()
   */
  public int doAfterBody() throws JspException {
    final String methodName = "doAfterBody";
    if (trace.bePath()) {
      trace.entering(methodName);
    }
    BodyContent body = getBodyContent();
    final String orig = body.getString();
    // Clearing the buffer before printing keeps the raw, unescaped body from also being written
    // out.
    body.clearBody();
    // use the escaping implementation of SAP NW JEE
    final String translated = encode(orig);
    try {
      if (trace.beDebug()) {
        trace.debugT(methodName, "Outputting: " + translated);
      }
      // Writes to the enclosing writer rather than this tag's body buffer, so the escaped text
      // reaches the page exactly once.
      getPreviousOut().print(translated);
      // SKIP_BODY stops further evaluation, so the body is escaped and written a single time.
      return SKIP_BODY;
    }
    catch (IOException e) {
      trace.warningT(methodName, "unexpected IO Error", e);
      throw new JspException("unexpected IO Error");
    }
  }

  /**
   * Escapes the given text for output in HTML.
   *
   * @param orig the text to escape, may be null
   * @return the escaped text, or null if orig is null
   */
  public static String encode(String orig) {
    // Null passes through unchanged so callers can still tell absent input apart from an empty
    // string.
    if (null == orig) {
      return null;
    }
    // use the escaping implementation of SAP NW JEE
    return StringUtils.escapeToHTML(orig);
  }

}
