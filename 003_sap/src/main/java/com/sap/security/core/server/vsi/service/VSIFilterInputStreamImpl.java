package com.sap.security.core.server.vsi.service;

import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.VSIFilterInputStream;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers a stream in memory up to the configured limit and spills anything larger to a temporary
 * file, which then serves all reads.
 */
public class VSIFilterInputStreamImpl extends VSIFilterInputStream
{
    /** The location where to log to. */
    private static final Location LOCATION;

    /** Indicates how big the internal buffer for MemoryStreams can grow. */
    private static long _maxBuffer = 0;

    /** Temporary path (directory) where to put files to scan */
    private static File _tmpPath = null;

    /**
     * This is both the read chunk size and the initial buffer size given to the base class.
     */
    private static final int defaultBufferSize = 64 * 1024;
    /**
     * One buffer shared by all instances; reads into it are synchronized on it.
     */
    private static final byte[] defaultBuffer = new byte[defaultBufferSize];

    private transient File _tmpFile = null;
    private volatile FileInputStream _tmpIN = null;


    // the readers in the base class need to have a mark! This needs to be as big as possible
    /**
     *
     * @param in The stream to be filtered
     */
    protected VSIFilterInputStreamImpl(InputStream in)
    {
        super(in, defaultBufferSize);
    }

    /**
     *
     * @param in The stream to be filtered
     * @param tmpPath Temporary path (directory) where temporary files for scanning will go to
     * @param maxBuffer 	The size of the byte buffer that should be used to store data
     *              	This should be a multiple of 1KB. Will be used to set a mark on
     *                  the stream.
     *                  If the content of the stream is longer than the buffer size, the
     *                  stream will be copied into a (temporary) file to be scanned
     *                  instead.
     */
    protected VSIFilterInputStreamImpl(InputStream in, String tmpPath, long maxBuffer)
    {
        this(in);
        // These are static, so each construction with a path and limit changes the settings for
        // every instance.
        _maxBuffer = maxBuffer;
        _tmpPath = new File(tmpPath);
    }


    /*
     * fetch the byte buffer
     */
    protected byte[] getBytes()
    {
        return this.buf;
    }

    /**
     * Fetches the size of the stream.
     * This is the number of Bytes that have been pre-fetched into the buffer.
     *
     */
    protected int getSize()
    {
        return this.count;
    }

    protected String getTempFileName() throws IOException
    {
        return _tmpFile.getCanonicalPath();
    }

    protected boolean isFileStream()
    {
        return in instanceof FileInputStream;
    }

    /**
     * Reads the stream into the buffer, or into a temporary file if it is too large.
     *
     * @return the buffered bytes, or null if the content went to a temporary file
     */
    protected byte[] getStreamAsByteArray(String suffix, long total) throws VSIServiceException
    {
        // An empty stream returns an empty array without reading or touching the buffer.
        if (total == 0)
            return new byte[0];

        boolean specified = true;

        // A negative total means the length is unknown, so the buffer limit is used and the count
        // is not decreased while reading.
        if (total < 0)
        {
            total = _maxBuffer;
            specified = false;

            // this need to be CAREFULLY set (no if/else), since marklimit is of type int!
            if (_maxBuffer < Integer.MAX_VALUE)
            	marklimit = (int) _maxBuffer;
        }
        // copy whole stream to a byte field

        try
        {
            int tmpLen = 0;
            // in this case strategy is to load the content into RAM and
            // only in case of out of memory exception to overflow to a temporary file
            int read;
            do
            {
                synchronized (defaultBuffer)      // to protect the default buffer!
                {
                    // Each read is capped at the space left below marklimit, which keeps the mark
                    // valid. For example, with marklimit 100000 and pos 90000, at most 10000 bytes
                    // are read.
                    read = this.read(defaultBuffer, 0, (marklimit - pos > 0)
                                     ? Math.min(defaultBuffer.length, marklimit - pos)
                                     : defaultBuffer.length);

                    if (specified)
                        total -= read;
                }
            } while (read > 0 && pos < marklimit && total > 0);

            // ok, we have reach the end of stream or exceeded the max buffer!
            if (pos >= marklimit)
            {
                // Thus we have to copy over to a temporary file
            	_tmpFile = File.createTempFile("sapvsi", suffix, _tmpPath);
                FileOutputStream tmpOUT = new FileOutputStream(_tmpFile);

                // flush the buffer and copy off the stream to a file
                tmpOUT.write(buf, 0, count);
                // Copies what is left of the stream after the buffered part. When the length is
                // known, total has already been reduced by the bytes read into the buffer.
                copyStream(in, specified ? Math.max(0L, total - (count - pos)) : -1, tmpOUT, buf);

                tmpOUT.close();
                // don't need the buffer anymore... save space...
                buf = new byte[0];
                pos = 0;
                count =  0;
                marklimit = -1;
                markpos = -1;

                // The file is also deleted on JVM exit in case close is never called.
                _tmpFile.deleteOnExit();
                // now open that (new) file as input stream
                _tmpIN = new FileInputStream(_tmpFile);

                // return no bytes since we scan the file!
                return null;
            }
        }
        catch (IOException e)
        {
            // check for EOF problem
            try
            {
                // If reading failed but nothing is left to read, the failure is treated as end of
                // stream and an empty result is returned.
                if (super.available() == 0)
                    return new byte[0];
            }
            catch (IOException se)
            {
                // check for mark/ reset problem
                if (pos == 0 && count == 0)
                    return new byte[0];

                VSIServiceMessage m = VSIServiceMessage.ID0002_EXCEPTION.create(se.getMessage());
                m.log(Severity.WARNING, VSILoggingCategories.VSI_SCANERROR, LOCATION, "getStreamAsByteArray");
                throw new VSIServiceException(m, se);

            }

            // Error code 26 goes with the buffer-too-short message.
            VSIServiceMessage m = VSIServiceMessage.ID0526_VSI_E_BUFFER_TOO_SHORT.create();
            m.log(Severity.WARNING, VSILoggingCategories.VSI_SCANERROR, LOCATION, "getStreamAsByteArray");
            throw new VSIServiceException(m, VSIConstants.VSI_E_BUFFER_TOO_SHORT, e);

        } // end catch
        catch (ThreadDeath td)
        {
        	// ThreadDeath is rethrown before the OutOfMemoryError handler so that it is never
        	// swallowed.
        	throw td;
        }
        catch (OutOfMemoryError me)
        {
        	// fall back to a temporary file
        	try
        	{
	            // When memory runs out, whatever is already buffered plus the rest of the stream
	            // is written to a temporary file instead of failing.
	            _tmpFile = File.createTempFile("sapvsi", suffix, _tmpPath);
	            FileOutputStream tmpOUT = new FileOutputStream(_tmpFile);

	            // flush the buffer and copy off the stream to a file
	            tmpOUT.write(buf, 0, count);
	            copyStream(in, specified ? Math.max(0L, total - (count - pos)) : -1, tmpOUT, buf);

	            tmpOUT.close();
	            // don't need the buffer anymore... save space...
	            buf = new byte[0];
	            pos = 0;
	            count = 0;
	            marklimit = -1;
	            markpos = -1;

	            _tmpFile.deleteOnExit();
	            // now open that (new) file as input stream
	            _tmpIN = new FileInputStream(_tmpFile);

	            // return no bytes since we scan the file!
	            return null;
        	}
        	catch (IOException ie)
        	{
	            VSIServiceMessage m = VSIServiceMessage.ID0526_VSI_E_BUFFER_TOO_SHORT.create();
	            m.log(Severity.WARNING, VSILoggingCategories.VSI_SCANERROR, LOCATION, "getStreamAsByteArray");
	            throw new VSIServiceException(m, VSIConstants.VSI_E_BUFFER_TOO_SHORT, ie);
        	}
        } // end catch
        catch (VirtualMachineError ve)
        {
        	// Any other VirtualMachineError is passed on unchanged.
        	throw ve;
        }

        // return the byte array - (content within size of defaultBuffer)
        return buf;
    }

    private static long copyStream(InputStream in, long total, FileOutputStream tmpOUT, byte buffer[]) throws IOException
    {
        long BytesWrittenTotal = 0;
        int BytesWritten = 0;
        int tmpLen;

		// A negative total means copy until end of stream.
		long nly = total<0 ? Long.MAX_VALUE : total;

        // The cast is safe because the minimum is never larger than buffer.length.
        while (nly > 0 && (tmpLen = in.read(buffer, 0, (int) Math.min(buffer.length, nly))) != -1)
        {
            tmpOUT.write(buffer, 0, tmpLen);
            BytesWrittenTotal += tmpLen;
            nly -= tmpLen;
        }

        return BytesWrittenTotal;
    }

    /**
     * close the stream. Throw away all the content / state
     * @exception java.io.IOException IO Error while closing
     */
    public void close() throws IOException
    {
        // Once spilled to a file, closing only closes and deletes that file; the original stream
        // is not closed here.
        if (_tmpIN != null)
        {
            _tmpIN.close();
            if (_tmpFile != null)
            {
                _tmpFile.delete();
                _tmpFile = null;
            }
        }
        else
            super.close();

    }

    public boolean markSupported()
    {
        if (_tmpIN != null)
        {
            return _tmpIN.markSupported();
        }
        else
            return super.markSupported();
    }

    /**
     * This method and the ones after it read from the temporary file if one exists, and from the
     * buffered base stream otherwise.
     */
    public synchronized int available() throws IOException
    {
        if (_tmpIN != null)
        {
            return _tmpIN.available();
        }
        else
            return super.available();
    }

    public synchronized int read() throws IOException
    {
        if (_tmpIN != null)
        {
            return _tmpIN.read();
        }
        else
            return super.read();
    }

    public synchronized void mark(int readlimit)
    {
        if (_tmpIN != null)
        {
            _tmpIN.mark(readlimit);
        }
        else
            super.mark(readlimit);
    }

    public synchronized void reset() throws IOException
    {
        try
        {
            if (_tmpIN != null)
            {
                _tmpIN.reset();
            }
            else
                super.reset();
        }
        catch (IOException ioe)
        {
            // nothing has been read yet, so there is nothing to reset
            if (pos == 0 && count == 0)
                return;

            throw ioe;
        }
    }

    public long skip(long n) throws IOException
    {
        if (_tmpIN != null)
        {
            return _tmpIN.skip(n);
        }
        else
            return super.skip(n);
    }

    public synchronized int read(byte[]b, int start, int len) throws IOException
    {
        if (_tmpIN != null)
        {
            return _tmpIN.read(b, start, len);
        }
        else
            return super.read(b, start, len);
    }

    public int read(byte[]b) throws IOException
    {
        if (_tmpIN != null)
        {
            return _tmpIN.read(b);
        }
        else
            return super.read(b);
    }

    /**
     * Closes the stream.
     */
    protected void finalize() throws Throwable
    {
        // Closing during finalization deletes any temporary file that was left behind.
        super.finalize();
        close();
    }


	static
    {
        LOCATION = Location.getLocation( (VSIFilterInputStreamImpl.vsiFilterInputStreamImplClass == null) ? (VSIFilterInputStreamImpl.vsiFilterInputStreamImplClass = loadClass(
                "com.sap.security.core.server.vsi.service.VSIFilterInputStreamImpl")) : VSIFilterInputStreamImpl.vsiFilterInputStreamImplClass);
	}
    static Class vsiFilterInputStreamImplClass;


    /**
     * Load a class.
     * @param className The name of the class.
     * @return The class representing the class.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
