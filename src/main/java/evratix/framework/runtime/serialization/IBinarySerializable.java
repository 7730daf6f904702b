/*
 * Lets a class read and write its own state through object binary readers and writers.
 */
package evratix.framework.runtime.serialization;

import java.io.Serializable;

public interface IBinarySerializable extends Serializable {
	void readObjectData(IObjectBinaryReader reader);
	void writeObjectData(IObjectBinaryWriter writer);
}
