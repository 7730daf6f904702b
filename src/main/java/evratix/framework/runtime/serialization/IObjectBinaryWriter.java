/*
 * Binary writer that also writes a whole object in one call.
 */
package evratix.framework.runtime.serialization;

import evratix.framework.io.IBinaryWriter;

public interface IObjectBinaryWriter extends IBinaryWriter {
	void writeObject(Object obj);
}
