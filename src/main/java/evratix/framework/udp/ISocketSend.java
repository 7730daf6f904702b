package evratix.framework.udp;

public interface ISocketSend {
    /// <summary>
    /// 发送数据
    /// </summary>
    /// <param name="targetIPEndPoint">目标地址</param>
    /// <param name="sendData">发送数据</param>
    /// <returns>发送是否成功</returns>
    boolean send(IPEndPoint targetIPEndPoint, byte[] sendData);
}
