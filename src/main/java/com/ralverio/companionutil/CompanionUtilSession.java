/*
 * Runs one connection to a server at a given address and port using three threads. The dispatcher
 * reads from the socket, builds a packet from the command id found at offset 4, and puts it on a
 * bounded queue. The send thread connects, starts the login, then hands each queued packet to
 * every handler in turn. The polling thread sends a status command every ten seconds. The
 * caller-facing methods forward a numbered command to one handler; the handlers share the socket
 * manager, the handler list and the callback. setCallback has to come before startSession, and all
 * three loops run only while the shared state flag is clear.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CompanionUtilSession {

    /**
     * The dispatcher reads into one buffer of 5120 bytes and parses each read's bytes as one
     * packet starting at offset 0.
     */
    private static int bufferSize = 5 * 1024;

    private ICompanionUtilSessionCallback callback;

    private DispatcherThread dispatcherThread = null;

    private SendThread sendThread = null;

    private PollingThread pollingThread = null;

    /**
     * This flag is passed to SocketManager through setStateChecker. Each thread loop tests it once
     * per iteration, so setting it stops a loop at its next check.
     */
    private AtomicFlag sessionState = new AtomicFlag();

    private CompanionProcess loginHandler = new LoginHandler();

    private CompanionProcess bootHandler = new BootProcess();

    private CompanionProcess oskHandler = new OskHandler();
    
    private CompanionProcess pollingHandler = new ProcStatusHandler();

    private StandbyHandler standbyHandler = new StandbyHandler();

    private RemoteControlHandler remoteControlHandler = new RemoteControlHandler();
    
    private ExtraHandler extraHandler = new ExtraHandler();

    /**
     * This same list is given to every handler as procList and to SocketManager. Each packet and
     * the constructor's initial command visit the handlers in the order they are added below.
     */
    private ArrayList<CompanionProcess> handlers;

    private CompanionUtilDebugSetting debugSetting = null;

    private SocketManager socketClient = null;

    /**
     * The queue holds at most 100 packets. When it is full, the dispatcher's put blocks, so socket
     * reading pauses until the send thread takes one.
     */
    private LinkedBlockingQueue<CompanionUtilPacket> packetQueue = new LinkedBlockingQueue<CompanionUtilPacket>(100);

    CompanionUtilSession(String ipAddr, int portNum) {

        this.sessionState.reset();
        
        this.handlers = new ArrayList<CompanionProcess>();

        this.handlers.add(this.loginHandler);
        this.handlers.add(this.bootHandler);
        this.handlers.add(this.oskHandler);
        this.handlers.add(this.pollingHandler);
        this.handlers.add(this.standbyHandler);
        this.handlers.add(this.remoteControlHandler);
        this.handlers.add(this.extraHandler);
        
        this.socketClient = new SocketManager(ipAddr, portNum);

        for (CompanionProcess handler: this.handlers) {
            // Command -1 reaches each handler before this loop assigns its procList and sender.
            handler.handleCommand(-1, null);
            handler.procList = this.handlers;
            handler.sender = this.socketClient;
        }

        this.socketClient.setHandlers(handlers);
    }

    /**
     * Sets logging level.
     * @param level logging level
     */
    static void setLogLevel(int level) {

        CompanionLogger.getInstance().setLevel(level);
    }

    /**
     * Each of these methods maps a call onto one handler's numbered command. The numbers are per
     * handler, so 11 means gameBoot2 to bootHandler but oskChgStr to oskHandler.
     */
    void bootDialogCancel2(Object userId) {
        CompanionUtilLogWriter.debug("bootDialogCancel2 start");
        this.bootHandler.handleCommand(13, userId);
    }

    void gameBoot(ArrayList<String> params) {

        CompanionUtilLogWriter.debug("sendCommand start");
        this.bootHandler.handleCommand(10, params);
    }

    void gameBoot2(Object userId) {

        CompanionUtilLogWriter.debug("sendCommand start");
        this.bootHandler.handleCommand(11, userId);
    }

    void gameBootReset() {

        CompanionUtilLogWriter.debug("gameBootReset start");
        this.bootHandler.handleCommand(12, null);
    }

    boolean isSocketAlive() {

        return this.socketClient.isAlive();
    }

    void logout() {

        CompanionUtilLogWriter.debug("logout start");
        this.loginHandler.handleCommand(14, null);
    }

    void oskChgStr(Object codes) {

        CompanionUtilLogWriter.debug("oskChgStr start");
        this.oskHandler.handleCommand(11, codes);
    }

    void oskControl(Object inputInfo) {

        CompanionUtilLogWriter.debug("oskControl start");
        this.oskHandler.handleCommand(12, inputInfo);
    }

    void oskStart() {

        CompanionUtilLogWriter.debug("oskStart start");
        this.oskHandler.handleCommand(10, null);
    }

    void remoteControlRequest(Object param) {

        CompanionUtilLogWriter.debug("remoteControlRequest start");
        this.remoteControlHandler.handleCommand(10, param);
    }

    void retryLogin() {

        CompanionUtilLogWriter.debug("retryLogin start");
        this.loginHandler.handleCommand(13, null);
    }

    /**
     * Within this class, this is where the handlers and SocketManager receive the callback.
     * startSession reads the callback, and the dispatcher calls it without a null check when
     * connecting fails.
     */
    void setCallback(ICompanionUtilSessionCallback callback) {

        this.callback = callback;

        for (CompanionProcess handler: this.handlers) {
            handler.callback = this.callback;
        }

        this.socketClient.setCallback(this.callback);
    }

    void standbyRequest() {

        CompanionUtilLogWriter.debug("standbyRequest start");
        this.standbyHandler.handleCommand(10, null);
    }

    void standbyResetRequest() {

        CompanionUtilLogWriter.debug("standbyResetRequest start");
        this.standbyHandler.handleCommand(11, null);
    }

    void startSession() {

        CompanionUtilLogWriter.debug("startSession start");

        // Debug settings come only through the callback. With debug on and an application version
        // other than -1, the version reaches loginHandler as command 12 before the threads start,
        // and so before SendThread issues login command 10.
        if (this.callback != null) {
            this.debugSetting = this.callback.loadDebugSettings();
            if (this.debugSetting != null ) {
                    if (debugSetting.isDebug() && debugSetting.getApplicationVersion() != -1) {
                    this.loginHandler.handleCommand(12, new Integer(this.debugSetting.getApplicationVersion()));
                }
            }
        }

        // The debug setting is passed even when it is null, so SocketManager has none unless a
        // callback supplied one.
        this.socketClient.setDebugSetting(this.debugSetting);
        this.socketClient.setStateChecker(this.sessionState);

        this.dispatcherThread = new DispatcherThread();
        this.sendThread = new SendThread();
        this.pollingThread = new PollingThread();

        ArrayList<Thread> threads =  new ArrayList<Thread>();
        threads.add(this.dispatcherThread);
        threads.add(this.sendThread);
        threads.add(this.pollingThread);
        
        // SocketManager receives all three threads. Each thread passes itself to closeSocket when
        // it finishes, while stopSession passes null.
        this.socketClient.setThreads(threads);

        // Both DispatcherThread and SendThread call connect, so SocketManager.connect is entered
        // from two threads.
        this.dispatcherThread.start();
        this.sendThread.start();
        this.pollingThread.start();

    }

    void stopSession() {

        CompanionUtilLogWriter.debug("stopSession start");

        // Login command 11 runs on the caller's thread first, and then the socket is closed.
        this.loginHandler.handleCommand(11, null);
        
        this.socketClient.closeSocket(null);
    }

    final class DispatcherThread extends Thread {

        @Override
        public final void run() { /* Dispatcher */

            CompanionUtilLogWriter.debug("start DispacherThread");

            // This one buffer is reused for every read; each packet gets its own copy below.
            byte[] buff = new byte[CompanionUtilSession.bufferSize];
            boolean isConnected = false;

            isConnected = CompanionUtilSession.this.socketClient.connect();

            if (isConnected) {
                while (CompanionUtilSession.this.sessionState.isClear()) {
                    // NULL is OK.
                    CompanionUtilPacket packet = null;
                    int recvBytes = 0;

                    try {
                        recvBytes = CompanionUtilSession.this.socketClient.read(buff);
                        // A negative count breaks out of the loop and the socket is closed. Zero
                        // to seven bytes are ignored, because a command id needs bytes 4 to 7.
                        if (recvBytes >= 0) {
                            CompanionUtilLogWriter.debug("Recv: packet any");
                            
                            if (recvBytes >= 8) {
                                
                                // The copy lets the next read overwrite buff. getInt(4) is
                                // absolute, so the position that put leaves at the end does not
                                // affect it. For example, bytes 02 00 00 00 at offsets 4 to 7 give
                                // id 2, and constructors receive the buffer with that position.
                                ByteBuffer dataBuffer = ByteBuffer.allocate(recvBytes);
                                dataBuffer.put(ByteBuffer.wrap(buff, 0, recvBytes));
                                dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                int commandId = dataBuffer.getInt(4);

                                switch(commandId) {
                                case CompanionUtilPacket.ID_SHELLO:
                                    CompanionUtilLogWriter.debug("Recv: packet shello");
                                    packet = new CompanionUtilPacketSHello(dataBuffer);
                                    break;
                                // Buffer-size and screenshot results, and any unknown id, create
                                // no packet, so no handler ever sees them.
                                case CompanionUtilPacket.ID_BUFFER_SIZE_RESULT:
                                    CompanionUtilLogWriter.warn("Recv: packet BufferSizeResult");
                                    break;
                                case CompanionUtilPacket.ID_LOGIN_RESULT:
                                    CompanionUtilLogWriter.debug("Recv: packet LoginResult");
                                    packet = new CompanionUtilPacketLoginResult(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_LOGOUT_RESULT:
                                    CompanionUtilLogWriter.debug("Recv: packet LogoutResult");
                                    packet = new CompanionUtilPacketLogoutResult(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_BOOT_RESULT:
                                    CompanionUtilLogWriter.debug("Recv: packet BootResult");
                                    packet = new CompanionUtilPacketBootResult(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_BOOT_RESULT2:
                                    CompanionUtilLogWriter.debug("Recv: packet BootResult2");
                                    packet = new CompanionUtilPacketBootResult2(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_OSK_START_RESULT:
                                    CompanionUtilLogWriter.debug("Recv: packet PacketOSKStartResult");
                                    packet = new CompanionUtilPacketOSKStartResult(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_OSK_CHANGE_STRINGS:
                                    CompanionUtilLogWriter.debug("Recv: packet PacketOSKChangeStrings");
                                    packet = new CompanionUtilPacketOSKChangeStrings(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_OSK_CONTROL:
                                    CompanionUtilLogWriter.debug("Recv: packet OSKControl");
                                    packet = new CompanionUtilPacketOSKControl(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_SERVER_STATUS:
                                    CompanionUtilLogWriter.debug("Recv: packet ServerStatus");
                                    packet = new CompanionUtilPacketServerStatus(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_SCREEN_SHOT_RESULT:
                                    CompanionUtilLogWriter.warn("Recv: packet ScreenShotResult");
                                    break;
                                case CompanionUtilPacket.ID_SCREEN_STATUS:
                                    CompanionUtilLogWriter.debug("Recv: packet ScreenStatus");
                                    packet = new CompanionUtilPacketScreenStatus(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_HTTPD_STATUS:
                                    CompanionUtilLogWriter.debug("Recv: packet HttpdStatus");
                                    packet = new CompanionUtilPacketHttpdStatus(dataBuffer);
                                    break;
                                case CompanionUtilPacket.ID_STANDBY_RESULT:
                                    CompanionUtilLogWriter.debug("Recv: packet StandbyResult");
                                    packet = new CompanionUtilPacketStandbyResult(dataBuffer);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        else {
                            break;
                        }

                        // While the queue already holds 100 packets, put waits here.
                        if (packet != null) {
                            CompanionUtilSession.this.packetQueue.put(packet);
                        }

                    } catch(InterruptedException ie) {
                        // An interrupt or a malformed packet only drops that packet. The loop goes
                        // on while the flag stays clear.
                        CompanionUtilLogWriter.debug("DispacherThread InterruptedException = " + ie + "[" + ie.getMessage() + "]");
                    } catch (CompanionUtilPacketCreateException e) {
                        CompanionUtilLogWriter.warn("DispacherThread PacketCreateException");
                    }
                }
            }
            else {
                // When connecting fails, login failure is reported as ERR_NO_RESPONSE with 0
                // through the callback.
                CompanionUtilSession.this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NO_RESPONSE, 0));
            }
            
            CompanionUtilSession.this.socketClient.closeSocket(this);
        }
    }

    final class PollingThread extends Thread {

        /**
         * The interval is ten seconds, counted after each status command returns.
         */
        private static final int POLLING_INTERVAL_MS = 10 * 1000;
        
        @Override
        public final void run() { /* Polling Thread */

            while (CompanionUtilSession.this.sessionState.isClear()) {
                try {
                    // The status command is sent at once and then after every sleep. An interrupt
                    // ends polling for good, unlike in the dispatcher.
                    CompanionUtilSession.this.pollingHandler.handleCommand(10, null);
                    sleep(POLLING_INTERVAL_MS);
                }
                catch (InterruptedException ie) {
                    CompanionUtilLogWriter.debug("PolingThread Exception = " + ie + "["+ie.getMessage()+"]");
                    break;
                }
            }
       }
    }

    final class SendThread extends Thread {

        @Override
        public final void run() { /* Sender */

            CompanionUtilLogWriter.debug("SendThread start");

            boolean isConnected = false;
            try {
            	// On a failed connect, return leaves without reaching closeSocket below.
            	isConnected = CompanionUtilSession.this.socketClient.connect();
                if (!isConnected) {
                	return;
                }

                // Login command 10 is issued on this thread once connected, before any queued
                // packet is handled.
                CompanionUtilSession.this.loginHandler.handleCommand(10, null);

                while (CompanionUtilSession.this.sessionState.isClear()) {
                	// take blocks until a packet arrives, so setting the flag alone does not wake
                	// this thread; only a new packet or an interrupt does.
                	CompanionUtilPacket packet = CompanionUtilSession.this.packetQueue.take();

                    CompanionUtilLogWriter.verbose("packet take id[" + packet.getID() + "]");
                    
                    // Every packet goes to every handler, in list order, on this thread.
                    for (CompanionProcess handler: CompanionUtilSession.this.handlers) {
                    	handler.handlePacket(packet);
                    }
                }
            }
            catch(InterruptedException t) {
                CompanionUtilLogWriter.debug("SendThread InterruptedException = " + t.getMessage());
            }
            catch(Exception t) {
                CompanionUtilLogWriter.warn("SendThread Exception = " + t.getMessage());
            }

            CompanionUtilSession.this.socketClient.closeSocket(this);
        }
    }
}
