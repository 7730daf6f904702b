/*
 * Immutable pair of an address and a port whose equals and hashCode both use exactly those two
 * fields, so endpoints work as hash keys.
 */
package evratix.framework.udp;

import java.net.InetAddress;
import java.util.Objects;

/// <summary>
/// 网络终结点（IP地址和端口）
/// </summary>
public class IPEndPoint {
    private final InetAddress ip;
    private final int port;

    public IPEndPoint(InetAddress ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public InetAddress getIp() {
        return this.ip;
    }

    public int getPort() {
        return this.port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IPEndPoint)) {
            return false;
        }
        IPEndPoint val = (IPEndPoint) o;
        // Objects.equals lets two endpoints with null addresses and the same port compare equal.
        return this.port == val.port && Objects.equals(this.ip, val.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.ip, this.port);
    }
}
