/*
 * Sends and receives raw datagrams through one DatagramSocket bound to a free local port. send
 * passes straight to trySend, which reports each sent size as rate type 0. A thread registered
 * through ThreadBinding loops over tryReceive, which blocks for one datagram, queues it on
 * ReceiveTask and reports its length as type 1. init builds the thread, start runs it, and exit
 * closes the socket and joins the thread; after that, init must run again before start.
 */
package evratix.framework.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.UUID;

import evratix.framework.commonModel.IThreadBindingModel;
import evratix.framework.commonModel.NHelp;
import evratix.framework.commonModel.ThreadBinding;

public class UdpListener extends SocketListener implements ISocketSend {
    /// <summary>
    /// 服务
    /// </summary>
    private DatagramSocket socketService;

    /// <summary>
    /// 构造函数
    /// </summary>
    protected UdpListener(ISocketCallback socketCallback) throws SocketException {
        super(socketCallback);

        //绑定任意本地端口，用于发送和接收
        this.socketService = new DatagramSocket();

        ThreadBinding.add(UUID.randomUUID(), new IThreadBindingModel() {
            private Object lockValue = new Object();
            private boolean cancelled = false;

            @Override
            public void init() {
                synchronized (lockValue) {
                    //exit() 关闭了套接字，重新启动时绑定新的套接字
                    if (socketService.isClosed()) {
                        try {
                            socketService = new DatagramSocket();
                        } catch (SocketException e) {
                            e.printStackTrace();
                        }
                    }
                    socketReceiveService = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!cancelled) {
                                synchronized (lockValue) {
                                    tryReceive();
                                }
                            }
                        }
                    }, "evratix.udp.service.receive");
                }
            }

            @Override
            public void exit() {
                cancelled = true;
                // The thread holds lockValue while blocked in receive, so the socket is closed
                // before the lock is taken; the close makes receive throw, tryReceive returns, and
                // the loop sees cancelled.
                socketService.close();
                Thread receiveThread;
                synchronized (lockValue) {
                    receiveThread = socketReceiveService;
                    socketReceiveService = null;
                }
                NHelp.threadJoin(receiveThread);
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
        try {
            byte[] receivePacketBuf = this.socketCallback.getReceiveBuffer();
            // The buffer comes from the callback on each call, and DatagramPacket truncates a
            // longer datagram. getData returns this same whole array, so the callback gets the
            // buffer at full size, while the rate report uses getLength, the datagram's real size.
            DatagramPacket receivePacket = new DatagramPacket(receivePacketBuf, receivePacketBuf.length);
            this.socketService.receive(receivePacket);

            //然后通知接收事件
            IPEndPoint clientIpEndPoint = new IPEndPoint(receivePacket.getAddress(), receivePacket.getPort());

            //异步执行数据，多个任务共用一个线程
            ReceiveTaskRunnable receiveRunnable = new ReceiveTaskRunnable(this.socketCallback, clientIpEndPoint, receivePacket.getData());
            ReceiveTask.Value.enqueueQueue(receiveRunnable);
            //网络速率计算
            tryInternetRate(1, receivePacket.getLength());
        } catch (Exception ex) {
            // Failures are printed and the loop goes on to check cancelled; this includes the
            // exception raised when exit closes the socket.
            ex.printStackTrace();
        }
    }

    /// <summary>
    /// 尝试发送数据
    /// </summary>
    /// <param name="targetIpEndPoint">目标地址</param>
    /// <param name="sendData">发送数据</param>
    /// <returns>是否发送成功</returns>
    protected final boolean trySend(IPEndPoint targetIpEndPoint, byte[] sendData) {
        // Returns false if building or sending the packet throws, such as for a null sendData or a
        // closed socket; the rate is reported only after a send succeeds.
        boolean result = true;
        try {
            //发送数据
            DatagramPacket sendPacket = new DatagramPacket(sendData
                    , sendData.length,
                    targetIpEndPoint.getIp(), targetIpEndPoint.getPort());
            this.socketService.send(sendPacket);
            //网络速率计算
            tryInternetRate(0, sendData.length);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean send(IPEndPoint targetIPEndPoint, byte[] sendData) {
        return this.trySend(targetIPEndPoint, sendData);
    }
}
