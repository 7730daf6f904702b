/*
 * Stand-in for the web runtime server that the evratix.framework.runtime.protocols classes call.
 * It reads the posted InvokeContext, calls the named method of a service registered under the
 * request's RemoteEndPoint header, and answers with the InvokeContext carrying the return value or
 * the error. It runs on the JDK's com.sun.net.httpserver.HttpServer on 127.0.0.1.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import evratix.framework.io.MemoryStream;
import evratix.framework.runtime.InvokeContext;
import evratix.framework.runtime.RuntimeError;
import evratix.framework.runtime.serialization.ObjectBinaryInput;
import evratix.framework.runtime.serialization.ObjectBinaryOutput;

public class RuntimeServer {

    private static final String PATH = "/runtime";

    private final HttpServer mServer;
    private final Map<String, Object> mServices = new ConcurrentHashMap<>();
    private volatile boolean mChunked;

    /**
     * Starts the server on a free port of 127.0.0.1.
     */
    public RuntimeServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public void register(String remoteEndPoint, Object service) {
        mServices.put(remoteEndPoint, service);
    }

    /**
     * Answers in chunked transfer encoding, with no Content-Length, while set.
     */
    public void setChunked(boolean chunked) {
        mChunked = chunked;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InvokeContext context = (InvokeContext) new ObjectBinaryInput(exchange.getRequestBody()).readObject();
        try {
            context.setReturnValue(call(exchange.getRequestHeaders().getFirst("RemoteEndPoint"), context));
        } catch (InvocationTargetException e) {
            context.setInnerException(new RuntimeError(e.getCause(), context.getIsDebugMode()));
        } catch (Exception e) {
            context.setInnerException(new RuntimeError(e, context.getIsDebugMode()));
        }

        MemoryStream body = new MemoryStream();
        new ObjectBinaryOutput(body).writeObject(context);
        byte[] bytes = body.toByteArray();
        exchange.sendResponseHeaders(200, mChunked ? 0 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object call(String remoteEndPoint, InvokeContext context) throws Exception {
        Object service = remoteEndPoint == null ? null : mServices.get(remoteEndPoint);
        if (service == null) {
            throw new IllegalArgumentException("No service named " + remoteEndPoint);
        }
        Object[] arguments = context.getArguments() == null ? new Object[0] : context.getArguments();
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(context.getMethodName()) && method.getParameterCount() == arguments.length) {
                return method.invoke(service, arguments);
            }
        }
        throw new NoSuchMethodException("No method " + context.getMethodName() + " with " + arguments.length
                + " parameters in service " + remoteEndPoint);
    }
}
