/*
 * Names the three points a seek offset counts from, each with an integer code.
 */
package evratix.framework.io;

public enum SeekOrigin {

	BEGIN(0), 
	CURRENT(1), 
	END(2);

	private int mValue;

	private SeekOrigin(int value) {
		mValue = value;
	}

}
