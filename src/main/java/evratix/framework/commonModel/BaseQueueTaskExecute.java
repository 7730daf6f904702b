/*
 * Base for a single background worker that takes items from a growable queue and hands each one to
 * run on its own thread. Construction registers a model with ThreadBinding, which creates and
 * starts a daemon worker at once, so items can be enqueued right away. The worker polls under
 * queueLock, runs the item, reports failures through runError and then calls runOver; on an empty
 * queue it waits on this object's monitor until enqueueQueue or exit notifies it.
 */
package evratix.framework.commonModel;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

//Note 定义了一个执行队列的基类
public abstract class BaseQueueTaskExecute<E>
{
	private int queueLength = 32; // 默认队列长度

	private final Object queueLock = new Object();
	/**
	 * Swapped for a larger queue by enqueueQueue when full, never resized in place.
	 */
	private Queue<E> queue = new ArrayBlockingQueue<E>(queueLength);

	private Thread queueTaskThread = null;// Note 队列执行任务线程
	/**
	 * Volatile so the worker loop sees exit's stop request; start clears it again.
	 */
	private volatile boolean cancelled = false;

	public BaseQueueTaskExecute()
	{
		init();
	}

	private void init()
	{
		ThreadBinding.add(UUID.randomUUID(), new IThreadBindingModel()
		{
			private Object lockValue = new Object();

			@Override
			public void exit()
			{
				cancelled = true;
				// Notifying before taking lockValue wakes a worker waiting in waitLock, which
				// holds lockValue while it waits, so the block below can get the lock.
				notifyAllLock();
				Thread thread;
				synchronized (lockValue)
				{
					thread = queueTaskThread;
					queueTaskThread = null;
				}
				NHelp.threadJoin(thread);
			}

			@Override
			public void init()
			{
				// Note 初始化处理队列线程
				synchronized (lockValue)
				{
					queueTaskThread = new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							while (!cancelled)
							{
								synchronized (lockValue)
								{
									// The whole dequeue-and-run step holds lockValue, so exit
									// cannot take queueTaskThread while an item is in progress.
									runQueue();
								}
							}
						}
					});

				}
			}

			// 开始
			@Override
			public void start()
			{
				synchronized (lockValue)
				{
					cancelled = false;
					queueTaskThread.setDaemon(true);
					queueTaskThread.start();
				}
			}
		});

	}

	private void runQueue()
	{
		E runVal = null;
		if (queue.size() > 0)
		{
			synchronized (queueLock)
			{
				runVal = queue.poll();
			}
		}
		if (runVal != null)
		{
			// An exception from run goes to tryRunError; runOver then gets isSuccess false, and
			// the worker keeps looping.
			boolean isSuccess = true;
			try
			{
				run(runVal);
			}
			catch (Exception ex)
			{
				isSuccess = false;
				tryRunError(runVal, ex);
			}
			tryRunOver(runVal, isSuccess);
		}
		else
		{
			waitLock();
		}
	}

	protected abstract void run(E val);

	private final void tryRunError(E val, Exception ex)
	{
		// A failure inside runError is logged first; the original exception is logged in any case.
		try
		{
			runError(val, ex);
		}
		catch (Exception pEx)
		{
			Log.value.write(pEx);
		}
		finally
		{
			Log.value.write(ex);
		}
	}

	protected void runError(E val, Exception ex)
	{

	}

	protected void tryRunOver(E val, boolean isSuccess)
	{
		try
		{
			runOver(val, isSuccess);
		}
		catch (Exception pEx)
		{
			Log.value.write(pEx);
		}
	}

	protected void runOver(E val, boolean isSuccess)
	{
	}

	public void enqueueQueue(E val)
	{
		synchronized (queueLock)
		{
			int queueCount = queue.size();
			if (queueLength == queueCount)
			{
				// Grows by 8 slots: a full queue of 32 becomes 40, with its items copied over in
				// order.
				queueLength += 8;
				queue = new ArrayBlockingQueue<E>(queueLength, false, queue);
			}
			queue.add(val);
		}
		// Notified outside queueLock; waitLock's re-check under this object's monitor keeps the
		// wakeup from being lost.
		notifyAllLock();
	}

	private synchronized void waitLock()
	{
		try
		{
			// Checked again under this lock, which enqueueQueue and exit also take to notify, so an
			// item or an exit that comes after runQueue saw an empty queue is not missed.
			if (queue.size() == 0 && !cancelled)
			{
				super.wait();
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	private synchronized void notifyAllLock()
	{
		super.notifyAll();
	}
}
