/*
 * Hands out one shared monitor per key, so callers can synchronize on a key rather than a global
 * lock, and counts its holders. Each lock call must be paired with one unLock for the same key;
 * when the count returns to zero the entry is removed, so unused keys do not pile up.
 */
package evratix.framework.commonModel;

import java.util.HashMap;

/**
 * 使用泛型
 * 
 */
public class GranuleLocks<T>
{

	private final Object cacheLock = new Object();
	private HashMap<T, GranuleLock> cache = new HashMap<T, GranuleLock>(8);

	public boolean contains(T key)
	{
		synchronized (cacheLock)
		{
			return cache.containsKey(key);
		}
	}

	public Object lock(T lockId)
	{
		GranuleLock gl;
		synchronized (cacheLock)
		{
			gl = getGranuleLock(lockId);
			gl.refCount++;
		}
		return gl.lockObject;
	}

	public void unLock(T lockId)
	{
		synchronized (cacheLock)
		{
			GranuleLock gl = getGranuleLock(lockId);
			gl.refCount--;
			if (gl.refCount == 0)
			{
				cache.remove(lockId);
			}
		}
	}

	/**
	 * Called only with cacheLock held, so the inner synchronized re-enters the same lock.
	 */
	private GranuleLock getGranuleLock(T lockId)
	{
		GranuleLock result = cache.get(lockId);
		if (result == null)
		{
			synchronized (cacheLock)
			{
				if (!cache.containsKey(lockId))
				{
					result = new GranuleLock();
					cache.put(lockId, result);
				}
			}
		}

		return result;
	}
}
