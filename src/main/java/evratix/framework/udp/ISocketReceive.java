package evratix.framework.udp;

public interface ISocketReceive {
    /// <summary>
    /// 当接收到数据后回调
    /// </summary>
    /// <param name="ipEndPoint">发送方地址</param>
    /// <param name="receiveData">接受数据</param>
    void receiveCallback(IPEndPoint ipEndPoint, byte[] receiveData);
}
