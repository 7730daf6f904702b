/*
 * Contract for objects that release what they hold through dispose().
 */
package evratix.framework.system;

public interface IDisposable {
	void dispose();
}
