/*
 * Registry of background-thread models keyed by UUID. add stores a model and immediately runs its
 * init and start under listLock, while flushStart restarts every model from a snapshot, so the
 * models are called without the lock held. Failures from a model are logged and do not stop the
 * others.
 */
package evratix.framework.commonModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

public class ThreadBinding
{
	private static final Object listLock = new Object();
	private static final HashMap<UUID, IThreadBindingModel> list = new HashMap<UUID, IThreadBindingModel>(
			8);

	public static final void add(UUID id, IThreadBindingModel val)
	{
		synchronized (listLock)
		{
			// A repeated id replaces the earlier model without calling its exit.
			list.put(id, val);
			tryInit(val);
		}
	}

	public static final void flushStart()
	{
		Collection<IThreadBindingModel> vals;
		synchronized (listLock)
		{
			vals = new ArrayList<IThreadBindingModel>(list.values());
		}
		for (IThreadBindingModel i : vals)
		{
			// Restarts each model: exit, then init and start. Exceptions are logged so one
			// failing model does not stop the rest.
			tryExit(i);
			tryInit(i);
		}
	}

	public final static void remove(UUID id)
	{
		synchronized (listLock)
		{
			// Only unregisters; the model's thread is not stopped.
			list.remove(id);
		}
	}

	private static void tryExit(IThreadBindingModel val)
	{
		try
		{
			val.exit();
		}
		catch (Exception ex)
		{
			Log.value.write(ex);
		}
	}

	private static void tryInit(IThreadBindingModel val)
	{
		try
		{
			val.init();
			val.start();
		}
		catch (Exception ex)
		{
			Log.value.write(ex);
		}

	}
}
