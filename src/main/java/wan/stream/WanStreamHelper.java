/*
 * Keeps a TCP session to a device at serverIp on port 20554, plus a UDP socket bound to local port
 * 24216, and hands framed packets to a MainListener. start() stores the credentials and launches
 * three pieces of work: the UDP setup task, a ConnectThread and a heartbeat task. ConnectThread
 * connects, sends the login packet and starts a WriteThread, then reads 40-byte headers and the
 * payloads that follow them. Outgoing commands pass through the synchronized IoCtrlQueue, and
 * WriteThread drains it only after the login response sets ioCtrlEnabled. stop() clears the flags
 * the threads poll, drops the queue and closes both sockets; failure counters past their
 * thresholds call stop() and report onSocketFailed.
 */
package wan.stream;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.tutk.IOTC.ChannelManagement;
import com.tutk.IOTC.Packet;

import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * WanStreamHelper - 远程连接流管理工具类
 * 
 * 职责：
 * 1. 管理与设备的TCP连接
 * 2. 维持心跳保持连接活跃
 * 3. 请求流
 * 4. 接收并处理网络数据包
 * 5. 线程管理与清理
 */
public class WanStreamHelper {

    // ==================== 私有工具类 ====================
    
    /**
     * 连接与接收线程 - 建立TCP连接并处理所有网络数据的接收和解析
     * 
     * 工作流：
     * 1. 从TCP读流中读取网络数据
     * 2. 解析数据包的魔数和命令类型
     * 3. 根据命令类型处理不同的数据
     * 4. 通过回调通知listener
     */
    private class ConnectThread extends Thread {
        /**
         * Volatile because requestStop() is called from the thread running startConnectThread,
         * while run() reads the flag in its receive loop.
         */
        private volatile boolean running = false;
        
        @Override
        public void run() {
            // Bounds the wait loop below: it breaks when count reaches 51, so after 49 sleeps of
            // 20 ms, about 0.98 s. A blocking connect() normally returns already connected, so the
            // loop usually exits at once.
            int count = 1;
            System.gc();
            running = true;
            // One 40-byte header buffer, reused and zeroed for every frame.
            byte[] head = new byte[40];
            try {
                // Kept in the outer field so stop(), called from any thread, can close it.
                mSocket = new Socket();
                mSocket.setReuseAddress(true);
                mSocket.connect(new InetSocketAddress(serverIp, 20554));
                // The OS may grant less than the requested 100 MB; the log line shows the size
                // actually in effect.
                mSocket.setReceiveBufferSize(1024 * 1024 * 100);// 100MB
                mSocket.setTcpNoDelay(true);
                Log.e("WanStreamHelper", " 配置 startWork getReceiveBufferSize ："+mSocket.getReceiveBufferSize() );
                if(mSocket!=null) {
                	while(!mSocket.isConnected()) {
                		Logger.log(" 配置 startWork  mSocket.isConnected()："+mSocket.isConnected());
                		if (++count > 50) {
                			break;
                		}
        				SystemClock.sleep(20);
                	}
                }
                if(mSocket!=null) {
                    mOutStream = mSocket.getOutputStream();//发送出去的线路
                    mInStream = mSocket.getInputStream();

                    try {
                        // The login packet is written directly, before WriteThread exists, so no
                        // queued command can go out ahead of it.
                        byte[] loginCmd = buildLoginPacket(account, password);
                        mOutStream.write(loginCmd);
                        mOutStream.flush();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    //启动命令发送线程
                    if(writeThread ==null){
                        writeThread = new WriteThread();
                    }else{
                        // The constructor already creates a WriteThread without starting it, so
                        // even the first connect takes this branch and replaces it after about 200
                        // ms of sleeps.
                        writeThread.requestStop();
                        SystemClock.sleep(100);
                        writeThread =null;
                        SystemClock.sleep(100);
                        writeThread = new WriteThread();
                    }
                    writeThread.start();
                }
            } catch (IOException e){
                // stop() clears isListening, so the receive loop below is skipped and run() ends
                // after the failure is reported, one second later.
                e.printStackTrace();
                WanStreamHelper.this.stop();
                SystemClock.sleep(1000);
                 if (mListener != null) {
                     Logger.log("Thread","===socketFailed exit===  socketFailed:"+e.getMessage());
                     mListener.onSocketFailed(serverIp);
                }

            }
            
            // Ends when stop() clears isListening or when requestStop() clears this thread's own
            // flag.
            while(isListening && running) {
                // Allocated fresh for each frame and handed to ReceivedPacket together with the
                // header; the magic, command, length and payload fields used below come from that
                // object.
                byte[] data = new byte[2048];
                try {
                    if(mInStream!=null) {
                        SystemClock.sleep(1);

                        Arrays.fill(head, (byte) 0);
                        // Waits until a whole 40-byte header is buffered, so the read below does
                        // not return in the middle of a header; continue loops back through the 1
                        // ms sleep.
                        if (mInStream.available()<40 ){
                            continue;
                        }
                        int ret = mInStream.read(head);
                        if (ret > 0){
                            ReceivedPacket p = new ReceivedPacket(head, data, 0);
                            // Only frames with this magic are dispatched, and any such frame
                            // resets the error counter shared with the 0x5A5A5A5A and exception
                            // paths.
                            if (p.magic == 0x71077407) {
                                errorCount = 0;
                                 // Resetting writeFailCount here means the heartbeat task's
                                 // threshold counts the keep-alives sent since the last heartbeat
                                 // response.
                                 if (p.command == 0x00010007) {
                                    // 心跳响应
                                        writeFailCount = 0;
                                } else if (p.command == 0x00010005) {
                                    // 登录响应
                                    ioCtrlEnabled = true;
                                     // The login response enables queue draining in WriteThread,
                                     // marks the session as streaming and answers with an
                                     // immediate keep-alive.
                                     streaming=true;
                                     try {
                                         byte[] heartBeat = buildKeepAlive();
                                         mOutStream.write(heartBeat);//关键
                                         mOutStream.flush();
                                     }catch (Exception e){
                                         e.printStackTrace();
                                     }
                                } else if (p.command == 0x00010011) {

                                     // Reads the payload in chunks of at most 2048 bytes, waiting
                                     // until each chunk is fully buffered, then copies it into
                                     // p.payload at the running offset. For example, a length of
                                     // 5000 is read as 2048, 2048 and 904. The loop also ends if
                                     // stop() clears isListening or nulls the socket or stream.
                                     if (p.length>0){
                                         int remaining = p.length;
                                         int targetOffset = 0;
                                         while (remaining>0 && isListening && mSocket!=null && mInStream!=null){
                                             byte[] audioData = null;
                                             if (remaining>2048){
                                                audioData = new byte[2048];
                                             } else{
                                                 audioData = new byte[remaining];
                                             }
                                             int audiosize = audioData.length;
                                             while (mInStream.available() < audiosize){
                                                 SystemClock.sleep(1);
                                             }
                                             int readCount = mInStream.read(audioData);
                                             if (readCount>0){
                                                 System.arraycopy(audioData, 0, p.payload, targetOffset,readCount);
                                                 targetOffset += readCount;
                                                 remaining = remaining - readCount;
                                             }
                                         }
                                         if (null!=mListener){
                                             mListener.onReceived(serverIp,p);
                                         }

                                     }
                                } else if (p.command == 0x0001000D) {
                                     // Same chunked read as the 0x00010011 branch, applied to
                                     // command 0x0001000D.
                                     if (p.length>0){
                                         int remaining = p.length;
                                         int targetOffset = 0;
                                         while (remaining>0 && isListening && mSocket!=null && mInStream!=null){
                                             byte[] audioData = null;
                                             if (remaining>2048){
                                                audioData = new byte[2048];
                                             } else{
                                                 audioData = new byte[remaining];
                                             }
                                             int audiosize = audioData.length;
                                             while (mInStream.available() < audiosize){
                                                 SystemClock.sleep(1);
                                             }
                                             int readCount = mInStream.read(audioData);
                                             if (readCount>0){
                                                 System.arraycopy(audioData, 0, p.payload, targetOffset,readCount);
                                                 targetOffset += readCount;
                                                 remaining = remaining - readCount;
                                             }
                                         }
                                         if (null!=mListener){
                                             mListener.onReceived(serverIp,p);
                                         }

                                     }
                                } else if (p.command == 0x00010001) {
                                     // Large payloads are read straight into p.payload in steps of
                                     // at most 2048 bytes; for example, 3000 is read as 2048 then
                                     // 952. Smaller payloads wait until the whole length is
                                     // buffered and are read in one call; for example, 100 bytes
                                     // waits for 100 available.
                                     if (p.length > 0) {
                                         if (p.length >= 2048){
                                        int remaining = p.length;
                                        int targetOffset = 0;
                                        while(remaining > 0 && isListening && mSocket!=null && mInStream!=null){
                                            int readsize = remaining>2048? 2048:remaining;
                                            if (mInStream.available()<readsize){
                                                SystemClock.sleep(1);
                                                continue;
                                            }
                                            int readCount = mInStream.read(p.payload, targetOffset, readsize);
                                            if (readCount>0){
                                                targetOffset = targetOffset+readCount;
                                                remaining = remaining-readCount;
                                            }
                                        }
                                         }else{
                                             while(mInStream.available() < p.length){ SystemClock.sleep(1); }
                                             mInStream.read(p.payload);
                                         }
                                        if (null!=mListener){
                                            mListener.onReceived(serverIp,p);
                                        }

                                     }
                                }
                            }
                            // 魔数为 0x5A5A5A5A 的包计入错误次数
                            if (p.magic == 0x5A5A5A5A) {
                                // Reset only by a frame carrying the 0x71077407 magic, so the
                                // limit counts such frames, together with exceptions, since the
                                // last valid frame.
                                errorCount++;
                                // The 701st increment triggers teardown; stop() clears
                                // isListening, so the loop ends after this iteration.
                                if (errorCount > 700) {
                                    errorCount = 0;
                                    WanStreamHelper.this.stop();
                                    Logger.log("Thread","===startRecive exit===  isListening:"+ isListening);
                                    if (mListener != null) {
                                        Logger.log("Thread","===socketFailed exit===  socketFailed:"+ isListening);
                                        mListener.onSocketFailed(serverIp);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions share the same counter, including those that follow once stop()
                    // has closed the streams. Each one is followed by a 10 ms sleep, so reaching
                    // 701 takes at least about 7 s.
                    errorCount++;
                    if (errorCount > 700) {
                        errorCount = 0;
                        WanStreamHelper.this.stop();
                        Logger.log("Thread","===startRecive exit===  isListening:"+ isListening);
                        if (mListener != null ) {
                            Logger.log("Thread","===socketFailed exit===  socketFailed:"+ isListening);
                            mListener.onSocketFailed(serverIp);
                        }
                    }
                    SystemClock.sleep(10);
                }

            }
            Logger.log("Thread","===startRecive exit===  isListening:"+ isListening);
        }
        
        /**
         * Only sets the flag; the thread ends at its next loop check.
         */
        public void requestStop() {
            running = false;
        }
    }

    /**
     * 写线程 - 独立的命令发送线程
     * 
     * 工作流：
     * 1. 从ioCtrlQueue读取待发送的命令
     * 2. 写入输出流发送给设备
     */
    private class WriteThread extends Thread {
        private volatile boolean running = false;
        
        @Override
        public void run() {
            System.gc();
            running = true;
            
            // Runs until this thread is interrupted or requestStop()/stop() clears its flag.
            while(!Thread.interrupted() && running) {
                if (!running) {
                    System.gc();
                    Logger.log("Thread", "===ThreadWriteFile exit===");
                    break;
                }

                // Idles while ioCtrlEnabled is false, which it is from start() until the login
                // response, or while stop() has nulled the queue.
                if(ioCtrlQueue != null && ioCtrlEnabled) {
                    try {
                        IoCtrlQueue.IoCtrlPacket packet = ioCtrlQueue.poll();
                        if (packet != null){
                            Logger.log("Thread", "===ioCtrlQueue write ===" + "mOutStream:" + mOutStream +
                                    "    IOCtrlType:" + packet.type + "    len:" + packet.data.length);
                            try{
                                // stop() may already have closed and nulled the stream.
                                if (mOutStream != null) {
                                    mOutStream.write(packet.data);
                                    mOutStream.flush();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // Pauses 23 ms after each poll, so at most about 43 commands go out per
                        // second.
                        SystemClock.sleep(23);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    SystemClock.sleep(100);
                }
            }
        }
        
        public void requestStop() {
            running = false;
        }
    }

    // ==================== IO控制数据包队列 ====================
    
    /**
     * IO控制队列 - 管理待发送的命令
     * 支持入队、出队、清空操作
     */
    public class IoCtrlQueue {
        /**
         * A raw LinkedList; every access goes through the synchronized methods below, which lock
         * the queue instance, so WriteThread and callers can share it.
         */
        LinkedList queue = new LinkedList();

        /**
         * Private, so only the enclosing helper creates queues.
         */
        private IoCtrlQueue() {
        }

        /**
         * WriteThread writes data as is; type only appears in its log line.
         */
        public class IoCtrlPacket {
            public IoCtrlPacket(int type, byte[] data) {
                this.type = type;
                this.data = data;
            }

            public int type; // Set to control type
            public byte[] data;
        }

        /**
         * 从队列中取出并移除第一个命令
         * @return 队列非空返回数据包，否则返回null
         */
        public synchronized IoCtrlPacket poll() {
            // Returns null rather than throwing when the queue is empty, which WriteThread treats
            // as nothing to send.
            return queue.isEmpty() ? null
                    : (IoCtrlPacket) queue.removeFirst();
        }

        /**
         * 将命令加入队列末尾
         * @param type 控制类型
         * @param data 命令数据
         */
        public synchronized void enqueue(int type, byte[] data) {
            queue.addLast(new IoCtrlPacket(type, data));
        }

        /**
         * 清空队列
         */
        public synchronized void clear() {
            queue.clear();
        }
    }

    /**
     * Both streams are set by ConnectThread, read by the writer, receiver and heartbeat threads,
     * and closed and nulled by stop().
     */
    private InputStream mInStream;
    private OutputStream mOutStream;
    private Socket mSocket;
    private DatagramSocket udpSocket;  // UDP 本地通信
    /**
     * The constructor always overwrites this default.
     */
    public String serverIp = "192.168.1.36";
    public int retryCount = 0;
    /**
     * Loop condition of the heartbeat task; cleared by stop().
     */
    public volatile boolean running = true;
    /**
     * Set when the heartbeat task starts and again on the login response; clearing it in stop()
     * makes the heartbeat task exit.
     */
    public volatile boolean streaming = false;
    /**
     * Guards start() against a second start and keeps ConnectThread's receive loop running.
     */
    public volatile boolean isListening = false;
    private String account;
    private String password;
    /**
     * Incremented before each keep-alive send and reset by each heartbeat response.
     */
    private int writeFailCount=0;

    long lastTime = 0;
    /**
     * Touched only by ConnectThread; counts 0x5A5A5A5A frames and exceptions since the last valid
     * frame.
     */
    private int errorCount = 0;
    /**
     * Gates WriteThread; false from start() until the login response, and cleared again by stop().
     */
    private volatile boolean ioCtrlEnabled=false;

    WriteThread writeThread;
    ConnectThread connectThread;
    /**
     * 消息队列
     */
    public IoCtrlQueue ioCtrlQueue;
    private Context ctx;

    /**
     * 回调接口
     */
    private MainListener mListener;

    /**
     * 构造函数
     * @param context 应用上下文
     * @param serverIp 设备 IP
     * @param listener 主监听器
     */
    public WanStreamHelper(final Context context, String serverIp, MainListener listener) {
        // 服务器地址处理
        if (serverIp.startsWith("0.0.0")||NetUtils.isInvalidIp(serverIp)) {
            // Addresses beginning with 0.0.0, or ones NetUtils.isInvalidIp rejects, are replaced
            // by a fixed fallback address.
            serverIp = "192.168.88.1";
        }
        this.serverIp = serverIp;
        this.ctx = context;
        
        // 初始化消息队列和读写线程
        if (ioCtrlQueue == null) {
            // The threads created here are not started; startConnectThread and ConnectThread both
            // replace their instances before starting.
            ioCtrlQueue = new IoCtrlQueue();
        }
        if (writeThread == null) {
            writeThread = new WriteThread();
        }
        if (connectThread == null) {
            connectThread = new ConnectThread();
        }
        
        ioCtrlQueue.clear();
        
        // 设置监听器
        mListener = listener;
    }
    
    /**
     * 构建TCP保活命令包
     * @return 保活命令字节数组 (20字节)
     */
    private byte[] buildKeepAlive() {
        // A 20-byte frame: magic at offset 0, command at 4 and a zero length at 8, each written
        // with Packet.intToByteArray_Little; bytes 12 to 19 stay zero.
        byte[] cmd = new byte[20];
        
        // 设置魔数：0x71077407
        System.arraycopy(Packet.intToByteArray_Little(0x71077407), 0, cmd, 0, 4);
        
        // 设置命令类型：0x00010006
        System.arraycopy(Packet.intToByteArray_Little(0x00010006), 0, cmd, 4, 4);
        
        // 设置参数/数据长度：0x00000000
        System.arraycopy(Packet.intToByteArray_Little(0), 0, cmd, 8, 4);
        
        return cmd;
    }


    /**
     * 通过 UDP 发送 iRequestStartupTcpServer 请求
     */
    private void sendUdpWakeup() {
        // Does nothing until startLanSocket's background task has opened the socket, or after
        // stop() has closed it.
        if (null == udpSocket || udpSocket.isClosed()) {
            return;
        }

        try {
            // A 16-byte datagram with only the first two bytes set, sent to port 24216, the same
            // port bound locally.
            byte[] sendBuf = new byte[16];
            sendBuf[0] =  (byte)0xA8;
            sendBuf[1] =   0x16;

            InetAddress addr = InetAddress.getByName(serverIp);
            DatagramPacket packet = new DatagramPacket(sendBuf, sendBuf.length, addr, 24216);
            
            Logger.log(" 配置 iRequestStartupTcpServer  "+ NetUtils.toHex(sendBuf,sendBuf.length));
            udpSocket.send(packet);

        } catch (Exception e) {
            // Send failures are only printed; the TCP connection attempt goes ahead regardless.
            e.printStackTrace();
        }
    }
    
    /**
     * 构建TCP登录命令包
     * @param account 登录账号
     * @param password 登录密码
     * @return 登录命令字节数组 (84字节)
     */
    private byte[] buildLoginPacket(String account, String password) {
        // 84 bytes: the 20-byte header plus the 64 bytes its length field declares. Account and
        // password each get a 32-byte slot at offsets 20 and 52; longer values are cut to 32 bytes
        // and shorter ones keep zero padding.
        byte[] cmd = new byte[84];
        
        // 设置魔数：0x71077407
        System.arraycopy(Packet.intToByteArray_Little(0x71077407), 0, cmd, 0, 4);
        
        // 设置命令类型：0x00010004
        System.arraycopy(Packet.intToByteArray_Little(0x00010004), 0, cmd, 4, 4);
        
        // 设置参数/数据长度：0x00000040
        System.arraycopy(Packet.intToByteArray_Little(64), 0, cmd, 8, 4);
        
        // 准备用户名和密码的字节数组
        byte[] accountBytes = account.getBytes();
        // getBytes() uses the platform default charset, so the slot limits count encoded bytes,
        // not characters.
        byte[] passwordBytes = password.getBytes();
        
        // 复制账号到偏移20处
        if (accountBytes.length >= 32) {
            System.arraycopy(accountBytes, 0, cmd, 20, 32);
        } else {
            System.arraycopy(accountBytes, 0, cmd, 20, accountBytes.length);
        }
        
        // 复制密码到偏移52处
        if (passwordBytes.length >= 32) {
            System.arraycopy(passwordBytes, 0, cmd, 52, 32);
        } else {
            System.arraycopy(passwordBytes, 0, cmd, 52, passwordBytes.length);
        }
        // The password is masked in the log; the account is logged as given.
        Logger.log(" 配置 loginTcpServer account："+account+"   password：***");

        return cmd;
    }
    
    /**
     * 请求启动单流（仅请求单个流）
     * @param channel 流ID (0, 1 等)
     */
    public void requestStream(int channel){
        // Sends the UDP datagram, then queues a stream-start command that goes out only after the
        // login response. The channel is normalised: 1 stays 1, and anything else, for example 2,
        // becomes 0.
        sendUdpWakeup();
        if(ioCtrlQueue != null) {
            ioCtrlQueue.enqueue(0, buildStreamStartPacket(channel==1?1:0));
        }
    }
    public synchronized void startConnectThread(String account,String password) {
        if (null == connectThread){
            connectThread = new ConnectThread();
        }else{
            // The old thread is only flagged, not joined; it keeps running until its loop next
            // checks the flag, while the new one starts after 300 ms.
            connectThread.requestStop();
            SystemClock.sleep(200);
            connectThread =null;
            SystemClock.sleep(100);
            connectThread = new ConnectThread();
        }
        // The account and password parameters are not used here; ConnectThread reads the fields
        // start() stored.
        connectThread.start();
    }
    public synchronized void startLanSocket(){
        // Runs on TaskExecutor.executor, so the UDP socket may not exist yet when start() returns.
        TaskExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                // 创建UDP
                try {
                    // Created unbound so that setReuseAddress can take effect before bind, as the
                    // DatagramSocket API requires.
                    udpSocket = new DatagramSocket(null);
                    udpSocket.setReuseAddress(true);
                    udpSocket.bind(new InetSocketAddress(24216));
                    sendUdpWakeup();
                    // Registers the bound UDP socket with ChannelManagement for this server;
                    // stop() unregisters it.
                    ChannelManagement.getInstance().setSocketModeLan(serverIp, udpSocket, serverIp);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public synchronized void startHeartbeatLoop(){
        TaskExecutor.executor.execute(new Runnable() {//心跳
            @Override
            public void run() {
                // Set before the loop so the task keeps waiting while the TCP stream is still null
                // during connect.
                streaming = true;
                final int heartbeatInterval = 20;
                int headCount = 0;
                while (running) {
                    if (mOutStream!=null && streaming) {
                        // Ticks every 50 ms, and only ticks with an open stream count, so a
                        // keep-alive goes out on the first counted tick and then every 20th, about
                        // once per second.
                        if (headCount++ % heartbeatInterval == 0) {
                            try {
                                writeFailCount++;
                                byte[] heartBeat = buildKeepAlive();
                                mOutStream.write(heartBeat);//关键
                                mOutStream.flush();
                            }catch (Exception e){
                                e.printStackTrace();
                                // Teardown happens only when a write throws after more than 10
                                // keep-alives have been sent since the last heartbeat response.
                                if (writeFailCount>10){
                                    writeFailCount = 0;
                                    stop();
                                    SystemClock.sleep(300);
                                     if (mListener != null) {
                                        Logger.log("Thread","===socketFailed exit===  socketFailed:"+ isListening);
                                        mListener.onSocketFailed(serverIp);
                                     }
                                }
                            }
                        }
                    }else{
                        // Exits once stop() clears streaming; while streaming is set and the
                        // stream is null, the loop just keeps sleeping.
                        if (!streaming){
                            break;
                        }
                    }

                    SystemClock.sleep(50);
                }
            }
        });
    }
    /**
     * 构建流启动命令包
     * @param channel 流ID (0, 1 等)
     * @return 命令字节数组 (20字节)
     */
    public byte[] buildStreamStartPacket(int channel) {
        // Same 20-byte header layout as the keep-alive, with the channel in byte 13; the cast
        // keeps the low 8 bits, so 257 is sent as 1.
        byte[] cmd = new byte[20];
        
        // 设置魔数：0x71077407
        System.arraycopy(Packet.intToByteArray_Little(0x71077407), 0, cmd, 0, 4);
        
        // 设置命令类型：0x00010000
        System.arraycopy(Packet.intToByteArray_Little(0x00010000), 0, cmd, 4, 4);
        
        // 设置参数/数据长度：0x00000000
        System.arraycopy(Packet.intToByteArray_Little(0), 0, cmd, 8, 4);
        
        // 设置流ID：偏移13处
        cmd[13] = (byte) channel;
        Logger.log(" 配置 startStreamTcpServer " + NetUtils.toHex(cmd,20));
        
        return cmd;
    }
    
    /**
     * 队列化执行流启动命令
     * @param channel 流ID
     */
    public void queueStreamStart(int channel) {
        // Unlike requestStream, sends no UDP datagram and passes the channel through unchanged;
        // nothing is queued after stop() until start() runs again.
        if(ioCtrlQueue != null) {
            ioCtrlQueue.enqueue(0, buildStreamStartPacket(channel));
        }
    }

    /**
     * 启动流接收
     * @param account 登录账号
     * @param password 登录密码
     */
    public synchronized void start(String account, String password) {
        // Repeated calls do nothing until stop() clears isListening.
        if(isListening) return;

        // Stops queue draining until the new session's login response arrives.
        ioCtrlEnabled=false;
        // Needed because stop() nulls the queue.
        if (ioCtrlQueue == null) {
            ioCtrlQueue = new IoCtrlQueue();
        }

        running = true;
        isListening = true;
        try{

            this.account =  account;
            this.password =  password;

            // Order of launch: the UDP task runs asynchronously, the connect thread starts, and
            // the heartbeat task waits until ConnectThread sets mOutStream.
            startLanSocket();
            startConnectThread(account, password);


            startHeartbeatLoop();

            Logger.log(" 配置 startWork："+serverIp);
        }catch(Exception ex) {
            ex.printStackTrace();
            Logger.log(" 配置 startWork："+ex.getMessage());
        }
    }
    
    /**
     * 停止流接收和清理资源
     */
    public void stop() {
        // Not synchronized; it is called from ConnectThread, the heartbeat task and callers alike.
        // Clearing these flags first is what ends the receive, write and heartbeat loops.
        running = false;
        isListening = false;
        streaming=false;
        ioCtrlEnabled=false;

        if (writeThread !=null){
            writeThread.running =false;
            writeThread.requestStop();
        }
        writeThread=null;
        if(ioCtrlQueue!=null){
            ioCtrlQueue.clear();
        }
        // From here on, requestStream and queueStreamStart enqueue nothing until start() creates a
        // new queue.
        ioCtrlQueue =null;
        // Gives the threads 100 ms to observe the cleared flags before the sockets and streams are
        // closed under them.
        SystemClock.sleep(100);
        if (udpSocket!=null){
            udpSocket.close();
            udpSocket=null;
        }
        ChannelManagement.getInstance().stopSocketModeLan(serverIp);
        if (mSocket!=null){
            Logger.log("stopListen  mSocket.close()");
            try {
                if (null!=mOutStream){
                    // Closing the streams and socket ends any blocking operations on them; if a
                    // close throws, the fields below keep their references.
                    mOutStream.close();
                }
                if (null!=mInStream){
                    mInStream.close();
                }
                if (mSocket!=null){
                    mSocket.close();
                }
                mSocket =null;
                mInStream=null;
                mOutStream=null;
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    
    /**
     * 设置主监听器实例
     * @param listener 监听器
     */
    public void setListener(MainListener listener) {
        // Callbacks read mListener each time they fire, so events after this call go to the new
        // listener.
        this.mListener = listener;
        Logger.log(" setMainListeners："+listener);
    }



}
