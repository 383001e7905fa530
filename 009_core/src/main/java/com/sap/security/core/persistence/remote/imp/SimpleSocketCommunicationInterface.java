/*
 * Exchanges Java-serialized IRequest and IResponse objects over plain TCP sockets, acting as a
 * client, a server or both. init records the remote host and port used by send and, given a local
 * port, starts a "UMEServer" thread running ServerSocketRunnable, which answers each accepted
 * connection by offering the request to the registered ICommunicationEventHandler objects in
 * order. send hands each request to a fresh ClientSocketThread and waits for it for at most the
 * given timeout. The handler Vector is one object shared by the outer class and the server
 * runnable, so handlers added or removed after init affect the running server. shutdown sets
 * mStopped and closes the server socket to end the accept loop.
 */
package com.sap.security.core.persistence.remote.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.remote.CommunicationException;
import com.sap.security.core.persistence.remote.ICommunicationEventHandler;
import com.sap.security.core.persistence.remote.ICommunicationInterface;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.IResponse;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Simple socket communication
 *
 */
public class SimpleSocketCommunicationInterface implements ICommunicationInterface {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/remote/imp/SimpleSocketCommunicationInterface.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Serves one connection at a time: each request is read, answered and its socket closed before
     * the next accept, so a slow handler delays every later client.
     */
    class ServerSocketRunnable implements Runnable {
		private int mPort;
		private ServerSocket mSS;
		/**
		 * The same Vector instance as the outer mEventHandler, passed in by init.
		 */
		private Vector mEventHandler;

		/**
		 *
		 * @param port
		 * @param eventHandler
		 * @throws java.io.IOException
		 */
		public ServerSocketRunnable(int port,
			Vector eventHandler) throws IOException {
			mPort = port;
			// Binding here means a port already in use fails init with an IOException, wrapped in
			// CommunicationException, before any thread is started.
			mSS = new ServerSocket(mPort);
			mEventHandler = eventHandler;
		}

		/**
		 * Closing the socket makes a blocked accept in run throw, which is how shutdown ends the
		 * loop.
		 */
		protected void stop() throws Exception {
			if (mSS != null)
				mSS.close();
		}

		public void run() {
			ObjectInputStream ois = null;
			ObjectOutputStream oos = null;
			Socket s = null;

			try {
				// This is the outer instance's flag, checked only between connections, so a
				// connection already being handled when shutdown sets it still completes.
				while (!mStopped) {
					s = mSS.accept();
					// A failure inside this per-connection block is logged, the socket closed, and
					// the loop goes on to the next client; only an exception from accept reaches
					// the outer catch and ends the server.
					try {
					// a client that sends nothing must not hold up the clients after it
					s.setSoTimeout(REQUEST_TIMEOUT);

					// The ObjectInputStream constructor reads the client's stream header, which
					// arrives because the client builds its ObjectOutputStream before it reads
					// anything.
					ois =
						new ObjectInputStream(s.getInputStream());
					ois.setObjectInputFilter(MESSAGE_FILTER);
					IRequest request = (IRequest) ois.readObject();
					IResponse response = null;
					int i = 0;

					// the first handler returning a response answers the request
					while (i < mEventHandler.size() && response == null) {
						// For handlers A, B and C where A returns null and B returns a response,
						// B's response is sent and C is never asked.
						response = ((ICommunicationEventHandler) mEventHandler.elementAt(i)).handleRequest(request);
						i++;
					}

					oos = new ObjectOutputStream(s.getOutputStream());

					// With no handlers, or with every handler returning null, the client still
					// gets a Response carrying an exception that names the request type, not a
					// closed socket.
					if (response == null) {
						response = new Response(request.getRequestType(),
							new Exception("No eventhandler answered the request ("+request.getRequestType()+")"));
					}

					oos.writeObject(response);
					ois.close();
					ois = null;
					oos.close();
					oos = null;
					s.close();
					s = null;
					}
					catch (Exception e) {
						if (mTrace.beWarning()) {
		                    mTrace.warningT("run", "Error during request handling.", e);
						}
						ois = null;
						oos = null;
						try {
							s.close();
						}
						catch (Exception ex) {
							if (mTrace.beDebug()) {
	                            mTrace.debugT("run", ex);
	                        }
						}
						s = null;
					}
				}
			}
			catch (Exception e) {
				// Reached when accept throws, which includes the close done by stop during
				// shutdown, so a regular shutdown is also traced as a warning.
				if (mTrace.beWarning()) {
                    mTrace.warningT("run", "Error during request handling.", e);
				}
			}
			finally {
				if (oos != null) {
					try {
						oos.close();
					}
					catch (Exception ex) {
						if (mTrace.beDebug()) {
                            mTrace.debugT("run", ex);
                        }
					}
				}
				if (ois != null) {
					try {
						ois.close();
					}
					catch (Exception ex) {
						if (mTrace.beDebug()) {
                            mTrace.debugT("run", ex);
                        }
					}
				}
				if (s != null) {
					try {
						s.close();
					}
					catch (Exception ex) {
						if (mTrace.beDebug()) {
                            mTrace.debugT("run", ex);
                        }
					}
				}
				// Closing the server socket here frees the port even when the loop ended on an
				// unexpected error.
				if (mSS != null) {
					try {
						mSS.close();
						mSS = null;
					}
					catch (Exception ex) {
						if (mTrace.beDebug()) {
                            mTrace.debugT("run", ex);
                        }
					}
				}
			}
		}
	}


    /**
     * Carries exactly one request; send reads the outcome after join, where mResult stays null on
     * failure and mError holds the cause.
     */
    class ClientSocketThread extends Thread {

        private Throwable mError;
        private IResponse mResult;
        private InetAddress mRemoteHost;
        private int mRemotePort;
        private IRequest mRequest;

        /**
         *
         * @param remoteHost
         * @param remotePort
         * @param request
         */
        public ClientSocketThread(InetAddress remoteHost,
            int remotePort,
            IRequest request) {
            mRemoteHost = remoteHost;
            mRemotePort = remotePort;
            mRequest = request;
        }

        public void run() {
            Socket s = null;
            ObjectOutputStream oos = null;
            ObjectInputStream ois = null;

            try {
                s = new Socket(mRemoteHost, mRemotePort);
                // The request is written before the ObjectInputStream is built because the server
                // creates its ObjectOutputStream, and so its stream header, only after reading the
                // request; building ois first would leave both sides waiting for each other's
                // header.
                oos = new ObjectOutputStream(s.getOutputStream());

                oos.writeObject(mRequest);

                ois = new ObjectInputStream(s.getInputStream());
                ois.setObjectInputFilter(MESSAGE_FILTER);

                mResult = (IResponse)ois.readObject();

                oos.close();
                oos = null;
                ois.close();
                ois = null;
                s.close();
                s = null;
            }
            catch (Exception thr) {
                mError = thr;
            }
            finally {
                if (oos != null) {
                    try {
                        oos.close();
                    }
                    catch (Exception ex) {
                        if (mTrace.beDebug()) {
                            mTrace.debugT("run", ex);
                        }
                    }
                }

                if (ois != null) {
                    try {
                        ois.close();
                    }
                    catch (Exception ex) {
                        if (mTrace.beDebug()) {
                            mTrace.debugT("run", ex);
                        }
                    }
                }

                if (s != null) {
                    try {
                        s.close();
                    }
                    catch (Exception ex) {
                        if (mTrace.beDebug()) {
                            mTrace.debugT("run", ex);
                        }
                    }
                }
            }
        }

        public Throwable getError() {
            return mError;
        }

        public IResponse getResult() {
            return mResult;
        }

    }

    // milliseconds the server waits for a request's bytes, the default time limit of a client
    private static final int REQUEST_TIMEOUT = 30000;

    /**
     * True until init starts a local server; send and registerEventHandler both require it to be
     * false.
     */
    protected boolean mStopped;
    protected Vector mEventHandler;
    /**
     * Set by init only when a remote host and a remote port other than -1 were both given.
     */
    private boolean mSendAvailable;
    private InetAddress mRemoteHost;
    private int mRemotePort;
    private int mMyPort;
    private Thread mServerThread;
    private ServerSocketRunnable mServer;
    /**
     * Constr.
     */
    public SimpleSocketCommunicationInterface() {
		mEventHandler = new Vector();

        mStopped = true;
    }

    /*
     * @see com.sap.security.core.persistence.remote.ICommunicationInterface#send(com.sap.security.core.persistence.remote.IRequest, long)
     */

    public IResponse send(
        IRequest request,
        long timeout)
        throws CommunicationException {

        // Because mStopped is false only while a local server runs, send needs an init with both a
        // local port and a remote target; init with localhostPort -1 makes every send fail here.
        if (mStopped || !mSendAvailable) {
            throw new CommunicationException("Communication interface is stopped.");
        }

        try {
            ClientSocketThread thread = new ClientSocketThread(mRemoteHost, mRemotePort, request);

            thread.start();
            // join(0) waits without limit; a negative timeout makes join throw
            // IllegalArgumentException, which the catch below wraps.
            thread.join(timeout);

            // Neither field set means the thread was still running when the wait ended; it is
            // interrupted and a timeout is reported, for example "Timout 500ms reached." for a
            // timeout of 500.
            if (thread.getError() == null && thread.getResult() == null) {
                thread.interrupt();
                throw new CommunicationException("Timout "+timeout+"ms reached.");
            }

            if (thread.getResult() != null) {
                return thread.getResult();
            }
            else {
                throw new CommunicationException(thread.getError());
            }
        }
        catch (Exception ex) {
            throw new CommunicationException(ex);
        }
    }

    /**
     *
     * @param eventHandler
     * @throws CommunicationException if the server is not running
     */
    public void registerEventHandler(
		ICommunicationEventHandler eventHandler)
		throws CommunicationException {
		if (mStopped) {
			throw new CommunicationException("Server is not running.");
		}

		// contains compares with equals, so registering the same handler twice keeps one entry and
		// it is asked once per request.
		if (!mEventHandler.contains(eventHandler)) {
			mEventHandler.add(eventHandler);
		}
	}

    /**
     * unregister a given event handler from the set of handlers the server
     * delegates client communication to.
     *
     * @param eventHandler
     *            event handler to be unregistered.
     */
    public void deregisterEventHandler(
		ICommunicationEventHandler eventHandler)
		throws CommunicationException {
		// Removal happens before the check, so on a stopped interface the handler is still removed
		// although the call throws.
		mEventHandler.remove(eventHandler);

		if (mStopped) {
			throw new CommunicationException("Server is not running.");
		}
	}

    /**
	 * initialize a UME server at given port.
	 *
	 * If localhostPort has a value of -1, a SocketServer will not be started.
	 *
	 * @param localhostPort
	 *            port to be establish the server, or -1
	 * @throws CommunicationException
	 */
	public void init(
		int localhostPort,
		String remoteHost,
		int remotePort)
		throws
			CommunicationException {

    try {

        // A null host or a port of -1 only disables sending; the server part below is decided
        // separately by localhostPort.
        if ((remoteHost != null) && remotePort != -1) {
            mRemotePort = remotePort;
            // The name is resolved once here and every later send reuses this address; a failed
            // lookup is wrapped in CommunicationException and leaves the server unstarted.
            mRemoteHost = InetAddress.getByName(remoteHost);
            mSendAvailable = true;
        }
        else {
            mSendAvailable = false;
        }


        if (localhostPort != -1) {
            mMyPort = localhostPort;
            mServer = new ServerSocketRunnable(mMyPort, mEventHandler);
            mServerThread = new Thread(mServer, "UMEServer");
            // set before the start, else the new thread may see the server stopped and end at once
            mStopped = false;
        	mServerThread.start();
        }
        else {
            mStopped = true;
        }
    }
    catch (Exception ex) {
        throw new CommunicationException(ex);
    }
	}

    public void shutdown() throws CommunicationException {
        this.mStopped = true;
        // mServerThread is null when init never started a server, and then shutdown only sets the
        // flag.
        if (mServerThread != null) {
            mServerThread.interrupt();
            // accept() does not end on an interrupt, only when its socket is closed
            try {
                mServer.stop();
            }
            catch (Exception ex) {
                throw new CommunicationException(ex);
            }
        }
    }
    


}
