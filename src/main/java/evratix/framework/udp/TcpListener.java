/*
 * Sends and receives length-prefixed messages over one outgoing TCP connection opened on demand.
 * send connects or reuses the socket through connectTo, writes a 4-byte length low byte first,
 * then the payload in slices. A thread registered through ThreadBinding loops over tryReceive,
 * which reads frames from that same socket and queues each on ReceiveTask. The binding's init must
 * run before start, since start uses the thread init builds.
 */
package evratix.framework.udp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import evratix.framework.commonModel.IThreadBindingModel;
import evratix.framework.commonModel.NHelp;
import evratix.framework.commonModel.ThreadBinding;
import evratix.framework.io.ByteArrayPool;

public class TcpListener extends SocketListener implements ISocketSend {
    /// <summary>
    /// 服务
    /// </summary>
    private Socket socketService;
    /// <summary>
    /// 唯一标识
    /// </summary>
    private final UUID socketClientUUID = UUID.randomUUID();
    /// <summary>
    /// 唯一标识的Bytes
    /// </summary>
    private final byte[] socketClientUUIDBytes = new byte[16];


    /// <summary>
    /// 链接到的主机
    /// </summary>
    private IPEndPoint connectIpEndPoint = null;

    /// <summary>
    /// 初始化
    /// </summary>
    public TcpListener(ISocketCallback socketCallback) throws IOException {
        super(socketCallback);
        //初始化数据
        Init();
    }

    /// <summary>
    /// 初始化数据
    /// </summary>
    private void Init() throws IOException {
        // Writes the UUID's 16 bytes most significant first: bytes 0–7 from msb, 8–15 from lsb,
        // each shifted down 56, 48 … 0 bits, so i = 0 takes the top byte of each half.
        long lsb = this.socketClientUUID.getLeastSignificantBits();
        long msb = this.socketClientUUID.getMostSignificantBits();

        for (int i = 0, j = 8; i < 8; i++, j++) {
            this.socketClientUUIDBytes[i] = (byte) ((msb >>> (8 * (7 - i))) & 0xFF);
            this.socketClientUUIDBytes[j] = (byte) ((lsb >>> (8 * (7 - i))) & 0xFF);
        }

        //TCP异步处理
        ThreadBinding.add(UUID.randomUUID(), new IThreadBindingModel() {
            // Guards the receive-thread field across init, start and exit, and is held by the
            // thread around every tryReceive call.
            private Object lockValue = new Object();
            private boolean cancelled = false;

            @Override
            public void init() {
                synchronized (lockValue) {
                    // Only builds the thread; start runs it, and once exit has nulled
                    // socketReceiveService, init must run again before start.
                    socketReceiveService = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!cancelled) {
                                synchronized (lockValue) {
                                    tryReceive();
                                }
                            }
                        }
                    }, "evratix.tcp.service.receive");
                }
            }

            @Override
            public void exit() {
                // The socket is closed before lockValue is taken because the receive thread holds
                // that lock while blocked in a read; the close makes the read throw, so the thread
                // leaves tryReceive, sees cancelled and ends, letting the join return.
                cancelled = true;
                try {
                    Socket socket = socketService;
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Thread receiveThread;
                    synchronized (lockValue) {
                        receiveThread = socketReceiveService;
                        socketReceiveService = null;
                    }
                    NHelp.threadJoin(receiveThread);
                }
            }

            @Override
            public void start() {
                synchronized (lockValue) {
                    cancelled = false;
                    socketReceiveService.setDaemon(true);
                    socketReceiveService.start();
                }
            }
        });
    }

    /// <summary>
    /// 接收数据
    /// </summary>
    private void tryReceive() {
        Socket socket = this.socketService;
        try {
            // With no usable connection nothing is read and the method just sleeps once, so the
            // thread idles until send has connected.
            if (this.socketService != null && this.socketService.isConnected() && !this.socketService.isClosed() && !this.socketService.isInputShutdown()) {
                InputStream is = null;
                try {
                    is = socketService.getInputStream();
                    //不断监听新的消息
                    while (true) {
                        //数据Bytes
                        byte[] dataLengthBytes = new byte[4];
                        // One read may return fewer bytes than asked, so this loops until all 4
                        // header bytes are in, sleeping after a read of 0.
                        int dataLengthBytesIndex = 0;
                        int dataLengthBytesReadLength = 0;
                        //读取固定长度的值
                        while (dataLengthBytes.length > dataLengthBytesIndex) {
                            dataLengthBytesReadLength = is.read(dataLengthBytes, dataLengthBytesIndex, dataLengthBytes.length - dataLengthBytesIndex);
                            dataLengthBytesIndex += dataLengthBytesReadLength;
                            if (dataLengthBytesReadLength == 0) {
                                NHelp.threadSleep();
                            }
                        }
                        // int2BytesLH writes the length low byte first, and bytesHL2Int reverses
                        // the four bytes before NHelp decodes them; a negative length ends the
                        // stream through the catch below.
                        int dataLength = TcpListener.bytesHL2Int(dataLengthBytes);
                        if (dataLength < 0) {
                            throw new IOException("Invalid data length: " + dataLength);
                        }
                        byte[] buf = null;
                        // Frames of at least ByteArrayPool.BUF_LENGTH bytes take a pooled buffer,
                        // smaller ones an exact-size array; the next check rejects a frame longer
                        // than the pooled buffer.
                        if (dataLength >= ByteArrayPool.BUF_LENGTH) {
                            //大数据获取缓存区
                            buf = ByteArrayPool.takeBuffer();
                        } else {
                            //小数据单独处理
                            buf = new byte[dataLength];
                        }
                        if (dataLength > buf.length) {
                            throw new IOException("Data length exceeds buffer size: " + dataLength);
                        }
                        int readIndex = 0;
                        int readLength = 0;
                        // The do-while means a zero-length frame still makes one 0-byte read
                        // followed by a sleep.
                        do {
                            readLength = is.read(buf, readIndex, dataLength - readIndex);
                            readIndex += readLength;
                            if (readLength == 0) {
                                NHelp.threadSleep();
                            }
                        } while (dataLength > readIndex);

                        //然后通知接收事件
                        InetSocketAddress isa = (InetSocketAddress) this.socketService.getRemoteSocketAddress();
                        IPEndPoint clientIpEndPoint = new IPEndPoint(isa.getAddress(), isa.getPort());

                        //异步执行数据，多个任务共用一个线程
                        ReceiveTaskRunnable receiveRunnable = new ReceiveTaskRunnable(socketCallback, clientIpEndPoint, buf);
                        // buf goes to the callback without dataLength, so with a pooled buffer the
                        // callback sees the whole pool array; the rate report then uses type 1 for
                        // received bytes, where send uses 0.
                        ReceiveTask.Value.enqueueQueue(receiveRunnable);

                        //网络速率计算
                        tryInternetRate(1, dataLength);
                    }
                } finally {
                    // Reached only through an exception, since the read loop has no other exit;
                    // closing a socket's input stream closes the socket too.
                    if (is != null) {
                        is.close();
                    }
                }
            }
            //休息
            NHelp.threadSleep();
        } catch (Exception e) {
            //只关闭本次读取的链接，connectTo 可能已换上新的链接
            synchronized (this.socketServiceLock) {
                if (this.socketService == socket) {
                    this.close();
                }
            }
            e.printStackTrace();
        }
    }

    /// <summary>
    /// 关闭链接
    /// </summary>
    private void close() {
        // Both callers hold socketServiceLock; the field is nulled even if close throws, so
        // connectTo builds a new Socket next time.
        try {
            if (this.socketService != null) {
                this.socketService.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.socketService = null;
        }
    }

    /// <summary>
    /// 尝试与目标地址建立链接
    /// </summary>
    /// <param name="targetIpEndPoint">目标地址</param>
    /// <returns>是否链接成功</returns>
    private boolean connectTo(IPEndPoint targetIpEndPoint) {
        // Returns true without touching the socket only when it already targets the same address
        // and is connected and open; any other case closes the old socket and connects anew.
        boolean result = true;
        //加上互斥，不允许同时一个时刻有两个消息在建立TCP链接
        synchronized (this.socketServiceLock) {
            {
                //是否要建立链接
                boolean isExecuteConnect = false;
                //如果客户端为空时，一定要建立一个TCP链接
                if (this.socketService == null) {
                    isExecuteConnect = true;
                    //如果目标地址相同，则进行 链接是否正常判断
                } else if (targetIpEndPoint.equals(this.connectIpEndPoint)) {
                    //判断是否正常链接，如果没有链接成功则将 isExecuteConnect 设置为true
                    if (!this.socketService.isConnected() || this.socketService.isClosed()) {
                        isExecuteConnect = true;
                    }
                    //目标地址不相同，则开启 新的链接服务
                } else {
                    isExecuteConnect = true;
                }
                //设置新的链接地址
                this.connectIpEndPoint = targetIpEndPoint;
                //如果需要新链接
                if (isExecuteConnect) {
                    // result turns false first, so a thrown connect or a socket that never reports
                    // connected returns false; connectIpEndPoint already holds the new target
                    // either way.
                    result = false;
                    try {
                        //首先关闭老的链接
                        this.close();
                        //新建一个链接
                        this.socketService = new Socket();

                        // 0x10 is the IPTOS_LOWDELAY traffic class; SoLinger(true, 0) makes close
                        // reset the connection and drop unsent data.
                        this.socketService.setTrafficClass(0x10);
                        this.socketService.setKeepAlive(true);
                        this.socketService.setTcpNoDelay(true);
                        this.socketService.setReceiveBufferSize(8192);
                        this.socketService.setSoLinger(true, 0);
                        this.socketService.connect(new InetSocketAddress(targetIpEndPoint.getIp(), targetIpEndPoint.getPort()));

                        //等待端口开启，超过次数还没打开则视为连接失败
                        for (int i = 0; i < 1000 / 10; i++) {
                            // Polls isConnected up to 1000 / 10 = 100 times, calling
                            // NHelp.threadSleep between checks.
                            if (this.socketService.isConnected()) {
                                result = true;
                                break;
                            }
                            NHelp.threadSleep();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean send(IPEndPoint targetIpEndPoint, byte[] sendData) {
        boolean result = true;

        try {
            //链接到指定服务，然后发送消息
            if (!this.connectTo(targetIpEndPoint)) {
                return false;
            }

            //先发送数据长度
            OutputStream os = this.socketService.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // The length goes first, low byte first: 300 becomes {0x2C, 0x01, 0x00, 0x00}, the
            // header tryReceive reads before the payload.
            dos.write(int2BytesLH(sendData.length));
            dos.flush();
            //发送数据
            int socketBufSize = socketService.getSendBufferSize();
            int sendIndex = 0;
            // The payload goes out in slices of the socket's send buffer size, with a flush after
            // each: 20000 bytes with an 8192 buffer go as 8192, 8192 and 3616.
            while (sendIndex < sendData.length) {
                if (sendData.length - sendIndex > socketBufSize) {
                    dos.write(sendData, sendIndex, socketBufSize);
                    sendIndex += socketBufSize;
                } else {
                    dos.write(sendData, sendIndex, sendData.length - sendIndex);
                    // Adding the full buffer size pushes sendIndex past the end, which ends the
                    // loop after this last slice.
                    sendIndex += socketBufSize;
                }
                dos.flush();
            }
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * b[0] holds bits 0–7 and b[3] bits 24–31.
     */
    private static byte[] int2BytesLH(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

    /**
     * For wire bytes {0x2C, 0x01, 0, 0} this passes {0, 0, 0x01, 0x2C} to NHelp.bytes2Integer.
     */
    private static int bytesHL2Int(byte[] n) {
        byte[] b = new byte[4];
        b[3] = n[0];
        b[2] = n[1];
        b[1] = n[2];
        b[0] = n[3];
        return NHelp.bytes2Integer(b);
    }
}
