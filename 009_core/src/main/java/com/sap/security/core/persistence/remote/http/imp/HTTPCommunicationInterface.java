package com.sap.security.core.persistence.remote.http.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.remote.CommunicationException;
import com.sap.security.core.persistence.remote.ICommunicationInterface;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.IResponse;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP based communication
 *
 */
public class HTTPCommunicationInterface implements ICommunicationInterface {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/remote/http/imp/HTTPCommunicationInterface.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * Key for post data
     */
    public static final String FORMKEY = "requestdata";
    private static final String BOUNDARY = "boundary";
    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
    private String mUrl;
    private String mCookies;

    /**
     * Constr.
     */
    public HTTPCommunicationInterface(String url,
            String cookies) {
        mUrl = url;
        mCookies = cookies;
    }

    /**
     * @param value the object to be sent
     * @return the url-encoded form data
     * @throws Exception
     */
    private String createPostData(Object value) throws Exception {
        StringBuffer result = new StringBuffer();

        result.append(FORMKEY);
        result.append("=");
        result.append(URLEncoder.encode(getBase64Representation(value)));

        return (result.toString());
    }

    /**
     * Return the Base64-representation of an arbitrary object
     *
     * @param o the Object which should be serialized and converted to Base64
     *
     * @return String the serialized and base64-encoded object
     */
    private String getBase64Representation(Object o)
       throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeObject(o);
        oos.close();
        baos.close();

        return Base64.encode(baos.toByteArray());

    }

    /*
     * @see com.sap.security.core.persistence.remote.ICommunicationInterface#send(com.sap.security.core.persistence.remote.IRequest, long)
     */

    public IResponse send(
        IRequest request,
        long timeout)
        throws CommunicationException {

        OutputStream os = null;
        InputStream in = null;

        try {
            URL url = new URL(mUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            if (mCookies != null) {
                connection.setRequestProperty("COOKIE", mCookies);
            }

            connection.setDefaultUseCaches(false);
            connection.setConnectTimeout((int) timeout);
            connection.setReadTimeout((int) timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

			//Generate a ByteArrayOutputStream to use for reference by the PrintWriter
			//when the OutputStream is unavailable (in setRequestProperty())
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);

			//Specify the content-length as the size of the ByteArrayOutputStream
			connection.setRequestProperty("Content-Length", String.valueOf(byteStream.size()));

			//Specify the prop:"Content-Type" as "application/x-www-form-urlencoded"
			// and name value pairs in the POST body
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

			//Create a PrintWriter object to write the content of the byteStream
			//to the POST body
			PrintWriter out = new PrintWriter(byteStream,true);

			//Write the name value pairs
			out.print(createPostData(request));

			//Flush the byteStream to the PrintWriter
			//and clear the PrintWriter's pipeline
			out.flush();

			//Use the getOutputStream method and write the byteStream to an OutputStream
			//to send the POST
			os = connection.getOutputStream();
			byteStream.writeTo(os);
			os.flush();
            os.close();
            os = null;

            connection.connect();

            in = connection.getInputStream();

            byte[] content = readBytesFromStream(in);
            String contentString = new String(content,"UTF-8");

            connection = null;

            return (IResponse)getObjectFromContentString(contentString);
        }
        catch (Exception ex) {
            throw new CommunicationException(ex);
        } finally {
            closeOutputStream(os, "send");
            closeInputStream(in, "send");
        }

    }

    public static IRequest getRequest(String requestData)
        throws Exception {

        return (IRequest)getObjectFromContentString(requestData);
    }

    public static byte[] getRawResponse(IResponse response)
        throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeObject(response);
        oos.close();
        baos.close();

		return Base64.encode(baos.toByteArray()).getBytes("UTF-8");
    }

    /**
     * Reads a string from base-64 and afterwards deserializes an object of the classes
     * MESSAGE_FILTER allows
     *
     */
    private static Object getObjectFromContentString(String content)
        throws IOException, ClassNotFoundException {

        byte[] cnt = Base64.decode(content);

        ByteArrayInputStream bais = new ByteArrayInputStream(cnt);
        ObjectInputStream ois = new ObjectInputStream(bais);
        ois.setObjectInputFilter(MESSAGE_FILTER);

        Object o = ois.readObject();

        ois.close();
        bais.close();

        return o;
    }

	/**
	 * Reads bytes from the stream passed as parameter. The Stream is not closed
	 * in here.
	 *
	 * @param in
	 *            Stream to read from.
	 * @return Bytes read from the stream.
	 */
	private byte[] readBytesFromStream(InputStream in) throws IOException {

		byte[] aReadBuffer = new byte[1024];
		int iBytesRead = 0;

		ByteArrayOutputStream bBuffer = new ByteArrayOutputStream();

		while ((iBytesRead = in.read(aReadBuffer)) >= 0) {
			bBuffer.write(aReadBuffer, 0, iBytesRead);
		}

		return bBuffer.toByteArray();

	}

	/**
	 * Closes the given stream, tracing a warning on failure.
	 *
	 * @param os
	 * @param methodName
	 */
	private void closeOutputStream(OutputStream os,
		String methodName) {

		if (os != null) {
			try {
				os.close();
			}
			catch (Exception ex) {
                if (mTrace.beWarning()) {
                    mTrace.warningT(
                        methodName,
                        "Error while closing OutputStream: "
                            + ex.getMessage(),
                            ex);
                }
			}
		}
	}

	/**
	 * Closes the given stream, tracing a warning on failure.
	 *
	 * @param is
	 * @param methodName
	 */
	private void closeInputStream(InputStream is,
		String methodName) {

		if (is != null) {
			try {
				is.close();
			}
			catch (Exception ex) {
                if (mTrace.beWarning()) {
                    mTrace.warningT(
                        methodName,
                        "Error while closing InputStream: "
                            + ex.getMessage(),
                            ex);
                }
			}
		}
	}

    /*
     * @see com.sap.security.core.persistence.remote.ICommunicationInterface#shutdown()
     */

    public void shutdown()
        throws CommunicationException {
    }



}
