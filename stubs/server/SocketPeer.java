/*
 * Stand-in for the peer server that evratix.framework.udp.UdpService talks to. It binds
 * 127.0.0.1 on a free port, over UDP or TCP (frames of a 4-byte little-endian length, then the
 * packet), and exchanges SocketPecket packets the way UdpService expects: it acknowledges and
 * gathers commands, hands them to a handler (keeping the client waiting with a packet every 500 ms
 * while it runs) and sends the answer back split into packets; it hands
 * one-way messages to a receiver; and it can push commands and one-way messages to the client that
 * last sent it a packet.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import evratix.framework.system.BitConverter;
import evratix.framework.udp.IPEndPoint;
import evratix.framework.udp.SocketPecket;
import evratix.framework.udp.SocketTypeEnum;
import evratix.framework.udp.UdpServicePecketMerge;

public class SocketPeer {

    /** Answers a command that a client sent. */
    public interface CommandHandler {
        byte[] handle(int commandType, byte[] data);
    }

    /** Takes a one-way message that a client sent. */
    public interface OneWayReceiver {
        void receive(int commandType, byte[] data);
    }

    private static final int PACKET_KERNEL_SIZE = 1280;
    private static final byte[] EMPTY_DATA = new byte[0];
    private static final ScheduledExecutorService KEEP_ALIVE = Executors.newSingleThreadScheduledExecutor(work -> {
        Thread thread = new Thread(work, "socket-peer-keep-alive");
        thread.setDaemon(true);
        return thread;
    });

    private final CommandHandler mHandler;
    private final OneWayReceiver mReceiver;
    private final Map<UUID, UdpServicePecketMerge> mMerges = new HashMap<>();
    private final Set<UUID> mHandledCommands = ConcurrentHashMap.newKeySet();
    private final Map<UUID, CompletableFuture<byte[]>> mPushes = new ConcurrentHashMap<>();
    private final IPEndPoint mEndPoint;
    private final AutoCloseable mSocket;
    private volatile Consumer<byte[]> mLastClient;

    public SocketPeer(SocketTypeEnum socketType, CommandHandler handler, OneWayReceiver receiver) throws IOException {
        mHandler = handler;
        mReceiver = receiver;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (socketType == SocketTypeEnum.UDP) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
            mSocket = socket;
            mEndPoint = new IPEndPoint(loopback, socket.getLocalPort());
            startDaemon(() -> receiveDatagrams(socket));
        } else {
            ServerSocket server = new ServerSocket(0, 50, loopback);
            mSocket = server;
            mEndPoint = new IPEndPoint(loopback, server.getLocalPort());
            startDaemon(() -> acceptConnections(server));
        }
    }

    public IPEndPoint getEndPoint() {
        return mEndPoint;
    }

    public void stop() {
        try {
            mSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a command to the client that last sent a packet here and waits for its answer.
     *
     * @return the gathered answer, or null when none came within timeoutMillis
     */
    public byte[] push(int commandType, byte[] data, long timeoutMillis) throws InterruptedException {
        UUID id = UUID.randomUUID();
        CompletableFuture<byte[]> answer = new CompletableFuture<>();
        mPushes.put(id, answer);
        try {
            sendSplit(mLastClient, -1, id, commandType, data);
            return answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException e) {
            return null;
        } finally {
            mPushes.remove(id);
        }
    }

    /** Sends a one-way message to the client that last sent a packet here. */
    public void pushOneWay(int commandType, byte[] data) {
        send(mLastClient, -2, UUID.randomUUID(), commandType, 1, 0, data);
    }

    private static void startDaemon(Runnable work) {
        Thread thread = new Thread(work, "socket-peer");
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveDatagrams(DatagramSocket socket) {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                SocketAddress from = datagram.getSocketAddress();
                onPacket(Arrays.copyOf(datagram.getData(), datagram.getLength()), bytes -> {
                    try {
                        socket.send(new DatagramPacket(bytes, bytes.length, from));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void acceptConnections(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket connection = server.accept();
                startDaemon(() -> receiveFrames(connection));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void receiveFrames(Socket connection) {
        try (Socket socket = connection) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Consumer<byte[]> client = bytes -> {
                synchronized (out) {
                    try {
                        out.write(BitConverter.littleEndian.getBytes(bytes.length));
                        out.write(bytes);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            byte[] length = new byte[4];
            while (true) {
                in.readFully(length);
                byte[] bytes = new byte[BitConverter.littleEndian.toInt32(length, 0)];
                in.readFully(bytes);
                onPacket(bytes, client);
            }
        } catch (IOException e) {
            // the client closed its connection
        }
    }

    private void onPacket(byte[] bytes, Consumer<byte[]> client) {
        SocketPecket packet = new SocketPecket();
        if (!packet.deserialize(bytes)) {
            return;
        }
        mLastClient = client;
        switch (packet.actType) {
            case -1: {
                send(client, 9, packet.id, -1, packet.dataCount, packet.dataIndex, EMPTY_DATA);
                byte[] command = gather(packet);
                // a command sent again after it was handled is only acknowledged
                if (command != null && mHandledCommands.add(packet.id)) {
                    // while the handler runs, tells the client every 500 ms that its command is in hand
                    ScheduledFuture<?> keepAlive = KEEP_ALIVE.scheduleAtFixedRate(
                            () -> send(client, 2, packet.id, -1, packet.dataCount, packet.dataIndex, EMPTY_DATA),
                            500, 500, TimeUnit.MILLISECONDS);
                    byte[] answer;
                    try {
                        answer = mHandler.handle(packet.commandType, command);
                    } finally {
                        keepAlive.cancel(false);
                    }
                    sendSplit(client, 1, packet.id, -1, answer);
                }
                break;
            }
            case -2:
                mReceiver.receive(packet.commandType, packet.data);
                break;
            case 1: {
                send(client, 3, packet.id, -1, packet.dataCount, packet.dataIndex, EMPTY_DATA);
                byte[] answer = gather(packet);
                CompletableFuture<byte[]> push = mPushes.get(packet.id);
                if (answer != null && push != null) {
                    push.complete(answer);
                }
                break;
            }
            default:
                // 9, 3 and 2 acknowledge or keep alive; nothing to do
                break;
        }
    }

    /** Adds a packet to its message; gives the whole data once every packet of it has come. */
    private byte[] gather(SocketPecket packet) {
        synchronized (mMerges) {
            UdpServicePecketMerge merge = mMerges.computeIfAbsent(packet.id,
                    id -> new UdpServicePecketMerge(id, packet.dataCount));
            if (packet.dataIndex < 0 || packet.dataIndex >= merge.listPacket.length) {
                return null;
            }
            merge.listPacket[packet.dataIndex] = packet;
            if (!merge.isMergeOver()) {
                return null;
            }
            mMerges.remove(packet.id);
            return merge.getData();
        }
    }

    private void sendSplit(Consumer<byte[]> client, int actType, UUID id, int commandType, byte[] data) {
        int dataCount = Math.max(1, (data.length + PACKET_KERNEL_SIZE - 1) / PACKET_KERNEL_SIZE);
        for (int i = 0; i < dataCount; i++) {
            int from = i * PACKET_KERNEL_SIZE;
            byte[] part = Arrays.copyOfRange(data, from, Math.min(data.length, from + PACKET_KERNEL_SIZE));
            send(client, actType, id, commandType, dataCount, i, part);
        }
    }

    private static void send(Consumer<byte[]> client, int actType, UUID id, int commandType, int dataCount,
            int dataIndex, byte[] data) {
        SocketPecket packet = new SocketPecket();
        packet.id = id;
        packet.actType = actType;
        packet.commandType = commandType;
        packet.dataCount = dataCount;
        packet.dataIndex = dataIndex;
        packet.dataLength = data.length;
        packet.data = data;
        client.accept(packet.serialize());
    }
}
