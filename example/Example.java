/*
 * Walks through three parts of the library in order: an Order is written to an in-memory stream
 * and read back, a Greeter registered on a RuntimeServer is called over HTTP by method name, and a
 * UDP message is sent to a SocketPeer and its answer is awaited. The serializer round trip shares
 * no state with the later steps. The runtime client must get its URL and remote end point before
 * Invoke. The UDP answer may only be read after waitComplete returns. The peer and the server are
 * stopped at the end.
 */
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import evratix.framework.io.MemoryStream;
import evratix.framework.runtime.ApplicationRuntimeException;
import evratix.framework.runtime.protocols.HttpPostRuntimeClientProtocol;
import evratix.framework.runtime.serialization.ObjectBinaryInput;
import evratix.framework.runtime.serialization.ObjectBinaryOutput;
import evratix.framework.system.DateTime;
import evratix.framework.udp.IPEndPoint;
import evratix.framework.udp.SocketTypeEnum;
import evratix.framework.udp.UdpService;
import evratix.framework.udp.UdpServiceSendMonitoring;
import server.RuntimeServer;
import server.SocketPeer;

/**
 * One short tour of the library: serialization, an HTTP runtime call and a UDP message, against
 * the stand-ins in stubs/.
 */
public class Example {

    /**
     * Field-wise Serializable payload for the round trip; items starts as an empty list so entries
     * can be added without a null check.
     */
    static class Order implements Serializable {
        String customer;
        DateTime placed;
        List<String> items = new ArrayList<>();
    }

    /**
     * Its public methods are reached by name through the runtime server; fail throws with error
     * code 42, which the client receives as an ApplicationRuntimeException.
     */
    public static class Greeter {
        public String hello(String name) {
            return "Hello, " + name;
        }

        public void fail() {
            throw new ApplicationRuntimeException(42, "the greeter is out");
        }
    }

    /**
     * Minimal UdpService for sending; receiveCallbackDataHandle returns the received bytes
     * unchanged, and the stateless handler ignores them.
     */
    static class Messenger extends UdpService {
        Messenger() throws IOException {
        }

        @Override
        protected String getUid() {
            return "example";
        }

        @Override
        protected String getPwd() {
            return "";
        }

        @Override
        protected byte[] receiveCallbackDataHandle(IPEndPoint endPoint, int commandType, byte[] data) {
            return data;
        }

        @Override
        protected void receiveCallbackDataHandleByNotState(IPEndPoint endPoint, int commandType, byte[] data) {
        }
    }

    public static void main(String[] args) throws IOException {
        Order order = new Order();
        order.customer = "Ada";
        order.placed = new DateTime(2026, 12, 17, 9, 30, 0);
        order.items.add("tea");
        order.items.add("scones");
        MemoryStream stream = new MemoryStream();
        // The output wraps the same MemoryStream, so its bytes are what toByteArray returns on the
        // next line.
        new ObjectBinaryOutput(stream).writeObject(order);
        byte[] bytes = stream.toByteArray();
        // A second MemoryStream over the whole array gives the reader a position at zero; the cast
        // holds because an Order was written.
        Order back = (Order) new ObjectBinaryInput(new MemoryStream(bytes, 0, bytes.length)).readObject();
        System.out.println("Serialized " + bytes.length + " bytes, read back: " + back.customer + " "
                + back.placed + " " + back.items);

        RuntimeServer runtimeServer = new RuntimeServer();
        runtimeServer.register("greeter", new Greeter());
        HttpPostRuntimeClientProtocol protocol = new HttpPostRuntimeClientProtocol();
        protocol.setUrl(runtimeServer.getUrl());
        // The end point name must match the name used in register above, or the call is refused.
        protocol.setRemoteEndPoint("greeter");
        System.out.println("Runtime call: " + protocol.Invoke("hello", new Object[] { "Ada" }));
        try {
            // Greeter.fail throws on the server side; the client rethrows it with code 42 and the
            // message, which the catch below prints.
            protocol.Invoke("fail", new Object[0]);
        } catch (ApplicationRuntimeException e) {
            System.out.println("Runtime error " + e.getErrorCode() + ": " + e.getMessage());
        }

        // The first handler returns the payload upper-cased, so "hello over udp" is answered as
        // "HELLO OVER UDP"; the second handler does nothing.
        SocketPeer peer = new SocketPeer(SocketTypeEnum.UDP,
                (commandType, data) -> new String(data).toUpperCase().getBytes(), (commandType, data) -> {
                });
        // Send returns at once with a monitoring object; command type 1 travels with the payload.
        UdpServiceSendMonitoring monitoring = new Messenger().send(peer.getEndPoint(), 1, "hello over udp".getBytes());
        // Blocks until the exchange finishes, so state and callbackData are filled in before they
        // are read.
        monitoring.waitComplete();
        System.out.println("UDP message: state " + monitoring.state + ", answer " + new String(monitoring.callbackData));

        // Both servers are stopped so their threads do not keep the program alive.
        peer.stop();
        runtimeServer.stop();
    }
}
