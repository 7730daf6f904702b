package evratix.framework.udp;

import evratix.framework.commonModel.BaseQueueTaskExecute;

public final class ReceiveTask extends BaseQueueTaskExecute<Runnable> {
    /// <summary>
    /// 明确内部对象
    /// </summary>
    public static final ReceiveTask Value = new ReceiveTask();

    /// <summary>
    /// 初始化
    /// </summary>
    private ReceiveTask() {
    }

    /// <summary>
    /// 运行委托
    /// </summary>
    @Override
    protected void run(Runnable val) {
        //执行委托对象
        val.run();
    }
}
