/*
 * Turns an object graph into a tagged binary stream on an IBinaryWriter. The public writeObject
 * picks a writer method by the value's internal type index or, failing that, by its kind: type,
 * custom-serializable, enum, array, collection, map or plain object. Containers and objects
 * recurse back into writeObject for their members. ContextData gives each distinct string, type,
 * object and class definition an index on its first write, so later occurrences become short
 * reference tags and cycles end. Custom-serializable objects are written to a separate buffer with
 * the same context, then copied in with a length prefix.
 */
package evratix.framework.runtime.serialization;

import static evratix.framework.runtime.serialization.BinarySerializationConsts.*;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import evratix.framework.collections.IReadOnlyCollection;
import evratix.framework.io.IBinaryWriter;
import evratix.framework.io.MemoryStream;
import evratix.framework.io.StreamBinaryWriter;
import evratix.framework.system.BitConverter;
import evratix.framework.system.ByteOrder;
import evratix.framework.system.DBNull;
import evratix.framework.system.DateTime;
import evratix.framework.system.IIntEnumValue;

/**
 * One instance writes to one writer, and its reference state lives in the ContextData it is given.
 */
final class ObjectBinarySerializer {

	/**
	 * The context can be shared: writeBinarySerializable hands this same context to a nested
	 * ObjectBinaryOutput, so indices keep counting across nested writes.
	 */
	public ObjectBinarySerializer(IBinaryWriter writer, ContextData context) {
		mWriter = writer;
		mContext = context;
	}

	public void writeObject(Object value) {
		if (value == null) {
			mWriter.writeByte(NULL); // null
			return;
		}
		// Compared by identity with the DBNull singleton, so it gets its own tag rather than being
		// written as an object.
		if (value == DBNull.VALUE) {
			mWriter.writeByte(DBNULL); // DBNull
			return;
		}

		Class<?> type = value.getClass();
		// Values whose index matches a case in the switch below return there; any other index,
		// including a negative one for unmapped classes, falls through to the kind checks.
		int typeIndex = TypeMapping.indexOfInternalType(type);
		switch (typeIndex) {
			case BOOLEAN:
				writeBoolean((Boolean) value);
				return;
			case BYTE:
				writeByte((Byte) value);
				return;
			case CHAR:
				writeChar((Character) value);
				return;
			case INT16:
				writeInt16((Short) value);
				return;
			case INT32:
				writeInt32((Integer) value);
				return;
			case INT64:
				writeInt64((Long) value);
				return;
			case SINGLE:
				writeSingle((Float) value);
				return;
			case DOUBLE:
				writeDouble((Double) value);
				return;
			case DECIMAL:
				writeDecimal((BigDecimal) value);
				return;
			case STRING:
				writeString((String) value);
				return;
			case DATETIME:
				writeDateTime((DateTime) value);
				return;
			case GUID:
				writeGuid((UUID) value);
				return;

			case CLASS_DEFINITION:
				writeClassDef((ClassDefinition) value);
				return;

			// These two are tagged with their own type index, with no type name, followed by the
			// length-prefixed payload.
			case INVOKE_CONTEXT:
			case RUNTIME_ERROR:
				writeBinarySerializable((IBinarySerializable) value, (byte) typeIndex);
				return;
		}

		// The order of these checks decides the format: a Class value is tested first because its
		// runtime class is Class itself, and an IBinarySerializable collection or map goes through
		// its own writeObjectData instead of the container paths. Only a value that matches none
		// of these is written field by field.
		if (Class.class.isAssignableFrom(type)) {
			writeType((Class<?>) value);
		} else if (value instanceof IBinarySerializable) {
			writeObject(value, type);
		} else if (type.isEnum()) {
			writeEnum((Enum<?>) value, type);
		} else if (type.isArray()) {
			writeArray(value, type);
		} else if (value instanceof Collection<?>) {
			writeCollection((Collection<?>) value, type);
		} else if (value instanceof Map<?, ?>) {
			writeMap((Map<?, ?>) value, type);
		} else if (BigDecimal.class.isAssignableFrom(type)) {
			writeDecimal((BigDecimal) value);
		} else if (DateTime.class.isAssignableFrom(type)) {
			writeDateTime((DateTime) value);
		} else {
			writeObject(value, type);
		}
	}

	private void writeString(String value) {
		if (value == null) {
			mWriter.writeByte(NULL); // null
			return;
		}

		// Empty strings never enter the reference table and always take the single EMPTY_STRING
		// tag.
		int len = value.length();
		if (len > 0) {
			// 有数据，判断是否有引用了，如果有，引用成功将直接返回引用
			Integer index = mContext.stringReferences.get(value);
			if (index != null) {
				mWriter.writeByte(STRING_REF); // 字符串引用
				mWriter.writeInt32(index.intValue());
			} else {
				// The new index is the table size before insertion, so distinct strings are
				// numbered 0, 1, 2 in first-write order: writing "a", "b", "a" gives STRING "a",
				// STRING "b", then STRING_REF 0.
				index = Integer.valueOf(mContext.stringReferences.size());
				mContext.stringReferences.put(value, index);

				mWriter.writeByte(STRING); // 字符串
				mWriter.writeUTF(value);
			}
		} else {
			mWriter.writeByte(EMPTY_STRING); // 空字符串
		}

	}

	/**
	 * Writes the definition, then each superclass definition in turn; a new one is tag 15, its
	 * type and its field names, one already seen is tag 105 with its index, which stands for that
	 * definition with its whole superclass chain and so ends the chain.
	 */
	private void writeClassDef(ClassDefinition value) {

		while (value != null) {

			// Each definition on the chain is looked up separately, so a subclass seen for the
			// first time can still end on a reference to a superclass definition written earlier.
			Integer index = mContext.classDefReferences.get(value);

			if (index == null) {
				// The index is registered before the type and field names are written; those go
				// through writeType and writeString and their own tables.
				index = Integer.valueOf(mContext.classDefReferences.size());
				mContext.classDefReferences.put(value, index);

				mWriter.writeByte(CLASS_DEFINITION); // 类定义
				writeType(value.instanceType());

				IReadOnlyCollection<String> fields = value.fields();
				int count = fields.size();
				mWriter.writeInt32(count);
				for (int i = 0; i < count; i++) {
					writeString(fields.get(i));
				}
				// A new definition with no superclass writes NULL to close the chain; one with a
				// superclass lets the loop continue to it.
				if (value.superClassDefinition() == null)
					mWriter.writeByte(NULL);
			} else {
				mWriter.writeByte(CLASS_DEFINITION_REF); // 类定义引用
				mWriter.writeInt32(index.intValue());
				break;
			}

			value = value.superClassDefinition();
		}
	}

	private void writeType(Class<?> value) {
		int iIndex = TypeMapping.indexOfInternalType(value);
		// Internal types are written as INTERNAL_TYPE plus their index and never enter
		// typeReferences.
		if (iIndex >= 0) {
			// 如果是内置类型，并且已映射成功，将直接写内置类型
			mWriter.writeByte(INTERNAL_TYPE);
			mWriter.writeInt32(iIndex);
		} else {

			Integer index = mContext.typeReferences.get(value);
			if (index != null) {
				// 如果已引用了此实例，直接写引用即可
				mWriter.writeByte(TYPE_REF);
				mWriter.writeInt32(index.intValue());
			} else {
				index = Integer.valueOf(mContext.typeReferences.size());
				mContext.typeReferences.put(value, index);

				mWriter.writeByte(TYPE); // 类型名

				// The class name goes through writeString, so it is itself tagged and becomes a
				// STRING_REF if the same text was written before, for example as a string value.
				String className = TypeReflection.getClassName(value);
				writeString(className);
			}
		}
	}

	/**
	 * Zero takes only the ZERO_INT32 tag with no payload; any other value is INT32 followed by the
	 * value.
	 */
	private void writeInt32(int value) {
		if (value != 0) {
			mWriter.writeByte(INT32);
			mWriter.writeInt32(value);
		} else {
			mWriter.writeByte(ZERO_INT32); // 数值零
		}
	}

	/**
	 * Same encoding as the int overload, for the boxed values that writeObject dispatches.
	 */
	private void writeInt32(Integer value) {
		int iValue = value.intValue();
		if (iValue != 0) {
			mWriter.writeByte(INT32);
			mWriter.writeInt32(iValue);
		} else {
			mWriter.writeByte(ZERO_INT32); // 数值零
		}
	}

	/**
	 * For booleans the tag alone carries the value. Here and below, the primitive overloads serve
	 * writeFieldValue and the boxed ones serve writeObject's switch; each writes its tag, then the
	 * raw value.
	 */
	private void writeBoolean(boolean value) {
		if (value)
			mWriter.writeByte(TRUE);
		else
			mWriter.writeByte(FALSE);
	}

	private void writeBoolean(Boolean value) {
		boolean bValue = value.booleanValue();
		if (bValue)
			mWriter.writeByte(TRUE);
		else
			mWriter.writeByte(FALSE);
	}

	private void writeByte(byte value) {
		mWriter.writeByte(BYTE);
		mWriter.writeByte(value);
	}

	private void writeByte(Byte value) {
		byte bValue = value.byteValue();
		mWriter.writeByte(BYTE);
		mWriter.writeByte(bValue);
	}

	private void writeChar(char value) {
		mWriter.writeByte(CHAR);
		mWriter.writeChar(value);
	}

	private void writeChar(Character value) {
		char cValue = value;

		mWriter.writeByte(CHAR);
		mWriter.writeChar(cValue);

	}

	private void writeInt16(short value) {
		mWriter.writeByte(INT16);
		mWriter.writeInt16(value);
	}

	private void writeInt16(Short value) {

		short sValue = value;
		mWriter.writeByte(INT16);
		mWriter.writeInt16(sValue);
	}

	private void writeInt64(long value) {
		mWriter.writeByte(INT64);
		mWriter.writeInt64(value);
	}

	private void writeInt64(Long value) {
		long lValue = value;

		mWriter.writeByte(INT64);
		mWriter.writeInt64(lValue);
	}

	private void writeSingle(float value) {
		mWriter.writeByte(SINGLE);
		mWriter.writeSingle(value);
	}

	private void writeSingle(Float value) {
		float fValue = value;

		mWriter.writeByte(SINGLE);
		mWriter.writeSingle(fValue);

	}

	private void writeDouble(double value) {
		mWriter.writeByte(DOUBLE);
		mWriter.writeDouble(value);
	}

	private void writeDouble(Double value) {
		double dValue = value;

		mWriter.writeByte(DOUBLE);
		mWriter.writeDouble(dValue);

	}

	/**
	 * DateTime, UUID and BigDecimal values are a tag followed by the writer's own encoding of the
	 * value.
	 */
	private void writeDateTime(DateTime value) {
		mWriter.writeByte(DATETIME);
		mWriter.writeDateTime(value);

	}

	private void writeGuid(UUID value) {
		mWriter.writeByte(GUID);
		mWriter.writeGuid(value);
	}

	private void writeDecimal(BigDecimal value) {
		mWriter.writeByte(DECIMAL);
		mWriter.writeDecimal(value);
	}

	/**
	 * An enum is written as the ENUM tag, its type, then the int from IIntEnumValue, not its
	 * ordinal or name. Any other enum reaches __Error.enumNotSupported after the tag and type are
	 * already written.
	 */
	private void writeEnum(Enum<?> value, Class<?> type) {
		mWriter.writeByte(ENUM); // 枚举
		writeType(type);

		if (value instanceof IIntEnumValue) {
			mWriter.writeInt32(((IIntEnumValue) value).value());
		} else {
			__Error.enumNotSupported();
		}
	}

	private void writeArray(Object value, Class<?> type) {
		Integer index = mContext.objectReferences.get(value);
		if (index == null) {
			Class<?> componentType = type.getComponentType();
			// For component types matched in the switch, the elements are written raw with no
			// per-element tag, since the component type written before them fixes their encoding.
			int typeIndex = TypeMapping.indexOfPrimitiveType(componentType);

			mWriter.writeByte(ARRAY); // 数组
			writeType(componentType); // 元素类型

			// Registered after the ARRAY tag and component type but before any element, so an
			// Object[] that contains itself writes an OBJECT_REF for the inner occurrence.
			index = Integer.valueOf(mContext.objectReferences.size());
			mContext.objectReferences.put(value, index);

			switch (typeIndex) {
				case BOOLEAN: {
					boolean[] array = (boolean[]) value;
					int count = array.length;
					mWriter.writeInt32(count);
					for (int i = 0; i < count; i++) {
						mWriter.writeBoolean(array[i]);
					}
				}
					break;
				case BYTE: {
					byte[] array = (byte[]) value;
					int count = array.length;
					mWriter.writeInt32(count);
					for (int i = 0; i < count; i++) {
						mWriter.writeByte(array[i]);
					}
				}
					break;
				case CHAR: {
					char[] array = (char[]) value;
					int count = array.length;
					mWriter.writeInt32(count);
					for (int i = 0; i < count; i++) {
						mWriter.writeChar(array[i]);
					}
				}
					break;
				case INT16: {
					short[] array = (short[]) value;
					int count = array.length;
					mWriter.writeInt32(count);
					for (int i = 0; i < count; i++) {
						mWriter.writeInt16(array[i]);
					}
				}
					break;
				case INT32: {
					int[] array = (int[]) value;
					int count = array.length;
					mWriter.writeInt32(count);
					for (int i = 0; i < count; i++) {
						mWriter.writeInt32(array[i]);
					}
				}
					break;
				case INT64: {
					long[] array = (long[]) value;
					int count = array.length;
					mWriter.writeInt32(count);
					for (int i = 0; i < count; i++) {
						mWriter.writeInt64(array[i]);
					}
				}
					break;
				case SINGLE: {
					float[] array = (float[]) value;
					int count = array.length;
					mWriter.writeInt32(count);
					for (int i = 0; i < count; i++) {
						mWriter.writeSingle(array[i]);
					}
				}
					break;
				case DOUBLE: {
					double[] array = (double[]) value;
					int count = array.length;
					mWriter.writeInt32(count);
					for (int i = 0; i < count; i++) {
						mWriter.writeDouble(array[i]);
					}
				}
					break;

				default:
					// String elements keep their tags and string references. BigDecimal, DateTime
					// and UUID elements are raw writer calls with no tag. BigDecimal is matched
					// with isAssignableFrom, but DateTime and UUID need the exact class.
					if (componentType == String.class) {
						// 字符串数组
						String[] array = (String[]) value;
						int count = array.length;
						mWriter.writeInt32(count);
						for (int i = 0; i < count; i++) {

							writeString(array[i]);
						}
					} else if (BigDecimal.class.isAssignableFrom(componentType)) {
						// 数值数组
						BigDecimal[] array = (BigDecimal[]) value;
						int count = array.length;
						mWriter.writeInt32(count);
						for (int i = 0; i < count; i++) {
							mWriter.writeDecimal(array[i]);
						}
					} else if (componentType == DateTime.class) {
						// 日期时间数组
						DateTime[] array = (DateTime[]) value;
						int count = array.length;
						mWriter.writeInt32(count);
						for (int i = 0; i < count; i++) {
							mWriter.writeDateTime(array[i]);
						}
					} else if (UUID.class == componentType) {
						UUID[] array = (UUID[]) value;
						int count = array.length;
						mWriter.writeInt32(count);
						for (int i = 0; i < count; i++) {
							mWriter.writeGuid(array[i]);
						}
					} else {
						// 自定义对象数组
						Object[] array = (Object[]) value;
						int count = array.length;
						mWriter.writeInt32(count);
						for (int i = 0; i < count; i++) {
							writeObject(array[i]);
						}
					}
					break;
			}
		} else {
			// Arrays, collections, maps and objects share one object table, so a repeat of any of
			// them is OBJECT_REF with the index it got on first write.
			mWriter.writeByte(OBJECT_REF); // 对象引用
			mWriter.writeInt32(index);
		}
	}

	private void writeCollection(Collection<?> value, Class<?> type) {
		Integer index = mContext.objectReferences.get(value);
		if (index == null) {
			mWriter.writeByte(ILIST); // 集合
			// The collection's runtime class is written, not the declared type of whatever field
			// held it.
			writeType(type);

			// The count comes from size() once, before any element is written.
			int count = value.size();
			index = Integer.valueOf(mContext.objectReferences.size());
			mContext.objectReferences.put(value, index);

			boolean writeObject = true;

			do {

				// The layout follows the first generic argument that TypeReflection reports for
				// the runtime class. If it maps to a case below, typeCode is that index and the
				// elements follow the count untagged. STRING, TYPE and CLASS_DEFINITION elements
				// still go through their tagged writers. For example, if the argument maps to
				// INT32, the output is INT32's index, the count, then raw ints.
				IReadOnlyCollection<Class<?>> args = TypeReflection.getGenericArguments(type);

				if (args != null && args.size() > 0) {
					int typeIndex = TypeMapping.indexOfInternalType(args.get(0));
					writeObject = false;
					// This do/while(false) only wraps the switch; the default case sets
					// writeObject back to true so the generic layout below runs.
					do {
						switch (typeIndex) {
							case BOOLEAN: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);

								Collection<Boolean> boolList = (Collection<Boolean>) value;
								for (Boolean obj : boolList) {
									mWriter.writeBoolean(obj);
								}
							}
								break;
							case BYTE: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);

								Collection<Byte> byteList = (Collection<Byte>) value;
								for (Byte obj : byteList) {
									mWriter.writeByte(obj);
								}
							}
								break;
							case CHAR: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<Character> charList = (Collection<Character>) value;
								for (Character obj : charList) {
									mWriter.writeChar(obj);
								}
							}
								break;
							case INT16: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<Short> shortList = (Collection<Short>) value;
								for (Short obj : shortList) {
									mWriter.writeInt16(obj);
								}
							}
								break;
							case INT32: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<Integer> intList = (Collection<Integer>) value;
								for (Integer obj : intList) {
									mWriter.writeInt32(obj);
								}
							}
								break;
							case INT64: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<Long> longList = (Collection<Long>) value;
								for (Long obj : longList) {
									mWriter.writeInt64(obj);
								}
							}
								break;
							case SINGLE: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<Float> floatList = (Collection<Float>) value;
								for (Float obj : floatList) {
									mWriter.writeSingle(obj);
								}
							}
								break;
							case DOUBLE: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<Double> doubleList = (Collection<Double>) value;
								for (Double obj : doubleList) {
									mWriter.writeDouble(obj);
								}
							}
								break;
							case DECIMAL: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<BigDecimal> decimalList = (Collection<BigDecimal>) value;
								for (BigDecimal obj : decimalList) {
									mWriter.writeDecimal(obj);
								}
							}
								break;
							case STRING: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<String> stringList = (Collection<String>) value;
								for (String obj : stringList) {
									writeString(obj);
								}
							}
								break;
							case DATETIME: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<DateTime> dateTimeList = (Collection<DateTime>) value;
								for (DateTime obj : dateTimeList) {
									mWriter.writeDateTime(obj);
								}
							}
								break;
							case GUID: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<UUID> guidList = (Collection<UUID>) value;
								for (UUID obj : guidList) {
									mWriter.writeGuid(obj);
								}
							}
								break;
							case TYPE: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<Class<?>> classList = (Collection<Class<?>>) value;
								for (Class<?> obj : classList) {
									writeType(obj);
								}
							}
								break;
							case CLASS_DEFINITION: {
								mWriter.writeInt32(typeIndex); // typeCode
								mWriter.writeInt32(count);
								Collection<ClassDefinition> classDefList = (Collection<ClassDefinition>) value;
								for (ClassDefinition obj : classDefList) {
									writeClassDef(obj);
								}
							}
								break;
							default:
								writeObject = true;
								break;
						}
					} while (false);
				}

				// Reached when no generic argument was reported or when it mapped to no case. Then
				// typeCode is -1 and each element is tagged through writeObject.
				if (writeObject) {
					mWriter.writeInt32(-1); // typeCode
					mWriter.writeInt32(count);
					for (Object obj : value) {
						writeObject(obj);
					}
				}

			} while (false);

		} else {
			mWriter.writeByte(OBJECT_REF); // 对象引用
			mWriter.writeInt32(index);
		}
	}

	private void writeMap(Map<?, ?> value, Class<?> type) {
		Integer index = mContext.objectReferences.get(value);
		if (index == null) {
			mWriter.writeByte(IDICTIONARY); // 字典
			writeType(type);

			// The size is written before registration, but registration still comes before any
			// entry, so a map holding itself writes a reference.
			mWriter.writeInt32(value.size());

			index = Integer.valueOf(mContext.objectReferences.size());
			mContext.objectReferences.put(value, index);

			Set<?> entrySet = value.entrySet();
			// Keys and values alternate, each through writeObject, so each one carries its own
			// tag.
			for (Object obj : entrySet) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) obj;
				writeObject(entry.getKey());
				writeObject(entry.getValue());
			}
		} else {
			mWriter.writeByte(OBJECT_REF); // 对象引用
			mWriter.writeInt32(index);
		}
	}

	private void writeObject(Object value, Class<?> type) {
		Integer index = mContext.objectReferences.get(value);
		if (index == null) {
			if (!TypeReflection.canSerializable(type)) {

				__Error.notSerializable(type);
			}

			index = Integer.valueOf(mContext.objectReferences.size());
			// Registration comes before any field or payload is written, so a cycle back to this
			// object ends in an OBJECT_REF.
			mContext.objectReferences.put(value, index);

			if (value instanceof IBinarySerializable) {

				// A custom-serializable object is written as this tag, its type, then the
				// length-prefixed payload from writeBinarySerializable.
				mWriter.writeByte(BINARY_SERIALIZABLE); // 自定义序列化对象
				writeType(type);
				writeBinarySerializable((IBinarySerializable) value);

			} else {
				mWriter.writeByte(OBJECT); // 按字段序列化对象

				ClassDefinition classDef = TypeReflection.getClassDefinition(type);
				// The definition may come out partly or wholly as CLASS_DEFINITION_REF.
				// writeCustomObject still walks the full chain, so the values follow the names in
				// the order the definition lists them.
				writeClassDef(classDef);

				writeCustomObject(value, type, classDef);
			}

		} else {
			mWriter.writeByte(OBJECT_REF); // 对象引用
			mWriter.writeInt32(index);
		}
	}

	private void writeBinarySerializable(IBinarySerializable value, byte typeIndex) {
		Integer index = mContext.objectReferences.get(value);
		if (index == null) {
			// The tag passed in doubles as the type marker; no type name is written.
			mWriter.writeByte(typeIndex);
			writeBinarySerializable((IBinarySerializable) value);
		} else {
			mWriter.writeByte(OBJECT_REF); // 对象引用
			mWriter.writeInt32(index);
		}
	}

	private void writeBinarySerializable(IBinarySerializable value) {

		MemoryStream memoryStream = null;
		try {
			// The payload is written into a separate MemoryStream through a new ObjectBinaryOutput
			// that shares mContext. Strings and objects written inside take their indices from the
			// shared tables at the point they are buffered, ahead of anything the outer stream
			// writes after.
			memoryStream = new MemoryStream();
			ObjectBinaryOutput bufferOutput = createBufferObjectOutput(memoryStream, mWriter, mContext);
			value.writeObjectData(bufferOutput);

			int byteCount = (int) memoryStream.getLength();
			// Putting the byte count before the payload makes it length-prefixed; an empty payload
			// writes only a count of 0.
			mWriter.writeInt32(byteCount);
			// Only the first byteCount bytes of the buffer are copied.
			if (byteCount > 0)
				mWriter.writeBytes(memoryStream.getBuffer(), 0, byteCount);
		} finally {
			if (memoryStream != null) {
				// The stream is closed in finally, so it is also closed when writeObjectData
				// throws.
				memoryStream.close();
			}
		}
	}

	private static IBinaryWriter createBufferWriter(MemoryStream stream, IBinaryWriter ownerWriter) {
		// The buffer uses the owner's byte order so the copied bytes match the outer stream. Any
		// order other than BIG_ENDIAN gets little-endian.
		if (ownerWriter.byteOrder() != ByteOrder.BIG_ENDIAN) {
			// 小端模式
			return new StreamBinaryWriter(stream, BitConverter.littleEndian);
		}
		// 大端模式
		return new StreamBinaryWriter(stream, BitConverter.bigEndian);
	}

	private static ObjectBinaryOutput createBufferObjectOutput(MemoryStream stream, IBinaryWriter ownerWriter, ContextData context) {
		IBinaryWriter writer = createBufferWriter(stream, ownerWriter);
		return new ObjectBinaryOutput(writer, context);
	}

	private void writeCustomObject(Object value, Class<?> type, ClassDefinition classDef) {
		// Walks the definition and then each superclass definition, the same order in which
		// writeClassDef wrote them, and writes one value per field name.
		while (classDef != null) {
			IReadOnlyCollection<String> fields = classDef.fields();
			int count = fields.size();
			if (count > 0) {
				Class<?> instanceType = classDef.instanceType();
				for (int i = 0; i < count; i++) {
					String fieldName = fields.get(i);

					// Each name is looked up on the class the definition describes; a name for
					// which getField returns null writes nothing.
					Field field = TypeReflection.getField(instanceType, fieldName);
					if (field != null) {
						writeFieldValue(value, field);
					}
				}
			}

			classDef = classDef.superClassDefinition();
		}
	}

	private void writeFieldValue(Object object, Field field) {
		try {

			Class<?> type = field.getType();

			// Primitive field types are read with typed getters and written through the primitive
			// overloads with their tags. Any other type, boxed types included, is read with get
			// and sent to writeObject, so a null field writes the NULL tag.
			int index = TypeMapping.indexOfPrimitiveType(type);

			switch (index) {
				case BOOLEAN:
					writeBoolean(field.getBoolean(object));
					break;
				case BYTE:
					writeByte(field.getByte(object));
					break;
				case CHAR:
					writeChar(field.getChar(object));
					break;
				case INT16:
					writeInt16(field.getShort(object));
					break;
				case INT32:
					writeInt32(field.getInt(object));
					break;
				case INT64:
					writeInt64(field.getLong(object));
					break;
				case SINGLE:
					writeSingle(field.getFloat(object));
					break;
				case DOUBLE:
					writeDouble(field.getDouble(object));
					break;
				default:
					Object val = field.get(object);
					writeObject(val);
					break;
			}

		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (IllegalAccessException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	private final IBinaryWriter mWriter;
	private final ContextData mContext;

	/**
	 * Each table gives a new entry an index equal to its size at insertion, counted separately per
	 * table. objectReferences is a HashMap, so two objects that are equal by equals share an
	 * index, and the second one is written as a reference.
	 */
	static final class ContextData {
		public Map<String, Integer> stringReferences;
		public Map<Class<?>, Integer> typeReferences;
		public Map<Object, Integer> objectReferences;
		public Map<ClassDefinition, Integer> classDefReferences;

		public ContextData() {
			stringReferences = new HashMap<String, Integer>(8);
			typeReferences = new HashMap<Class<?>, Integer>(4);
			objectReferences = new HashMap<Object, Integer>(4);
			classDefReferences = new HashMap<ClassDefinition, Integer>(4);
		}
	}

}
