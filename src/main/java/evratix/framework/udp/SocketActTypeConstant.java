package evratix.framework.udp;

public class SocketActTypeConstant {
    /// <summary>
    /// 总线数据，非状态保存
    /// </summary>
    public static final int BUS_DATA_NOT_STATE = -2;
    /// <summary>
    /// 总线数据
    /// </summary>
    public static final int BUS_DATA = -1;

    /// <summary>
    /// 系统的接收(不需要动作回调反馈),不用指定动作类型，因为默认是1
    /// </summary>
    public static final int SYS_RECEIVE_CALLBACK = 1;
    /// <summary>
    /// 系统接收(需要动作回调反馈)
    /// </summary>
    public static final int SYS_RECEIVE_CALLBACK_WAIT = 2;
    /// <summary>
    /// 系统接收(需要动作回调反馈)，并且当前已经执行专用的发送结束的回调
    /// </summary>
    public static final int SYS_RECEIVE_CALLBACK_OVER = 3;
    /// <summary>
    /// 等待接收动作(不需要动作回调反馈)
    /// </summary>
    public static final int SYS_RECEIVE_WAIT = 9;
}
