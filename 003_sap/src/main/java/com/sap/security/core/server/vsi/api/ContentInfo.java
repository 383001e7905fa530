package com.sap.security.core.server.vsi.api;

import java.util.Locale;

/**
 * Describes one content kind by extension and content type, with an optional object name and size.
 * A null extension or type is replaced by a default in init(), so the getters never return null
 * for those two.
 */
public class ContentInfo
{
  private static final String EXTENSION_UNKNOWN    = ""; 
  private static final String CONTENTTYPE_UNKNOWN = "unkown/unknown";
  private static final long   OBJECTSIZE_UNDEFINED = -1;
  
  private String m_id; 
  
  private String m_extension; 
  private String m_contentType;
  private String m_objectName;
  private long   m_objectSize;
  
  /**
   * Constructor with arguments extension, content type, object name and object size
   */
  public ContentInfo( String extension, String contentType, String objName, long objSize )
  {
    m_extension   = extension; 
    m_contentType = contentType; 
    m_objectName  = objName;
    // Any negative size collapses to the single value -1, meaning "undefined". For example, -5 is
    // stored as -1, so equals() and hashCode() see one undefined state.
    m_objectSize  = (objSize<0)?OBJECTSIZE_UNDEFINED:objSize;
    init();
  }
  
  /**
   * Constructor with arguments extension, content type and object name
   */  
  public ContentInfo( String extension, String contentType, String objName )
  {
    m_extension   = extension;
    m_contentType = contentType; 
    m_objectName  = objName;
    m_objectSize  = OBJECTSIZE_UNDEFINED;
    init();
  }

  /**
   * Constructor with arguments extension and content type
   */  
  public ContentInfo( String extension, String contentType )
  {
    m_extension   = extension;
    m_contentType = contentType; 
    m_objectName  = null;
    m_objectSize  = OBJECTSIZE_UNDEFINED;
    init();
  }
  
  
  /**
   * Initialize the ContentInfo instance
   */
  private void init()
  {
    // The null replacement must happen before the id is built, since the id code reads both
    // lengths.
    if (m_extension == null) {
    	m_extension = EXTENSION_UNKNOWN;
    }

    if (m_contentType == null) {
    	m_contentType = CONTENTTYPE_UNKNOWN; 
    }
    
    // Create a string that includes both, extension and contentType
    StringBuffer buf = new StringBuffer(m_extension.length() + 2 + m_contentType.length());
    // An empty extension drops the separator. "pdf" with "application/pdf" gives
    // "pdf;application/pdf", and "" with the same type gives just "application/pdf".
    if (m_extension.length() > 0){
      buf.append(m_extension);
      buf.append(";");
    }
    
    buf.append(m_contentType);

    m_id = buf.toString();
  }
  
  
  /**
   * Get the extension
   */
  public String getExtension()
  {
    return m_extension;
  }

  /**
   * Get the content type
   */
  public String getContentType()
  {
    return m_contentType;
  }
  
  /**
   * Get the object name if available (may be <code>null</code>)
   */
  public String getObjectName()
  {
    return m_objectName;
  }

  /**
   * Get the object size if available (if not -1 will be returned)
   */
  public long getObjectSize()
  {
    return m_objectSize;
  }
  
  // ---- Operating methods from java.lang.Object class ------------

  /**
   * Get a String that identifies this ContentInfo instance.
   * 
   * @return String that identifies this ContentInfo instance.
   */
  public String toString()
  {
    return m_id;
  }

  
  /**
   * Indicate whether some other object is "equal to" this one.
   */
  public boolean equals(Object obj)
  {
    if(this == obj) return true;
    if(!(obj instanceof ContentInfo)) return false;

    ContentInfo other = (ContentInfo)obj;

    // Equality compares content type and object name case-insensitively plus the exact size. The
    // extension takes no part in it.
    return getContentType().compareToIgnoreCase( other.getContentType() ) == 0   &&
           (getObjectName() == null ? other.getObjectName() == null
                                    : getObjectName().equalsIgnoreCase( other.getObjectName() )) &&
           getObjectSize() == other.getObjectSize();
  }

  
  /**
   * Return a hash code value for this ContentInfo object.
   */
  public int hashCode() 
  {
    int result = 17;
    // Lower-cases with the fixed English locale so that objects equal under the case-insensitive
    // equals() get the same hash.
    result = 37*result + getContentType().toLowerCase(Locale.ENGLISH).hashCode();

    result = 37*result + (getObjectName() == null ? 0 : getObjectName().toLowerCase(Locale.ENGLISH).hashCode());

    long siz = getObjectSize();
    // Folds the 64-bit size into an int. The undefined size -1 contributes 0.
    result = 37*result + (int) (siz ^(siz >>> 32));       
    
    return result;
  }
 
}
