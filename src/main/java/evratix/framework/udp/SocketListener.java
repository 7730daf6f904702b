/*
 * Base for the TCP and UDP listeners: holds the callback that receives data and rate reports, a
 * lock object and the receive-thread field that subclasses fill in. tryInternetRate reports
 * transfer sizes through a zero-delay timer task instead of calling internetRate directly.
 */
package evratix.framework.udp;

import evratix.framework.commonModel.GlobalTimer;
import evratix.framework.commonModel.NHelp;

public abstract class SocketListener {
    protected ISocketCallback socketCallback;
    /// <summary>
    /// 锁定
    /// </summary>
    protected final Object socketServiceLock = new Object();
    /// <summary>
    /// 接收线程
    /// </summary>
    protected Thread socketReceiveService;


    /// <summary>
    /// 构造函数
    /// </summary>
    public SocketListener(ISocketCallback socketCallback) {
        this.socketCallback = socketCallback;
    }

    /// <summary>
    /// 当发送/接受 数据成功后记录传输的数据量
    /// </summary>
    /// <param name="type">
    /// socketCallback.internetRate 的type类型
    /// </param>
    /// <param name="size">发送的大小</param>
    protected void tryInternetRate(final int type, final int size) {
        try {
            NHelp.setTimerSchedule(new GlobalTimer.ThreadTaskRunnable() {
                @Override
                public void run(GlobalTimer.ThreadTask obj) {
                    // The reported size is the byte count plus 4, so a 100-byte payload is
                    // reported as 104.
                    socketCallback.internetRate(type, size + 4);
                }
            }, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
