/*
 * Owns one TCP connection to address:port and wraps its streams in encrypted reader and writer
 * objects. The constructor starts a LaunchSender to the same host on port 987, and connect stops
 * it once the single connection attempt ends. Keys and encryption mode go to the reader and
 * writer, so they are set only after connect returns true. closeSocket tears the session down: it
 * interrupts and joins the registered threads except the caller, closes the socket, sends -2 to
 * every handler and calls the session callback. For that, setStateChecker, setThreads, setHandlers
 * and setCallback must all be called first.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class SocketManager 
{	
	private Socket						socket					= null;
	private String 						address					;
	private int 						port					;
	private boolean						connectAttempted		= false;
	private ArrayList<Thread>			threads					= null;
	private static int					INT_SIZE				= 4;
	private EncryptedSocketReader		inputReader				= null;
	private EncryptedSocketWriter		outputWriter				= null;
	private byte[]						sendKey					;
	private byte[]						sendIv					;
	private byte[]						recvKey					;
	private byte[]						recvIv					;
	private LaunchSender				heartbeat				;
	private AtomicFlag					stateChecker			;
	private CompanionUtilDebugSetting	debugSetting			;
	ArrayList<CompanionProcess>	handlers;
	
	private ICompanionUtilSessionCallback sessionCallback;

	private static final int MAX_WRITE_RETRIES		= 5;
	private static final int MAX_CONNECT_RETRIES	= 5;
	private static final int RETRY_UNIT				= 1;

	
	/**
	 * The heartbeat starts here and keeps running until connect finishes, whether the connection
	 * succeeds or fails.
	 */
	SocketManager(String address, int port) {
		this.address								= address;
		this.port									= port;
		this.sendKey								= null;
		this.sendIv									= null;
		this.recvKey								= null;
		this.recvIv									= null;
		this.connectAttempted						= false;
		
		this.heartbeat								= new LaunchSender(address, 987);
		this.heartbeat.start();
	}
	
	private static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
	/**
	 * Returns the writer's result, or -1 after logging an IOException or CryptoException.
	 * outputWriter exists only after a successful connect.
	 */
	final int write(byte[] data) {
		int ret = -1;
		try {
			ret = outputWriter.write(data);
		} catch (IOException e) {
			CompanionUtilLogWriter.error(e.getMessage());
		} 	catch (CryptoException e) {
			CompanionUtilLogWriter.error(e.getMessage());
		}
		return ret;
	}
	
	final void setCallback(ICompanionUtilSessionCallback callback) {
		this.sessionCallback = callback;
	}
	
	
	
	final void setDebugSetting(CompanionUtilDebugSetting debugSetting) {
		this.debugSetting = debugSetting;
	}
	final void setStateChecker(AtomicFlag stateChecker) {
		this.stateChecker = stateChecker;
	}
	/**
	 * t is the calling thread; skipping it keeps the caller from interrupting itself or joining
	 * itself, which would wait forever. The stack trace is logged at verbose level to show who
	 * asked for the close.
	 */
	final void closeSocket(Thread t) {

		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		for (StackTraceElement element : stackTrace) {
			CompanionUtilLogWriter.verbose("  " + element.getClassName() + "#" + element.getMethodName() + "("
					+ element.getLineNumber() + ")");
		}

		// The teardown runs only when stateChecker.trySet() returns true.
		if (stateChecker.trySet()) {
			
			CompanionUtilLogWriter.debug("SocketManager close start.");
			if (socket != null) {
				// Threads are interrupted first and the socket is closed before the joins, so
				// threads blocked in sleep or in a socket read can return and the joins can
				// complete.
				for (Thread thread: threads){
					if(thread!=t){
						CompanionUtilLogWriter.verbose("thread.interrupt():"+thread.getName());
						thread.interrupt();
					}
				}
				
				try {
					if (socket != null) {
						socket.close();
						CompanionUtilLogWriter.debug("soket close");
					}
				} catch (IOException e) {
					CompanionUtilLogWriter.error(e.getMessage());
				}
				for(Thread thread: threads){
					if(thread!=t){
						try {
							CompanionUtilLogWriter.verbose("thread.join():"+thread.getName());
							thread.join();
						} catch (InterruptedException e) {
							CompanionUtilLogWriter.error("stopSession InterruptedException = " + e.getMessage());
						}
					}
				}
				
				// notify every handler that the session was force-closed
				for (CompanionProcess procCommand: handlers){
					procCommand.handleCommand(-2, null);
				}
				
				
				// Runs only after every other registered thread has finished and every handler has
				// seen -2.
				sessionCallback.socketCloseCallback();
				
				
				
				
				CompanionUtilLogWriter.debug("SocketManager close end.");
			} else {
				CompanionUtilLogWriter.verbose("SocketManager close already called");
			}
		}
	}
	
	final void setHandlers(ArrayList<CompanionProcess> handlers) {
		this.handlers = handlers;
	}
	
	/**
	 * isClosed is checked before isConnected because a Java socket keeps reporting connected after
	 * it has been closed.
	 */
	final boolean isAlive() {
		boolean ret = false;
		CompanionUtilLogWriter.verbose("SocketManager isAlive");
		if (socket == null) {
			CompanionUtilLogWriter.verbose("isSocketAlive socket null");
			ret = false;
		} else {
			if(socket.isClosed()) {
				CompanionUtilLogWriter.verbose("isSocketAlive socket closed");
				ret = false;
			} else {
				if(socket.isConnected()) {
					CompanionUtilLogWriter.verbose("isSocketAlive connected");
					ret = true;
				} else {
					CompanionUtilLogWriter.verbose("isSocketAlive not connected");
					ret = false;
				}
			}
		}
		return ret;
	}
	// Encryption is always switched on unless debug settings force it off.
	final void setEncryptoMode(boolean isEnable) {
			
			CompanionUtilLogWriter.debug(
					"SocketManager setEncryptoMode[true]");
		// Encryption is turned off only when all three hold: a debug setting exists, it is in
		// debug mode, and its encryption flag is false.
		if (debugSetting != null &&
			debugSetting.isDebug() == true &&
			debugSetting.isEncript() == false) {
			isEnable = false;
			inputReader.setEncryption(isEnable);
			outputWriter.setEncryption(isEnable);
            CompanionUtilLogWriter.warn("EncryptoMode Force off");
		} else {
			inputReader.setEncryption(true);
			outputWriter.setEncryption(true);
		}
	}
	
	final void setThreads(ArrayList<Thread> threads) {
		this.threads = threads;
	}
	
	/**
	 * The key and IV are stored even if the writer rejects them; a CryptoException is only logged.
	 */
	final void setSendKeys(byte[] key, byte[] iv) {
		this.sendKey									= key;
		this.sendIv										= iv;
		try {
			this.outputWriter.setKey(sendKey,sendIv);
		} catch (CryptoException e) {
			CompanionUtilLogWriter.error(e.getMessage());
		}
	}
	
	final void setRecvKeys(byte[] key, byte[] iv) {
		this.recvKey									= key;
		this.recvIv										= iv;
		try {
			this.inputReader.setKey(recvKey,recvIv);
		} catch (CryptoException e) {
			CompanionUtilLogWriter.error(e.getMessage());
		}
	}
	
	/**
	 * Synchronized, and only the first call tries to connect. Each attempt gets a 5 s connect
	 * timeout, with a 1 s sleep before every attempt but the first. In the worst case, attempts
	 * start at about 0, 6, 12, 18 and 24 s, so the call can last about 29 s.
	 */
	final boolean connect() {
		boolean ret = false;
		long start;
		int i;
		synchronized (this) {
			if (connectAttempted == false) {
				connectAttempted	= true;
				CompanionUtilLogWriter.debug("SocketManager connect start");
				start						= System.currentTimeMillis();
				long	now					= start;
				// retry for at most 25 seconds and MAX_CONNECT_RETRIES attempts
				for (i = 0; now - start < 25*1000 && i < MAX_CONNECT_RETRIES; i++, now = System.currentTimeMillis()) {
					try {
						if (start != now) {
							sleep(RETRY_UNIT*1000);
						}
						// Each attempt uses a fresh Socket; the failed one is closed below.
						socket = new Socket();
						InetSocketAddress sockAddr = new InetSocketAddress(address, port);
						try {
							socket.connect(sockAddr, 5*1000);
							CompanionUtilLogWriter.debug("socket.connect done");
							inputReader			= new EncryptedSocketReader(socket.getInputStream());
							outputWriter		= new EncryptedSocketWriter(socket.getOutputStream());
							ret					= true;
							break;
						} catch (SocketTimeoutException ste) {
							CompanionUtilLogWriter.error("connect timeout");
						} catch (IOException ioe) {
							CompanionUtilLogWriter.error("can not connect socket (IOException)");
						}
						try {
							socket.close();
						} catch (IOException ioe) {
							CompanionUtilLogWriter.error("socket.close (IOException)");
						}
					} catch (InterruptedException e) {
						CompanionUtilLogWriter.debug("SOCKET_CONNECT_RETRY SLEEP Interrupted)");
						break;
					}
				}
				// A failed connect leaves socket null, so isAlive reports false and later connect
				// calls return false.
				if (ret == false) {
					socket	= null;
				}
				this.heartbeat.stop();
				
			} else {
				// Later calls never retry; they only report whether the first call produced a
				// socket.
				if (socket == null) {
					CompanionUtilLogWriter.verbose("SocketManager connect already called result = false");
					ret			= false;
				} else {
					CompanionUtilLogWriter.verbose("SocketManager connect already called result = true");
					ret			= true;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Passes the current thread so closeSocket neither interrupts nor joins the thread that
	 * detected the timeout.
	 */
	final void onServerTimeout() {
		CompanionUtilLogWriter.debug("Server Status Timeout");
		closeSocket(Thread.currentThread());
	}
	
	
	
	/**
	 * Returns the reader's result, or -1 after logging a CryptoException or IOException. It needs
	 * a prior successful connect.
	 */
	final int read(byte[] buffer) {
		int ret = -1;
		try {
			ret = this.inputReader.read(buffer);
		} catch (CryptoException e) {
			CompanionUtilLogWriter.error(e.getMessage());
		} 	catch (IOException e) {
			CompanionUtilLogWriter.error(e.getMessage());
		} 
		return ret;
	}
}
