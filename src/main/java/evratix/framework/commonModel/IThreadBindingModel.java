/*
 * Life-cycle hooks: ThreadBinding calls init then start, and exit to stop.
 */
package evratix.framework.commonModel;

public interface IThreadBindingModel
{
	void init();

	void start();

	void exit();
}
