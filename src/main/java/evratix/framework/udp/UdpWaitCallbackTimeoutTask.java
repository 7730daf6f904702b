package evratix.framework.udp;

import evratix.framework.commonModel.BaseQueueTaskExecute;
import evratix.framework.commonModel.StaticHelper;

public class UdpWaitCallbackTimeoutTask extends BaseQueueTaskExecute<Runnable> {

	@Override
	protected void run(Runnable task) {
		StaticHelper.threadSleep(200L);
		// put the task back so it is run again on the next cycle
		super.enqueueQueue(task);
		// The task was requeued before running, so it stays queued even if it throws; nothing here
		// ever removes it.
		task.run();		
	}
	
	private UdpWaitCallbackTimeoutTask(){
		super();
	}
	
	public static final UdpWaitCallbackTimeoutTask value = new UdpWaitCallbackTimeoutTask();
}
