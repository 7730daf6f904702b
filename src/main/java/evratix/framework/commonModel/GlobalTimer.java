/*
 * Process-wide timer: a single daemon thread, started when the singleton is built, drains the task
 * queue every 20 ms and runs each task whose due time has passed. Periodic tasks go back into the
 * queue with a new due time, one-shot tasks are dropped after running, and tasks not yet due go
 * back unchanged. setTimerSchedule and executeCore swap or fill the queue only under listTaskLock.
 */
package evratix.framework.commonModel;

import java.util.Queue;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public class GlobalTimer
{
	public class ThreadTask
	{
		public ThreadTaskRunnable val;
		/**
		 * Zero or less means run once.
		 */
		public long period;
		/**
		 * Absolute due time in epoch milliseconds; executeCore runs the task only once the clock
		 * is strictly past it.
		 */
		private long nextExecuteDate;
	}

	public interface ThreadTaskRunnable
	{
		void run(ThreadTask task);
	}

	/**
	 * Built when the class loads, which also starts the timer thread through ThreadBinding.
	 */
	public static final GlobalTimer value = new GlobalTimer();

	private int listTaskLength = 32;
	private final Object listTaskLock = new Object();
	private Queue<ThreadTask> listTask = new ArrayBlockingQueue<ThreadTask>(
			listTaskLength);
	/* 定时调度的线程 */
	private Thread taskThread;

	private GlobalTimer()
	{
		ThreadBinding.add(UUID.randomUUID(), new IThreadBindingModel()
		{

			private Object lockValue = new Object();
			private boolean cancelled = false;

			@Override
			public void init()
			{
				synchronized (lockValue)
				{
					taskThread = new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							while (!cancelled)
							{
								synchronized (lockValue)
								{
									// A failure here is logged by message only; the loop still
									// sleeps and carries on.
									try
									{
										executeCore();
									}
									catch (Exception ex)
									{
										Log.value.write(ex.getMessage());
									}
									finally
									{
										// The sleep happens while lockValue is held, so exit waits
										// until this pass and its sleep end before it can take the
										// thread.
										NHelp.threadSleep(20);// 每隔20ms监视一次
									}
								}
							}
						}
					}, "evratix.global.thread");
				}
			}

			@Override
			public void exit()
			{
				cancelled = true;
				Thread thread;
				synchronized (lockValue)
				{
					thread = taskThread;
					taskThread = null;
				}
				NHelp.threadJoin(thread);
			}

			@Override
			public void start()
			{
				synchronized (lockValue)
				{
					cancelled = false;
					taskThread.setDaemon(true);
					taskThread.start();
				}
			}

		});

	}

	private void executeCore()
	{
		// Collects the tasks to put back; they are re-added only after the drain, so a task
		// re-queued in this pass is not run twice in it.
		Vector<ThreadTask> list = new Vector<ThreadTask>();

		while (true)
		{
			ThreadTask obj = null;
			if (listTask.size() > 0)
			{
				synchronized (listTaskLock)
				{
					obj = listTask.poll();
				}
			}
			if (obj == null)
			{
				break;
			}
			long now = System.currentTimeMillis();
			if (now > obj.nextExecuteDate)
			{
				try
				{
					obj.val.run(obj);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// In finally, so a periodic task that throws is still rescheduled.
					if (obj.period > 0)
					{
						// Counts from when the run finished: a task with period 50 ending at
						// t=1000 is due after 1050 and runs on the first 20 ms pass after that.
						obj.nextExecuteDate = System.currentTimeMillis()
								+ obj.period;
						list.add(obj);
					}
				}
			}
			else
			{
				list.add(obj);
			}
		}
		synchronized (listTaskLock)
		{
			// Tasks scheduled during the drain may have taken the room, so the queue grows to
			// hold them and the tasks put back.
			if (listTask.size() + list.size() > listTaskLength)
			{
				listTaskLength = listTask.size() + list.size() + 8;
				this.listTask = new ArrayBlockingQueue<ThreadTask>(
						listTaskLength, false, listTask);
			}
			for (ThreadTask i : list)
			{
				listTask.add(i);
			}
		}
	}

	/**
	 * 间隔时间后，只执行一次
	 */
	public void setTimerSchedule(ThreadTaskRunnable task,
			long delay)
	{
		setTimerSchedule(task, delay, 0);
	}

	/**
	 * 延迟执行和间隔时间
	 */
	public void setTimerSchedule(ThreadTaskRunnable task,
			long delay, long period)
	{
		ThreadTask val = new ThreadTask();
		val.period = period;
		// With delay 100 the task is due after now+100; the first pass past that runs it.
		val.nextExecuteDate = System.currentTimeMillis() + delay;
		val.val = task;

		synchronized (listTaskLock)
		{
			int listTaskCount = listTask.size();
			// Grows by 8 slots when full, so add never fails for lack of room.
			if (listTaskLength == listTaskCount)
			{
				listTaskLength += 8;
				this.listTask = new ArrayBlockingQueue<ThreadTask>(
						listTaskLength, false, listTask);
			}
			this.listTask.add(val);
		}
	}

}
