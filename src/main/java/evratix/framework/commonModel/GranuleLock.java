/*
 * Monitor object paired with the count of holders GranuleLocks tracks.
 */
package evratix.framework.commonModel;

/**
 * 粒度锁
 */
public class GranuleLock
{
	public final Object lockObject = new Object();
	public int refCount = 0;
}
