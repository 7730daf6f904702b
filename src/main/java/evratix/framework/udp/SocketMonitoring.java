/*
 * Holds two arrays of long counters, one for acknowledged packets and one for sent but
 * unacknowledged ones, plus a timestamp set at construction. The two checks tell whether an array
 * holds only zeros.
 */
package evratix.framework.udp;

public class SocketMonitoring {
    /// <summary>
    /// DIRT = Data In Receive，记录发送后收到反馈的数据包
    /// </summary>
    protected long[] listDIRT = null;
    /// <summary>
    /// DIST = Data In Send，记录发送但还没有收到反馈的数据包
    /// </summary>
    protected long[] listDIST = null;

    /// <summary>
    /// 反馈时间
    /// </summary>
    public long feedbackTime = System.currentTimeMillis();

    /// <summary>
    /// 判断是否要删除数据
    /// </summary>
    protected boolean isEmptyDIRT() {
        boolean result = true;
        if (this.listDIRT != null) {
            // A null array counts as empty; otherwise the scan runs from the end and stops at the
            // first nonzero slot, so {0, 0, 5} returns false on its first step.
            for (int i = this.listDIRT.length - 1; i >= 0; i--) {
                if (this.listDIRT[i] != 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /// <summary>
    /// 判断是否要删除数据
    /// </summary>
    protected boolean isEmptyDIST() {
        boolean result = true;
        if (this.listDIST != null) {
            for (int i = this.listDIST.length - 1; i >= 0; i--) {
                if (this.listDIST[i] != 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
