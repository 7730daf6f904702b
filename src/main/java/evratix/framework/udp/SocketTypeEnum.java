package evratix.framework.udp;

/// <summary>
/// socket的类型
/// </summary>
public enum SocketTypeEnum {
    /// <summary>
    /// UDP类型
    /// </summary>
    UDP,
    /// <summary>
    /// TCP类型
    /// </summary>
    TCP
}
