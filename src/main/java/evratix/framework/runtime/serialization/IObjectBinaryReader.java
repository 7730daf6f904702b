/*
 * Binary reader that also reads whole objects, with or without a given object argument.
 */
package evratix.framework.runtime.serialization;

import evratix.framework.io.IBinaryReader;

public interface IObjectBinaryReader extends IBinaryReader {
	public Object readObject();
	public Object readObject(Object obj);
}
