package evratix.framework.udp;

public interface ISocketCallback extends ISocketReceive {
    /// <summary>
    /// 获取当前要接收的缓存区
    /// </summary>
    byte[] getReceiveBuffer();

    /// <summary>
    /// 获取当前的发送/接受速率
    /// </summary>
    /// <param name="actType">动作</param>
    /// <param name="value">传递的值</param>
    void internetRate(int actType, int value);
}
