package flex.messaging.socketserver;

import flex.messaging.LocalizedException;
import flex.messaging.log.Log;
import flex.messaging.socketserver.config.SocketSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;

/**
 * The <code>Acceptor</code> class is responsible for binding a port for a <code>SocketServer</code>
 * instance and accepting client connections to it.
 * 
 */
public class Acceptor
{	
	private static final int CANT_CREATE_ACCEPT_SELECTOR_ERRMSG = 13550;

	private static final int CANT_BIND_ACCEPT_PORT_ERRMSG = 13551;

	private static final int ACCEPTOR_FAILED_ERRMSG = 13552;

	private static final int ACCEPTOR_INTERRUPTED_ERRMSG = 13555;

	/**
	 * Creates an <code>Acceptor</code> for the supplied <code>SocketServer</code>. 
	 * 
	 * @param server The <code>SocketServer</code> that this <code>Acceptor</code> services.
	 * @param id A unique identifier for this <code>Acceptor</code> that identifies the channel
	 * 		  for which it binds a port and accepts client connections.
	 * @param bindSocketAddress The <code>BindSocketAddress</code> this <code>Acceptor</code> will bind.
	 * @param socketSettings The <code>SocketSettings</code> this <code>Acceptor</code> will use to
	 * 		  configure sockets that are accepted.
	 */
	public Acceptor(final SocketServer server, final String id,
			final BindSocketAddress bindSocketAddress, final SocketSettings socketSettings) 
	{
		this.server = server;
		this.id = id;
		this.bindSocketAddress = bindSocketAddress;
		this.socketSettings = socketSettings;
	}
	
	//--------------------------------------------------------------------------
	//
	// Public Properties
	//
	//--------------------------------------------------------------------------
	
	// startable
	private final Object lock = new Object();
	
	private volatile boolean started;
	
	/**
     * Yields whether this <code>Acceptor</code> has been started.
     * 
     * @return true if the <code>Acceptor</code> has been started; otherwise, false.
     */
	public boolean isStarted()
	{
		return started;
	}
	
	/**
     * Starts the <code>Acceptor</code>. After the <code>Acceptor</code> is started, 
     * its bound port is ready to accept client connections and screen them for
     * acceptance.
     */
	public void start()
	{
		// Start and stop share this lock, so a stop cannot interleave with a start that is still
		// waiting for the bind result.
		synchronized (lock)
		{
			if (started)
			{
            	return;
            }
			
			if (Log.isDebug())
			{
            	Log.getLogger(server.getLogCategory()).debug("Acceptor '"
            			+ id + "' for SocketServer '" + server.getId() + "' is starting.");
            }
			
			// Create the Selector for the Acceptor.
			try
			{
            	// The selector is opened before the thread starts because the thread registers the
            	// server channel with it right after binding.
            	acceptSelector = Selector.open();
			}
			catch (IOException e)
			{
            	LocalizedException le = new LocalizedException();
            	le.setMessage(CANT_CREATE_ACCEPT_SELECTOR_ERRMSG, new Object[]{server.getId()});
            	le.setRootCause(e);
            	throw le;
            }
			
			// Cache the maximum allowed connection count from the SockerServer.
			maxConnectionCount = server.getMaxConnectionCount();
			
			// Initialize and start the accept thread.
			final CountDownLatch startedSignal = new CountDownLatch(1);
			acceptThread  = new AcceptThread(startedSignal);
			acceptThread.setName(server.getId() + "-" + id + "-port-" + bindSocketAddress.getPort());
			int acceptPriority = server.getAcceptPriority();
			// A value of -1 means no acceptor priority was configured, so the server default is
			// used.
			if (acceptPriority == -1)
				acceptPriority = server.getDefaultThreadPriority();
			acceptThread.setPriority(acceptPriority);
			acceptThread.start();
			
			// Wait for the accept thread to signal it has started successfully.
			try
			{
            	// The thread counts the latch down either after a successful bind and register or
            	// after a failure, so this wait ends in both cases.
            	startedSignal.await();
            	
            	// Rethrow exception if the AcceptThread ran into issues binding or accepting client connections.
            	if (acceptThread.acceptThreadException != null)
            		throw acceptThread.acceptThreadException;
            }
			catch (InterruptedException e)
			{
            	LocalizedException le = new LocalizedException();
            	le.setMessage(ACCEPTOR_INTERRUPTED_ERRMSG, new Object[]{server.getId()});
            	throw le;
            }
			
			// Set only after a clean start; if binding failed the exception above leaves started
			// false, so start may be called again.
			started = true;
			
			if (Log.isDebug())
			{
				Log.getLogger(server.getLogCategory()).debug("Acceptor '"
            	        + id + "' for SocketServer '" + server.getId()
						+ "' has started and is running at priority " + acceptThread.getPriority() + ".");
            }
		}
	}
	
	/**
     * Stops the <code>Acceptor</code>. After the <code>Acceptor</code> is stopped, 
     * its bound port is closed. Clients already connected are unaffected by this operation.
     */
	public void stop()
	{
		synchronized (lock)
		{
			if (!started)
			{
            	return;
            }
			
			if (Log.isDebug())
			{
            	Log.getLogger(server.getLogCategory()).debug("Acceptor '"
            	        + id + "' for SocketServer '" + server.getId() + "' is stopping.");
            }
			
			// Clearing the flag alone is not enough, because the thread may be blocked in
			// select(); the wakeup makes it re-check the flag.
			acceptThread.accepting = false;
			acceptSelector.wakeup();
			try
			{
            	// An interrupt here is swallowed and the stop continues, so the selector may be
            	// closed while the thread is still finishing.
            	acceptThread.join();
            }
			catch (InterruptedException ignore)
			{
				
			}
			
			try
			{
            	// The thread closes the server socket channel in its finally block; only the
            	// selector is closed here.
            	acceptSelector.close();
			}
			catch (IOException e)
			{
				if (Log.isWarn())
				{
            	    Log.getLogger(server.getLogCategory()).warn("Acceptor '" + id + "' for SocketServer '"
            	            + server.getId() + "' generated an exception closing its accept selector.", e);
                }
            }
			
			started = false;
			
			if (Log.isDebug())
			{
            	Log.getLogger(server.getLogCategory()).debug("Acceptor '"
            	        + id + "' for SocketServer '" + server.getId() + "' has stopped.");
            }
		}
	}
	
	//--------------------------------------------------------------------------
	//
	// Private Properties
	//
	//--------------------------------------------------------------------------

	private Selector acceptSelector;

	private AcceptThread acceptThread;

	private final BindSocketAddress bindSocketAddress;

	private final String id;

	private int maxConnectionCount;

	private final SocketServer server;

	private ServerSocketChannel serverSocketChannel;

	private final SocketSettings socketSettings;
	
	//--------------------------------------------------------------------------
	//
	// Inner Classes
	//
	//--------------------------------------------------------------------------
	
	class AcceptThread extends Thread
	{
		private final CountDownLatch startedSignal;
		
		public AcceptThread(final CountDownLatch startedSignal)
		{
			// Save the latch the Acceptor waits on for signaling acceptor thread has started or failed.
			this.startedSignal = startedSignal;
		}
		
		/**
		 * Written by the Acceptor thread in stop() and read by this thread's loop, hence volatile.
		 */
		public volatile boolean accepting;

		/**
		 * Written before the latch is counted down, so the starting thread sees it after await()
		 * returns.
		 */
		public volatile LocalizedException acceptThreadException;
		
		public void run()
		{
			try
			{
	            bind(new InetSocketAddress(bindSocketAddress.getAddress(), bindSocketAddress.getPort()));
            
	            // Now that the port is bound, associate the ServerSocketChannel with the accept selector.
	            serverSocketChannel.register(acceptSelector, SelectionKey.OP_ACCEPT);
	            
	            // The flag is set before the signal, so a stop() right after start() returns
	            // is not overwritten.
	            accepting = true;
	            // Signal acceptor the thread has started and successfully bound its port.
	            startedSignal.countDown();
	            
            	while (accepting)
				{
					// select() returns 0 after a wakeup from stop(), so the loop re-checks the
					// accepting flag without touching any keys.
					if (acceptSelector.select() > 0)
					{
						for	 (final SelectionKey key : acceptSelector.selectedKeys())
						{
							try
							{
			                    if (key.isAcceptable())
								{
									final ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
									// The channel is non-blocking, so accept may return null when
									// another thread or event already took the pending connection.
									final SocketChannel clientSocketChannel = ssc.accept();
									if (clientSocketChannel != null)
									{		    	        		
										// Does the socket server block new connections after reaching 
										// its maximum allowed connection count? (-1 means no limit)
										if ((maxConnectionCount != -1
												&& server.getConnectionCount() >= maxConnectionCount))
										{			    		
											try
											{
												if (Log.isWarn())
												{
		                                			Log.getLogger(server.getLogCategory()).warn(
		                                			        "Acceptor '" + id + "' for SocketServer '" + server.getId()
		                                			        + "' will deny connection request from '" + 
		                                			        clientSocketChannel.socket().getRemoteSocketAddress() +
		                                			        "' because the server is at its maximum allowed connection count."
		                                			        );
		                                		}
												// The denied client is closed before it is ever
												// registered, so it never counts toward the
												// connection total.
												clientSocketChannel.close();
                                            }
											catch (IOException e)
											{
												if (Log.isWarn())
												{
		                                		    Log.getLogger(server.getLogCategory()).warn("Acceptor '" 
		                                		            + id + "' for SocketServer '" + server.getId() 
		                                                    + "' generated an exception closing a client connection.", e
		                                                    );
		                                		}
										    }
											// Don't register it; just close it. SocketServer is at 
											// its maximum allowed connection capacity. 
			                          
										}
										else if (server.screenSocketConnection(clientSocketChannel))
										{	    	        		

											// Configure the socket settings of the accepted client connection.
											if (socketSettings != null)
											{
				                           		socketSettings.configureSocket(clientSocketChannel.socket());	 
											}
			
											server.registerSocketConnection(clientSocketChannel);
											// The count is incremented only after registration; a
											// connection rejected by screening is closed and never
											// counted.
											server.incrementConnectionCount();
										}
										else
										{
				                            try
											{
												clientSocketChannel.close();
                                            }
											catch (IOException e)
											{
												if (Log.isWarn())
												{
		                                		    Log.getLogger(server.getLogCategory()).warn("Acceptor '" 
		                                		            + id + "' for SocketServer '" + server.getId() 
		                                                    + "' generated an exception closing a client connection.", e
		                                                    );
		                                		}
										    }
			
											// The connection was rejected by the screening; it has been closed.
											
										}
								    }
			                    }
								else if (Log.isDebug())
								{
            		              Log.getLogger(server.getLogCategory())
            		              	.debug("Acceptor '" + id + "' for SocketServer '" 
            		              			+ server.getId() +
            		                "' received a spurious SelectionKey that is not acceptable: " + key);
                            	}
							}
							catch (CancelledKeyException ignore)
							{
							}
			            }
					    // Must clear the concurrent set to avoid retaining stale keys for futures select calls that would cause
					    // revisits most likely resulting in a cancelled key ...
					    acceptSelector.selectedKeys().clear();			            
					} 
	            }
            }
			catch (Throwable t)
			{
				if (Log.isError())
				{
                    Log.getLogger(server.getLogCategory()).error("Acceptor '" 
                            + id + "' for SocketServer '" + server.getId() 
                            + "' failed.", t
                            );
                }
				
				if (t instanceof LocalizedException)
				{
					acceptThreadException = (LocalizedException)t;
				}
				else
				{
					LocalizedException le = new LocalizedException();
					le.setMessage(ACCEPTOR_FAILED_ERRMSG, new Object[]{server.getId()});
					le.setRootCause(t);
					acceptThreadException = le;
				}
				
				// Signal acceptor the thread has started or failed.
				startedSignal.countDown();
            }
			finally
			{
				// Runs on both normal exit and failure, so the bound port is always released when
				// the thread ends.
				if (serverSocketChannel != null)
				{
					try
                    {
						serverSocketChannel.close();
				    }
                    catch (IOException e)
				    {
                    	if (Log.isWarn())
                    	{
                    	    Log.getLogger(server.getLogCategory()).warn("Acceptor '" + id + "' for SocketServer '"
                    	            + server.getId() + "' generated an exception closing its server socket.", e);
                        }
				    }
            	}
	    	}
        }
	
		/**
		 * Tries a bind without address reuse first, then retries with reuse enabled. Only if both
		 * fail does it throw a LocalizedException, which carries the first failure as its root
		 * cause.
		 */
		private void bind(InetSocketAddress address) throws IOException
        {
	        serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			ServerSocket serverSocket = serverSocketChannel.socket();
			
			// First attempt to bind without address reuse.
			serverSocket.setReuseAddress(false);
			
			if (socketSettings != null)
			{
            	// The receive buffer size is set before binding so it applies to every socket this
            	// server socket accepts.
            	serverSocket.setReceiveBufferSize(socketSettings.getReceiveBufferSize());
            }

			// Bind this Acceptor's port.
			final int acceptBacklog = server.getAcceptBacklog();
			try {
			// A backlog of zero or less falls back to the platform default backlog.
			if (acceptBacklog > 0)
            {
            	serverSocket.bind(address, acceptBacklog);
            }
			else
			{
				serverSocket.bind(address);
			}
			if (Log.isDebug())
			{
            	Log.getLogger(server.getLogCategory()).debug("Acceptor '" 
            	        + id + "' for SocketServer '" + server.getId() 
            	        + "' has successfully bound '" + address
						+ "' to accept new client connections.");
            }
			
			return;
			}catch (IOException e)
            {
				if (Log.isWarn())
				{
					Log.getLogger("Configuration").warn("Failed to bind '" + address
							+ "'; retrying with address/port reuse enabled. If another endpoint has this port "
							+ "bound and this retry succeeds, client connections will only be handled by one "
							+ "endpoint leading to potential runtime errors for some clients.");
				}
				
				// A fresh channel is opened for the retry, and the failed channel is not closed
				// first.
				serverSocketChannel = ServerSocketChannel.open();
			    serverSocketChannel.configureBlocking(false);
				
				// Retry with address reuse enabled.
				serverSocket = serverSocketChannel.socket();				
                // With reuse enabled the bind may succeed while another endpoint holds the port,
                // which is what the warning above describes.
                serverSocket.setReuseAddress(true);
				if (socketSettings != null)
                	serverSocket.setReceiveBufferSize(socketSettings.getReceiveBufferSize());	
                
                try
				{
                	if (acceptBacklog > 0)
                		serverSocket.bind(address, acceptBacklog);
                	else
                		serverSocket.bind(address);
                
					if (Log.isDebug())
					{
            			Log.getLogger(server.getLogCategory()).debug("Acceptor '" 
            	    	    	+ id + "' for SocketServer '" + server.getId() 
								+ "' has successfully bound '" + address
                	       	 	+ "' to accept new client connections.");
            		}
				}				
				catch (IOException ioe)
				{
					LocalizedException le = new LocalizedException();
            		le.setMessage(CANT_BIND_ACCEPT_PORT_ERRMSG, new Object[]{server.getId(), Integer.toString(address.getPort())});
					le.setRootCause(e);
					throw le;
				}
			}
        }
    }
}
