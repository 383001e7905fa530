package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.api.exception.VirusScanException;

/**
 * This class implements the access to the server for the scanning methods.
 * 
 * @see Server
 * @see VSIFilterInputStream
 * 
 * 
 */
public interface Instance extends VSIConstants
{

	/* ------------------- scanFile methods --------------------------------- */

	/**
	 * Method to scan a given file using an instance object. This method uses
	 * the token as well as the alternate object size for scanning the file.
	 * 
	 * @param file
	 *            file name of the file to scan in the file system. <b>Any option
	 *            supported by <code>java io File</code> can be used.</b>
	 * @param altSize
	 *            alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns
	 *         <code>false</code> if virus patterns have
	 *         been found. Iterate through the list of
	 *             infections via <code>getInfections()</code> to get more details.
	 *         
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @see Infection
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanFile(String file, long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method to scan a given file using an admin object. This method uses only
	 * the given admin token for scanning the file.
	 * 
	 * @param file
	 * <b>Any option supported by <code>java io File</code> can be used.</b>
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 *         
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found         
	 * @see Infection
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanFile(String file) throws VSIServiceException, VirusScanException, VirusInfectionException;

	/* ------------------- scanBytes methods -------------------------------- */

	/**
	 * Method scans a given byte array using an instance object.
	 * 
	 * @param objectName
	 *            name of the object of which the bytes are scanned
	 * @param bytes
	 *            bytes to scan
	 * @param length
	 *            length of the byte array to scan
	 * @param altSize
	 *            alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure  
	 * @throws VirusInfectionException if only a virus was found
	 *       
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanBytes(String objectName,
	                         byte[] bytes,
	                         long length,
	                         long altSize)
	                               throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method scans a given byte array using an instance object. This method
	 * scans the data without an alternate object size.
	 * 
	 * @param objectName
	 *            name of the object of which the bytes are scanned
	 * @param bytes
	 *            bytes to scan
	 * @param length
	 *            length of the byte array to scan
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanBytes(String objectName, byte[] bytes, long length)
	                                                                    throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method scans a given byte array using an instance object. This method
	 * scans the data without an alternate object size and using a default
	 * object name.
	 * 
	 * @param bytes
	 *            bytes to scan
	 * @param altSize
	 *            alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if only a virus was found
	 *        
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanBytes(byte[] bytes, long altSize)
	                                                               throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method scans a given byte array using an instance object. This method
	 * scans the data without an alternate object size and using a default
	 * object name.
	 * 
	 * @param bytes
	 *            bytes to scan
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanBytes(byte[] bytes)
	                                      throws VSIServiceException, VirusScanException, VirusInfectionException;

	
	
	
	
	
	
	/* ------------------------ scanFileEx methods ------------------------- */

	/**
	 * Method scans an archive object in the file system using an instance object.
	 * This method uses the token as well as the alternate object size for
	 * scanning the file. Active content property can be set to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * 
	 * @param file
	 *            name of the file to scan in the file system. <b>Any option
	 *            supported by <code>java io File</code> can be used.</b>
	 * @param altSize
	 *            alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more
	 *         details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @see Infection
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanFileEx(boolean activeContent,
	                          String file,
	                          long altSize)
	                                       throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method scans an archive object in the file system using an instance
	 * object. This method uses only the given admin token for scanning the
	 * file. Active content property can be set to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * 
	 * @param file
	 *            <b>Any option supported by <code>java io File</code> can be used.</b>
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 *         
	 * @see Infection
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanFileEx(boolean activeContent, String file)
	                                                             throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method scans an archive or PDF object in the memory using an instance
	 * object. This method uses the token as well as the alternate object size
	 * for scanning the file. Active content property can be set to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * 
	 * @param objectName
	 *            name of the object of which the bytes are scanned
	 * @param bytes
	 *            bytes to scan
	 * @param length
	 *            length of the byte array to scan
	 * @param altSize
	 *            alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanBytesEx(boolean activeContent,
	                           String objectName,
	                           byte[] bytes,
	                           long length,
	                           long altSize)
	                                        throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method scans an archive or PDF object in the memory using an instance
	 * object. This method scans the data without an alternate object size.
	 * Active content property can be set to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * 
	 * @param objectName
	 *            name of the object of which the bytes are scanned
	 * @param bytes
	 *            bytes to scan
	 * @param length
	 *            length of the byte array to scan
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanBytesEx(boolean activeContent,
	                           String objectName,
	                           byte[] bytes,
	                           long length)
	                                        throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method scans an archive or PDF object in the memory using an instance
	 * object. This method scans the data without an alternate object size and
	 * using a default object name. Active content property can be set to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * 
	 * @param bytes
	 *            bytes to scan
	 * @param altSize
	 *            alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanBytesEx(boolean activeContent, byte[] bytes, long altSize)
	                                                                             throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method scans an archive or PDF object in the memory using an instance
	 * object. This method scans the data without an alternate object size and
	 * using a default object name. Active content property can be set to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * 
	 * @param bytes
	 *            Byte array to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanBytesEx(boolean activeContent, byte[] bytes)
	                                                               throws VSIServiceException, VirusScanException, VirusInfectionException;

	
	
	
	
	/* ------------------- scanStream methods ------------------------------- */

	/**
	 * Method to scan Java input stream for an instance object.
	 * 
	 * @param objectName
	 *            Name of the input stream object to scan
	 * @param in
	 *            instance of the <b>VSIFilterInputStream</b> to read the data
	 * @param length
	 *            length of the input stream object to scan
	 * @param altSize
	 *            alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */

	public boolean scanStream(String objectName,
	                          VSIFilterInputStream in,
	                          long length,
	                          long altSize)
	                                        throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method to scan Java input stream for an instance object. This method does
	 * not scan an alternate object size.
	 * 
	 * @param objectName
	 *            Name of the input stream object to scan
	 * @param in
	 *            instance of the <b>VSIFilterInputStream</b> to read the data
	 * @param length
	 *            length of the input stream object to scan
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanStream(String objectName,
	                          VSIFilterInputStream in,
	                          long length)
	                             throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method to scan Java input stream for an instance object. This method does
	 * not scan an alternate object size. The name of the scanned object will be
	 * <i>stream</i>
	 * 
	 * @param in
	 *            instance of the <b>VSIFilterInputStream</b> to read the data
	 * @param altSize
	 *            alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanStream(VSIFilterInputStream in, long altSize)
	                                                                throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method to scan Java input stream for an instance object. This method does
	 * not scan an alternate object size. The name of the scanned object will be
	 * <i>stream</i>
	 * 
	 * @param in
	 *            instance of the <b>VSIFilterInputStream</b> to read the data
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanStream(VSIFilterInputStream in)
	                                                  throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method to scan Java input stream for an instance object. The name of the
	 * scanned object will be <i>stream</i>. Active content property can be set
	 * to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * @param in
	 *            instance of the <b>VSIFilterInputStream</b> to read the data
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a only a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanStreamEx(boolean activeContent, VSIFilterInputStream in)
	                                                                           throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method to scan Java input stream for an instance object. The name of the
	 * scanned object will be <i>stream</i>. Active content property can be set
	 * to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * @param in
	 *            instance of the <b>VSIFilterInputStream</b> to read the data
	 * @param length
	 *            length of the input stream object to scan
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanStreamEx(boolean activeContent,
	                            VSIFilterInputStream in,
	                            long length)
	                                        throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method to scan Java input stream for an instance object. The name of the
	 * scanned object will be <i>stream</i>. Active content property can be set
	 * to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * @param objectName
	 *           name of the scanned object will be <i>stream</i>.
	 * @param in
	 *            instance of the <b>VSIFilterInputStream</b> to read the data
	 * @param length
	 *            length of the input stream object to scan
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanStreamEx(boolean activeContent,
	                            String objectName,
	                            VSIFilterInputStream in,
	                            long length)
	                                        throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * Method to scan Java input stream for an instance object. The name of the
	 * scanned object will be <i>stream</i>. Active content property can be set
	 * to false.
	 * 
	 * @param activeContent <code>true</code> = the object contains active content <code>false</code> = the
	 *                      object contains no macros
	 * @param objectName
	 *           name of the scanned object will be <i>stream</i>.
	 * @param in
	 *            instance of the <b>VSIFilterInputStream</b> to read the data
	 * @param length
	 *            length of the input stream object to scan
	 * @param altSize
	 *             alternate object size of the object to be scanned
	 * @return <code>true</code> if the file contains no virus patterns <code>false</code> if
	 *         virus patterns have been found. Iterate through the list of
	 *         infections via <code>getInfections()</code> to get more details.
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found
	 * 
	 * @rem <br>
	 *          <i>This class is thread-safe</i>
	 */
	public boolean scanStreamEx(boolean activeContent,
	                            String objectName,
	                            VSIFilterInputStream in,
	                            long length,
	                            long altSize)
	                                         throws VSIServiceException, VirusScanException, VirusInfectionException;

	/* ------------------- CleanFile methods -------------------------------- */

	/**
	 * This method is used to clean a file using the given alternate object size
	 * (if not ZERO). The data inside the file will be overwritten if a virus
	 * were found and cleaned. The file will be truncated to the cleaned size.
	 * If there were viruses found but not cleaned the file size will be zero
	 * and the file will be empty.
	 * 
	 * @param file
	 * The file that should be cleaned.
	 * @param altSize
	 *            The alternate object size used for cleaning the file
	 * @return <code>true</code> if the file was completely cleaned <code>false</code> if only part
	 *         if the file was cleaned and the other part was truncated
	 *         <b>Any option supported by <code>java io File</code> can be used.</b>
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanFile(String file, long altSize)
	                                                   throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * This method is used to clean a file using no alternate object size. The
	 * data inside the file will be overwritten if a virus were found and
	 * cleaned. The file will be truncated to the cleaned size. If there were
	 * viruses found but not cleaned the file size will be zero and the file
	 * will be empty.
	 * 
	 * @param file
	 *            The file that should be cleaned. 
	 * <b>Any option supported by <code>
	 *            java io File</code> can be used.</b>
	 * 
	 * @return <code>true</code> if the file was completely cleaned <code>false</code> if only part
	 *         if the file was cleaned and the other part was truncated
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanFile(String file)
	                                     throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * This method is used to clean a byte array using the given alternate
	 * object size (if not ZERO). The bytes inside the byte array will be
	 * overwritten if a virus were found and cleaned.
	 * 
	 * @param objectName
	 *            name of the object to check
	 * @param bytes
	 *            The byte array that should be cleaned
	 * @param length
	 *            The length of the amount of data to be cleaned
	 * @param altSize
	 *            The alternate object size used for cleaning the bytes
	 * @return <code>true</code> if the bytes was completely cleaned <code>false</code> if
	 *         something went wrong
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanBytes(String objectName,
	                          byte[] bytes,
	                          long length,
	                          long altSize)
	                                       throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * This method is used to clean a byte array using no alternate object size.
	 * The bytes inside the byte array will be overwritten if a virus were found
	 * and cleaned.
	 * 
	 * @param objectName
	 *            name of the object to check
	 * @param bytes
	 *            The byte array that should be cleaned
	 * @param length
	 *            The length of the amount of data to be cleaned
	 * @return <code>true</code> if the bytes were completely cleaned <code>false</code> if
	 *         something went wrong
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanBytes(String objectName,
	                          byte[] bytes,
	                          long length)
	                                      throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * This method is used to clean a byte array using no alternate object size.
	 * The bytes inside the byte array will be overwritten if a virus were found
	 * and cleaned.
	 * 
	 * @param bytes
	 *            The byte array that should be cleaned
	 * @param altSize
	 *            The alternate object size used for cleaning the bytes
	 * @return <code>true</code> if the bytes were completely cleaned <code>false</code> if
	 *         something went wrong
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanBytes(byte[] bytes, long altSize)
	                                                                    throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * This method is used to clean a byte array using no alternate object size.
	 * The bytes inside the byte array will be overwritten if a virus were found
	 * and cleaned.
	 * 
	 * @param bytes
	 *            The byte array that should be cleaned
	 * @return <code>true</code> if the bytes were completely cleaned <code>false</code> if
	 *         something went wrong
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanBytes(byte[] bytes)
	                                       throws VSIServiceException, VirusScanException, VirusInfectionException;

	/* ------------------------ CleanStream methods ------------------------ */

	/**
	 * This method is used to clean a file using the given alternate object size
	 * (if not ZERO). The data inside the stream will be overwritten if a virus
	 * were found and cleaned. The file will be truncated to the cleaned size.
	 * If there were viruses found but not cleaned the file size will be zero
	 * and the file will be empty.
	 * 
	 * @param objectName
	 *            name of the object to check
	 * @param in
	 *            The stream that should be cleaned
	 * @param length
	 *            The length of the amount of data to be cleaned
	 * @param altSize
	 *            The alternate object size used for cleaning the input stream
	 * @return <code>true</code> if the stream was completely cleaned <code>false</code> if
	 *         something went wrong
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanStream(String objectName,
	                           VSIFilterInputStream in,
	                           long length,
	                           long altSize)
	                                         throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * This method is used to clean a file using no alternate object size. The
	 * data inside the stream will be overwritten if a virus were found and
	 * cleaned. The file will be truncated to the cleaned size. If there were
	 * viruses found but not cleaned the file size will be zero and the file
	 * will be empty.
	 * 
	 * @param objectName
	 *            name of the object to check
	 * @param in
	 *            The stream that should be cleaned
	 * @param length
	 *            The length of the amount of data to be cleaned
	 * @return <code>true</code> if the stream was completely cleaned <code>false</code> if
	 *         something went wrong
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanStream(String objectName,
	                           VSIFilterInputStream in,
	                           long length)
	                               throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * This method is used to clean a file using no alternate object size. The
	 * data inside the stream will be overwritten if a virus were found and
	 * cleaned. The file will be truncated to the cleaned size. If there were
	 * viruses found but not cleaned the file size will be zero and the file
	 * will be empty. The name <i>stream</i> will be used as the object name
	 * 
	 * @param in
	 *            The stream that should be cleaned
	 * @param altSize
	 *            The alternate object size used for cleaning the input stream
	 * @return <code>true</code> if the stream was completely cleaned <code>false</code> if
	 *         something went wrong
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanStream(VSIFilterInputStream in, long altSize)
	                                                                 throws VSIServiceException, VirusScanException, VirusInfectionException;

	/**
	 * This method is used to clean a file using no alternate object size. The
	 * data inside the stream will be overwritten if a virus were found and
	 * cleaned. The file will be truncated to the cleaned size. If there were
	 * viruses found but not cleaned the file size will be zero and the file
	 * will be empty.
	 * 
	 * @param in
	 *            The stream that should be cleaned
	 * @return <code>true</code> if the stream was completely cleaned <code>false</code> if
	 *         something went wrong
	 * 
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * @throws VirusInfectionException if a virus was found but could not be cleaned fully
	 * 
	 * @see Instance#setParameter
	 */
	public boolean cleanStream(VSIFilterInputStream in)
	                                                   throws VSIServiceException, VirusScanException, VirusInfectionException;

	/* ------------------------ General instance methods ------------------- */

	/**
	 * Get the number of cleaned bytes from the last cleaning activity
	 * 
	 * @return Number of bytes that were cleaned during the last cleaning
	 *         activity
	 *         
	 * @throws VirusScanException if there are multiple cleaning activities,
	 *             then only the last cleaning activity result is returned
	 * @throws VSIServiceException if there was a more internal failure
	 * 
	 * @see Instance#setParameter
	 */

	public long getCleanedLength() throws VSIServiceException, VirusScanException;

	/**
	 * Returns the last assigned Job ID for the instance object
	 * 
	 * @return Actual job ID
	 * @throws VSIServiceException if there was a more internal failure
	 * 
	 * @throws VSIServiceException
	 */
	public long getJobID() throws VSIServiceException;

	/**
	 * Set the job ID for an instance object. Use this field to track scan
	 * actions with logging bitmasks. This method is equivalent to calling the
	 * setParameter( "SITECPGROUP" , "0x00" , "123456)", whereas <i>123456</i>
	 * is the value for the Job ID.
	 * 
	 * @param jobID
	 *            long value indicating the job ID for logging and tracing
	 * @see VSIConstants#BM_JOBID
	 */
	public void setJobID(long jobID);

	/**
	 * Get all infections that have occurred during the last scanning activity.
	 * The infection list contains all object names in which a virus has been
	 * found.
	 * 
	 * <i> The maximum size of infections is <code>Short.MAX_VALUE</code> </i>
	 * 
	 * @return Array of infections if available. Each element of the returned
	 *         array represents an element of the <i>Infections WTAB</i> entry.
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 * 
	 * @see Infection
	 */
	public Infection[] getInfections() throws VSIServiceException, VirusScanException;

	/**
	 * Returns the internal error messages of the VSI provider. This method
	 * shows the content of an Error Wtab in case of internal errors.
	 * 
	 * <i> The maximum size of returned error messages is
	 * <code>Short.MAX_VALUE</code> </i>
	 * 
	 * @return array of error messages from the VSI provider
	 * @see ScanError
	 * @throws VirusScanException if the pattern matching was not able to be finished
	 * @throws VSIServiceException if there was a more internal failure
	 */
	public ScanError[] getScanErrors() throws VSIServiceException, VirusScanException;

	/**
	 * Returns the last return code after a scan activity. Each scan operation
	 * stores the last return code in memory.
	 * 
	 * @return last return code
	 */
	public int getLastErrorRC();

	/**
	 * Enables or disables the scan information gathering capabilities during
	 * object scanning. The default set by the adapter is <code>false</code>.
	 * 
	 * @param state
	 *            <code>true</code> to enable the scan info gathering or <code>false</code> to disable
	 *            scan info gathering
	 */
	public void setScanInfo(boolean state);

	/**
	 * Enables or disables the active content of methods <code>scanFile</code>, <code>scanBytes</code> or
	 * <code>scanStream</code> methods.
	 * 
	 * @param state
	 *            <code>true</code> to enable the active content or <code>false</code> to disable the
	 *            active content
	 * @see Instance#scanFile
	 * @see Instance#scanBytes
	 * @see Instance#scanStream
	 */
	public void setActiveContent(boolean state);

	/**
	 * Method to set the proper scan parameters for an instance object. This
	 * method allows parameters only with the status <i> VSI_PARAMETER_READY </i>.
	 * If parameters have the status <i> VSI_PARAMETER_IN_USE </i> then the
	 * method will make no changes to these parameters and also will not check
	 * those since other activities (more precise <i>scan</i> or
	 * <i>clean</i> activities) are already running and the parameters cannot be
	 * changed during a running activity. In case of the status
	 * <i>VSI_PARAMETER_DOWN</i> these parameters will be set to <i>VSI_PARAMETER_READY</i>
	 * and afterwards again to the new value.
	 * 
	 * The parameter type should be set followed by the parameter.
	 * 
	 * @param parameters
	 *            complete set of parameters
	 *            
	 * @return <code>true</code> if every parameter was set, <code>false</code> if at least one parameter could not be
	 *         set to the new value. Iterate through the <code>Parameter</code> with the states
	 *         <i>VSI 2.0 Standard</i> to check the parameter states. In case
	 *         those parameters contain a value of <i>ParameterSet</i>, then this
	 *         type contains the type and the value as description of the
	 *         parameter.
	 * 
	 * @throws VSIServiceException
	 * @see VSIConstants#VSI_PARAMETER_READY
	 * @see VSIConstants#VSI_PARAMETER_IN_USE
	 * @see VSIConstants#VSI_PARAMETER_DOWN
	 */
	public boolean setParameters(Parameter[] parameters) throws VSIServiceException;

	/**
	 * Method to set a parameter item for an instance object.
	 * 
	 * @param parameter Parameter to set
	 * 
	 * @return <code>true</code> if parameter was set, <code>false</code> if parameter could not be set
	 *         to the new value. In case the parameter contains a value of
	 *         <i>ParameterSet</i>, then this type contains the type and the
	 *         value as description of the parameter. All values accepted by the
	 *         Parameter constructor can be used.
	 * 
	 * @throws VSIServiceException if there was a more internal failure
	 * @see Parameter
	 */
	public boolean setParameter(Parameter parameter) throws VSIServiceException;

	/**
	 * Get all scan parameter for an instance object. All scan parameters are
	 * returned.
	 * 
	 * @return Parameter array of all parameters for scanning which are returned
	 *         by a <code>getParameter</code> call.
	 * @throws VSIServiceException if there was a more internal failure
	 * 
	 * @see Instance#getParameter
	 */
	public Parameter[] getParameters() throws VSIServiceException;

	/**
	 * Get scan parameter for an instance object
	 * 
	 * @param name parameter name
	 * @return parameter object 
	 * @throws VSIServiceException if there was a more internal failure
	 * @see Parameter
	 */

	public Parameter getParameter(String name) throws VSIServiceException;

	/**
	 * Set scan parameter for an instance object to default configuration
	 * @return <code>true</code> if parameter was set, <code>false</code> otherwise
	 * @throws VSIServiceException if there was a more internal failure
	 */

	public boolean setDefaultConfig() throws VSIServiceException;

	/**
	 * Get the supported content type information. This method allows the user
	 * to get the list of all supported content types of the provider.
	 * 
	 * @return Supported Content Type
	 * 
	 * @throws VSIServiceException if there was a more internal failure
	 */
	public ContentInfo[] getContentInfo() throws VSIServiceException;

}
