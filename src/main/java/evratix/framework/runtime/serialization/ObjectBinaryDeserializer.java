/*
 * Rebuilds object graphs from a token-tagged binary stream. readObject reads one type token and
 * readObjectRecursive dispatches on it: simple values come straight from the IBinaryReader, and
 * composites (objects, arrays, collections, maps, binary-serializable objects) recurse back into
 * the dispatcher for their parts. Strings, types, class definitions and objects are recorded in
 * the shared ContextData lists the first time they appear. Later *_REF tokens give an int index
 * into those lists, so the order in which items are added must match the order in which the writer
 * numbered them. IBinarySerializable payloads are read through a nested reader over a byte buffer,
 * and small buffers come from a static pool.
 */
package evratix.framework.runtime.serialization;

import static evratix.framework.runtime.serialization.BinarySerializationConsts.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import evratix.framework.collections.IReadOnlyCollection;
import evratix.framework.collections.LiteStack;
import evratix.framework.io.IBinaryReader;
import evratix.framework.io.MemoryStream;
import evratix.framework.io.StreamBinaryReader;
import evratix.framework.runtime.InvokeContext;
import evratix.framework.runtime.RuntimeError;
import evratix.framework.system.BitConverter;
import evratix.framework.system.ByteOrder;
import evratix.framework.system.DBNull;
import evratix.framework.system.DateTime;
import evratix.framework.system.EnumUtility;
import evratix.framework.system.SystemUtility;

final class ObjectBinaryDeserializer {
	/**
	 * Per-stream tables that the *_REF tokens index into; each list grows in first-seen order and
	 * is never trimmed, and the same instance is handed to nested ObjectBinaryInput readers so
	 * references keep their numbering across payload boundaries.
	 */
	final static class ContextData {
		public final List<String> stringReferences;
		public final List<Class<?>> typeReferences;
		public final List<Object> objectReferences;
		public final List<ClassDefinition> classDefReferences;

		public ContextData() {
			this.stringReferences = new ArrayList<>(8);
			this.typeReferences = new ArrayList<>(4);
			this.objectReferences = new ArrayList<>(4);
			this.classDefReferences = new ArrayList<>(4);
		}
	}

	private final IBinaryReader mReader;
	private final ContextData mContext;
	/**
	 * Optional; when null, type names are resolved only through TypeReflection.getClass.
	 */
	IClassResolver mClassResolver;

	public ObjectBinaryDeserializer(IBinaryReader reader, IClassResolver classResolver, ContextData context) {
		this.mReader = reader;
		this.mClassResolver = classResolver;
		this.mContext = context;
	}

	/**
	 * Entry point: existsObject, when not null, is filled in place instead of creating a new
	 * instance, where the token's reader supports that.
	 */
	public final Object readObject(Object existsObject) {
		final int token = mReader.readByte();
		return readObjectRecursive(existsObject, token);
	}

	/**
	 * 识别读取存储的值对象
	 */
	private final Object readObjectRecursive(Object existsObject, final int token) {
		Object retv;
		// Each case consumes exactly the bytes that follow its token, so the reader stays aligned
		// for the next token; tokens such as TRUE, FALSE, ZERO_INT32, EMPTY_STRING, DBNULL and
		// EMPTY_GUID carry no payload at all.
		switch (token) {
			// null
			case NULL: {
				retv = null;
				break;
			}
			// Boolean
			case BOOLEAN: {
				retv = readBoolean();
				break;
			}
			// True
			case TRUE: {
				retv = true;
				break;
			}
			// False
			case FALSE: {
				retv = false;
				break;
			}
			// Byte
			case BYTE: {
				retv = readByte();
				break;
			}
			// Character
			case CHAR: {
				retv = readChar();
				break;
			}
			// Short
			case INT16: {
				retv = readInt16();
				break;
			}
			// Integer
			case INT32: {
				retv = readInt32();
				break;
			}
			// Integer of zero
			case ZERO_INT32: {
				retv = 0;
				break;
			}
			// Long
			case INT64: {
				retv = readInt64();
				break;
			}
			// Float
			case SINGLE: {
				retv = readSingle();
				break;
			}
			// Double
			case DOUBLE: {
				retv = readDouble();
				break;
			}
			// Decimal
			case DECIMAL: {
				retv = readDecimal();
				break;
			}
			// DateTime
			case DATETIME: {
				retv = readDateTime();
				break;
			}
			// String empty
			case EMPTY_STRING: {
				retv = "";
				break;
			}
			// String
			case STRING:
			case STRING_REF: {
				retv = readString(token);
				break;
			}
			// Internal type
			case INTERNAL_TYPE:
			case TYPE_REF:
			case TYPE: {
				// existsObject is passed down so that an unresolvable TYPE name can fall back to
				// the class of the object being filled.
				retv = readType(token, existsObject);
				break;
			}
			// class definition
			case CLASS_DEFINITION:
			case CLASS_DEFINITION_REF: {
				retv = readClassDef(token);
				break;
			}
			// Enum
			case ENUM: {
				retv = readEnum(token);
				break;
			}
			// DBNull
			case DBNULL: {
				retv = DBNull.VALUE;
				break;
			}
			// Empty guid
			case EMPTY_GUID: {
				retv = SystemUtility.EMPTY_GUID;
				break;
			}
			// Guid
			case GUID: {
				retv = readGuid();
				break;
			}
			// Custom object
			case OBJECT_REF:
			case OBJECT: {
				retv = readObjectInternal(existsObject, token);
				break;
			}
			// Object implements IBinarySerializable
			case BINARY_SERIALIZABLE: {
				retv = readBinarySerializable(existsObject, token);
				break;
			}
			// Array
			case ARRAY: {
				retv = readArray(token);
				break;
			}
			// Collection
			case ILIST: {
				retv = readCollection(existsObject, token);
				break;
			}
			// Map
			case IDICTIONARY: {
				retv = readMap(existsObject, token);
				break;
			}
			// object input context
			case INVOKE_CONTEXT: {
				// The instance is reused when the caller already holds one of this type. Unlike
				// the BINARY_SERIALIZABLE path, it is not added to objectReferences, so it takes
				// no reference index.
				InvokeContext context;
				if (existsObject instanceof InvokeContext) {
					context = (InvokeContext) existsObject; // it's ok, reuse exists object
				} else {
					context = new InvokeContext();
					existsObject = context;
				}
				retv = readBinarySerializable(context);
				break;
			}
			// object runtime error
			case RUNTIME_ERROR: {
				RuntimeError err;
				if (existsObject instanceof RuntimeError) {
					err = (RuntimeError) existsObject; // it's ok, reuse exists object
				} else {
					err = new RuntimeError();
					existsObject = err;
				}
				retv = readBinarySerializable(err);
				break;
			}
			default: {
				// retv is still assigned after the error call so the variable is definitely
				// assigned on every path.
				__Error.throwValidateTokenIndex(token);
				retv = null;
			}
		}
		return retv;
	}

	// Boolean
	private final Boolean readBoolean() {
		return mReader.readBoolean();
	}

	// Byte
	private final Byte readByte() {
		return mReader.readByte();
	}

	// Char
	private final Character readChar() {
		return mReader.readChar();
	}

	// Short
	private final Short readInt16() {
		return mReader.readInt16();
	}

	// Integer
	private final Integer readInt32() {
		return mReader.readInt32();
	}

	// Long
	private final Long readInt64() {
		return mReader.readInt64();
	}

	// Float
	private final Float readSingle() {
		return mReader.readSingle();
	}

	// Double
	private final Double readDouble() {
		return mReader.readDouble();
	}

	// Decimal
	private final BigDecimal readDecimal() {
		return mReader.readDecimal();
	}

	// GUID
	private final UUID readGuid() {
		return mReader.readGuid();
	}

	// DateTime
	private final DateTime readDateTime() {
		return mReader.readDateTime();
	}

	// String
	private final String readString(final int token) {
		// The token decides the encoding: STRING is inline UTF text, STRING_REF is an index into
		// earlier strings, EMPTY_STRING has no payload. Any other token yields null without
		// reading further bytes.
		String retv;
		switch (token) {
			case STRING: // String of UTF
			{
				retv = mReader.readUTF();
				// Only inline strings are registered, so the Nth STRING read in the stream gets
				// index N-1; for example, the second inline string is later named by STRING_REF 1.
				mContext.stringReferences.add(retv);
				break;
			}
			case STRING_REF: // String of index
			{
				int index = mReader.readInt32();
				// No bounds check here: an index at or past the list size fails in List.get.
				retv = mContext.stringReferences.get(index);
				break;
			}
			case EMPTY_STRING: // String empty
				retv = "";
				break;
			default:
				retv = null;
		}
		return retv;
	}

	// Enum
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private final Enum<?> readEnum(final int token) {
		// The enum payload is a type (with its own leading token) followed by an int32
		// ordinal-style value that EnumUtility.parseValue maps back to a constant.
		Class<?> type = readType(mReader.readByte(), null);
		int value = mReader.readInt32();
		@SuppressWarnings("rawtypes")
		Enum retv = EnumUtility.parseValue(type, value);
		if (retv == null) {
			__Error.enumNotExistsValue(type, value);
		}
		return retv;
	}

	/**
	 * Returns the class named by the token. Only the TYPE case registers into typeReferences.
	 * INTERNAL_TYPE and TYPE_REF never add entries, so they do not shift later TYPE_REF indices.
	 */
	private final Class<?> readType(final int token, final Object existsObj) {
		Class<?> retv;
		switch (token) {
			case TYPE: { // type name
				// The name itself is token-prefixed, so a repeated type name can arrive as
				// STRING_REF rather than full text.
				String typeName = readString(mReader.readByte());
				Class<?> type = null;
				// Lookup order: the custom resolver first, then TypeReflection; the first non-null
				// result wins.
				if (mClassResolver != null) {
					type = mClassResolver.findClass(typeName);
				}
				if (type == null) {
					type = TypeReflection.getClass(typeName);
				}
				if (type == null) {
					// With no existing object to fall back on, failure is reported through
					// __Error; with one, its runtime class stands in for the unresolved name.
					if (existsObj == null) { // throw exception
						__Error.loadTypeFailed(typeName);
					} else {
						type = existsObj.getClass();
					}
				}
				// The null guard keeps typeReferences indices aligned with successfully resolved
				// types only.
				if (type != null) {
					mContext.typeReferences.add(type);
				}
				retv = type;
				break;
			}
			case INTERNAL_TYPE: { // internal type
				int value = mReader.readInt32();
				retv = TypeMapping.getInternalType(value);
				break;
			}
			case TYPE_REF: { // type of index
				int index = mReader.readInt32();
				retv = mContext.typeReferences.get(index);
				break;
			}
			default:
				retv = null;
		}
		return retv;
	}

	/**
	 * CLASS_DEFINITION_REF returns a stored definition. CLASS_DEFINITION reads a chain from the
	 * most derived class towards its superclasses and returns the most derived one.
	 */
	private final ClassDefinition readClassDef(final int token) {
		ClassDefinition retvDef;
		switch (token) {
			case CLASS_DEFINITION_REF: { // class definition of index
				int index = mReader.readInt32();
				retvDef = mContext.classDefReferences.get(index);
				break;
			}
			case CLASS_DEFINITION: { // class definition chain, terminated by the null token or by a reference
				// to a known definition, which brings its own superclass chain
				ClassDefinition first = null;
				ClassDefinition prevDef = null;
				// The incoming token is reused for the first loop pass, so the first definition's
				// header byte is not read a second time.
				int tokenValue = token;
				while (tokenValue != NULL) {
					if (tokenValue == CLASS_DEFINITION) {
						int typeToken = mReader.readByte();
						Class<?> curType = readType(typeToken, null);
						int fieldCount = mReader.readInt32();
						ArrayList<String> fields = new ArrayList<>(fieldCount);
						for (int i = 0; i < fieldCount; i++) {
							String fieldName = readString(mReader.readByte());
							if (fieldName != null) {
								fields.add(fieldName);
							}
						}
						// Each new definition becomes the superclass of the previous one. For
						// example, CLASS_DEFINITION(B), CLASS_DEFINITION(A), NULL yields B whose
						// superclass definition is A, and classDefReferences gains B then A.
						if (prevDef == null) {
							prevDef = new ClassDefinition(curType, fields, null);
						} else {
							prevDef.superClassDefinition(new ClassDefinition(curType, fields, null));
							prevDef = prevDef.superClassDefinition();
						}
						// Every link in the chain is registered, so a later CLASS_DEFINITION_REF
						// can point at a superclass alone, not only at the head.
						mContext.classDefReferences.add(prevDef);
					} else if (tokenValue == CLASS_DEFINITION_REF) {
						int index = mReader.readInt32();
						// A reference ends the chain, because the referenced definition already
						// carries its own superclass links; for example, C followed by
						// CLASS_DEFINITION_REF 0 attaches entry 0 as C's superclass.
						prevDef.superClassDefinition(mContext.classDefReferences.get(index));
						break;
					}

					// first is captured on the first pass only, so the method returns the head of
					// the chain, not its last link.
					if (first == null) {
						first = prevDef;
					}

					// read token value for next type
					tokenValue = mReader.readByte();
				}
				retvDef = first;
				break;
			}
			default:
				__Error.throwValidateTokenIndex(token);
				retvDef = null;
		}

		return retvDef;
	}

	// Object
	private final Object readObjectInternal(Object existsObject, final int token) {
		Object retv;
		switch (token) {
			case OBJECT_REF: { // object of index
				int index = mReader.readInt32();
				retv = mContext.objectReferences.get(index);
				break;
			}
			case OBJECT: {
				int typeToken = mReader.readByte();
				// The object's class definition follows immediately after the OBJECT token and
				// lists the field order used for the values that come next.
				ClassDefinition classDef = readClassDef(typeToken);
				Object objInstance = existsObject;
				// An existing target is filled in place; only when none is given is a new instance
				// built from the definition's type.
				if (objInstance == null) {
					objInstance = TypeReflection.newInstance(classDef.instanceType());
				}

				if (objInstance == null) {
					__Error.createInstanceFailed(classDef.instanceType());
				}
				// An IObjectReference is replaced by the object it resolves to and is returned
				// without reading any field values.
				if (objInstance instanceof IObjectReference) {
					IObjectReference objReference = (IObjectReference) objInstance;
					objInstance = objReference.GetRealObject(null);
					if (objInstance == null) {
						__Error.realObjectIsNull();
					}
					mContext.objectReferences.add(objInstance);
					retv = objInstance;
					break;
				}
				// Registering before reading fields lets a field that refers back to this object,
				// directly or through a cycle, resolve its OBJECT_REF to this same instance.
				mContext.objectReferences.add(objInstance);

				if (objInstance instanceof IBinarySerializable) {
					retv = readBinarySerializable((IBinarySerializable) objInstance);
				} else {
					retv = readCustomeObjectInternal(objInstance, classDef);
				}
				break;
			}
			default: {
				retv = null;
			}
		}
		return retv;
	}

	// object implemented from IBinarySerializable
	private final Object readBinarySerializable(Object existsObject, final int token) {
		// Unlike OBJECT, this form carries only a type token and no field list; the payload is
		// opaque bytes that the object decodes itself.
		Object retv;
		Class<?> retvType = readType(mReader.readByte(), existsObject);
		Object objInstance = existsObject;
		if (objInstance == null) {
			objInstance = TypeReflection.newInstance(retvType);
		}

		if (objInstance == null) {
			__Error.createInstanceFailed(retvType);
		}
		if (objInstance instanceof IObjectReference) {
			IObjectReference objReference = (IObjectReference) objInstance;
			objInstance = objReference.GetRealObject(null);
			if (objInstance == null) {
				__Error.realObjectIsNull();
			}
			mContext.objectReferences.add(objInstance);
			retv = objInstance;
			return retv;
		}
		mContext.objectReferences.add(objInstance);

		// The instance is already registered at this point, so any rejection happens after it has
		// taken a reference index.
		if (objInstance instanceof IBinarySerializable) {
			retv = readBinarySerializable((IBinarySerializable) objInstance);
		} else {
			__Error.throwTypeNotImplentBinarySerializable(retvType);
			retv = null;
		}
		return retv;
	}

	private IBinarySerializable readBinarySerializable(IBinarySerializable obj) {
		// The payload is length-prefixed, so a byte count of zero or less leaves the object
		// untouched and reads nothing more.
		int byteCount = mReader.readInt32();
		if (byteCount > 0) {
			byte[] buffer = null;
			// Payloads up to MAX_BYTE_SIZE reuse a pooled 4096-byte buffer; the MemoryStream below
			// is bounded to byteCount, so the unused tail of a larger pooled buffer is never read.
			if (byteCount <= ByteArrayPool.MAX_BYTE_SIZE) {
				buffer = ByteArrayPool.takeBuffer();
			} else {
				buffer = new byte[byteCount];
			}

			mReader.readBytes(buffer, 0, byteCount);
			final MemoryStream memoryStream = new MemoryStream(buffer, 0, byteCount);
			// The nested input shares mContext, so references read inside the payload use and
			// extend the same tables as the outer stream.
			final ObjectBinaryInput bufferObjectInput = createBufferObjectInput(memoryStream, mReader, mContext);
			obj.readObjectData(bufferObjectInput);

			// Buffers allocated for larger payloads are not pooled; returnBuffer discards them by
			// length.
			ByteArrayPool.returnBuffer(buffer);
		}
		return obj;
	}

	private static IBinaryReader createBufferReader(MemoryStream input, IBinaryReader ownerReader) {
		IBinaryReader reader;

		// The nested reader keeps the outer byte order; anything other than BIG_ENDIAN is treated
		// as little-endian.
		if (ownerReader.byteOrder() != ByteOrder.BIG_ENDIAN) {
			reader = new StreamBinaryReader(input, BitConverter.littleEndian);
		} else {
			reader = new StreamBinaryReader(input, BitConverter.bigEndian);
		}
		return reader;
	}

	private static ObjectBinaryInput createBufferObjectInput(MemoryStream input, IBinaryReader ownerReader,
			ContextData context) {
		IBinaryReader reader = createBufferReader(input, ownerReader);
		return new ObjectBinaryInput(reader, context);
	}

	/**
	 * Walks the definition chain from the most derived class to its superclasses. For each class
	 * it reads one token-prefixed value per listed field name, in the listed order.
	 */
	private final Object readCustomeObjectInternal(Object object, ClassDefinition classDef) {
		while (classDef != null) {
			IReadOnlyCollection<String> roFields = classDef.fields();
			int count = roFields.size();
			final Class<?> type = classDef.instanceType();
			for (int i = 0; i < count; i++) {
				String fieldName = roFields.get(i);
				// Each field is looked up on the class that listed it, so fields with the same
				// name in a superclass and a subclass stay distinct.
				Field field = TypeReflection.getField(type, fieldName);
				putFieldValue(object, field, mReader.readByte());
			}
			classDef = classDef.superClassDefinition();
		}
		return object;
	}

	// reads the value for the token and stores it in the field
	private final void putFieldValue(Object object, Field field, final int token) {
		// Primitive tokens are stored with the typed Field setters. Under java.lang.reflect rules
		// these also widen where allowed, so an INT32 value can be stored into a long field.
		try {
			switch (token) {
				case ZERO_INT32: { // zero
					field.setInt(object, 0);
					break;
				}
				case TRUE: { // true
					field.setBoolean(object, true);
					break;
				}
				case FALSE: { // false
					field.setBoolean(object, false);
					break;
				}
				case BOOLEAN: {
					field.setBoolean(object, mReader.readBoolean());
					break;
				}
				case BYTE: {
					field.setByte(object, mReader.readByte());
					break;
				}
				case CHAR: {
					field.setChar(object, mReader.readChar());
					break;
				}
				case INT16: {
					field.setShort(object, mReader.readInt16());
					break;
				}
				case INT32: {
					field.setInt(object, mReader.readInt32());
					break;
				}
				case INT64: {
					field.setLong(object, mReader.readInt64());
					break;
				}
				case SINGLE: {
					field.setFloat(object, mReader.readSingle());
					break;
				}
				case DOUBLE: {
					field.setDouble(object, mReader.readDouble());
					break;
				}
				default: {
					// The field's current value is passed as the existing object, so a non-null
					// collection, map or object already in the field is filled in place rather
					// than replaced by a fresh instance.
					Object obj = field.get(object);
					obj = readObjectRecursive(obj, token);
					field.set(object, obj);
					break;
				}
			}
		} catch (IllegalArgumentException ex) {
			// Argument errors propagate unchanged. Access errors are rethrown as
			// IllegalArgumentException carrying only the message, so callers only need to handle
			// one unchecked type.
			throw ex;
		} catch (IllegalAccessException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	// Array
	private final Object readArray(final int token) {
		// The element type is read first; TypeMapping.indexOfPrimitiveType maps it into the same
		// token constants used below, so primitive arrays take the tight loops and everything else
		// takes the default branch.
		final Class<?> type = readType(mReader.readByte(), null);
		final int typeIndex = TypeMapping.indexOfPrimitiveType(type);
		int length = mReader.readInt32();
		Object retv = Array.newInstance(type, length);
		if (retv == null) {
			__Error.createInstanceFailed(type);
		}
		// The array is registered before its elements are read, so an element that refers back to
		// the array resolves to it.
		mContext.objectReferences.add(retv);
		// read array elements if array's length great than 0
		if (length > 0) {
			switch (typeIndex) {
				// Boolean
				case BOOLEAN: {
					boolean[] primitiveArray = (boolean[]) retv;
					for (int i = 0; i < length; i++) {
						primitiveArray[i] = mReader.readBoolean();
					}
					break;
				}
				// Byte
				case BYTE: {
					byte[] primitiveArray = (byte[]) retv;
					for (int i = 0; i < length; i++) {
						primitiveArray[i] = mReader.readByte();
					}
					break;
				}
				// Char
				case CHAR: {
					char[] primitiveArray = (char[]) retv;
					for (int i = 0; i < length; i++) {
						primitiveArray[i] = mReader.readChar();
					}
					break;
				}
				// Short
				case INT16: {
					short[] primitiveArray = (short[]) retv;
					for (int i = 0; i < length; i++) {
						primitiveArray[i] = mReader.readInt16();
					}
					break;
				}
				// Integer
				case INT32: {
					int[] primitiveArray = (int[]) retv;
					for (int i = 0; i < length; i++) {
						primitiveArray[i] = mReader.readInt32();
					}
					break;
				}
				// Long
				case INT64: {
					long[] primitiveArray = (long[]) retv;
					for (int i = 0; i < length; i++) {
						primitiveArray[i] = mReader.readInt64();
					}
					break;
				}
				// Float
				case SINGLE: {
					float[] primitiveArray = (float[]) retv;
					for (int i = 0; i < length; i++) {
						primitiveArray[i] = mReader.readSingle();
					}
					break;
				}
				// Double
				case DOUBLE: {
					double[] primitiveArray = (double[]) retv;
					for (int i = 0; i < length; i++) {
						primitiveArray[i] = mReader.readDouble();
					}
					break;
				}
				default: {
					// String elements each carry their own token (STRING, STRING_REF or
					// EMPTY_STRING). BigDecimal, DateTime and UUID elements are raw values with no
					// token. Any other element type goes through full recursive dispatch.
					if (type == String.class) {
						String[] objectArray = (String[]) retv;
						for (int i = 0; i < length; i++) {
							objectArray[i] = readString(mReader.readByte());
						}
					} else if (BigDecimal.class.isAssignableFrom(type)) {
						BigDecimal[] objectArray = (BigDecimal[]) retv;
						for (int i = 0; i < length; i++) {
							objectArray[i] = mReader.readDecimal();
						}
					} else if (DateTime.class.isAssignableFrom(type)) {
						DateTime[] objectArray = (DateTime[]) retv;
						for (int i = 0; i < length; i++) {
							objectArray[i] = mReader.readDateTime();
						}
					} else if (UUID.class == type) {// Guid
						UUID[] objectArray = (UUID[]) retv;
						for (int i = 0; i < length; i++) {
							objectArray[i] = mReader.readGuid();
						}
					} else {
						Object[] objectArray = (Object[]) retv;
						for (int i = 0; i < length; i++) {
							// Elements are always read into fresh instances, because a new array
							// has no existing values to fill.
							objectArray[i] = readObjectRecursive(null, mReader.readByte());
						}
					}
					break;
				}
			}
		}
		return retv;
	}

	// Collection
	private final Collection<?> readCollection(Object existsObject, final int token) {
		// Unlike readArray, the element kind is written explicitly as an int32 after the type
		// rather than being derived from it.
		Class<?> type = readType(mReader.readByte(), existsObject);
		final int typeIndex = mReader.readInt32();
		final int length = mReader.readInt32();
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Collection retv = (Collection) existsObject;
		if (retv == null) {
			retv = (Collection<?>) TypeReflection.newInstance(type);
		}

		if (retv == null) {
			__Error.createInstanceFailed(type);
		}

		// As with objects, an IObjectReference is swapped for its real collection and returned
		// without reading any elements.
		if (retv instanceof IObjectReference) {
			IObjectReference objReference = (IObjectReference) retv;
			retv = (Collection<?>) objReference.GetRealObject(null);
			if (retv == null) {
				__Error.realObjectIsNull();
			}
			mContext.objectReferences.add(retv);
			return retv;
		}
		// The collection is registered before its elements are read, so an element can refer back
		// to it by index.
		mContext.objectReferences.add(retv);

		switch (typeIndex) {
			// Boolean
			case BOOLEAN: {
				@SuppressWarnings("unchecked")
				Collection<Boolean> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readBoolean());
				}
				break;
			}
			// Byte
			case BYTE: {
				@SuppressWarnings("unchecked")
				Collection<Byte> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readByte());
				}
				break;
			}
			// Char
			case CHAR: {
				@SuppressWarnings("unchecked")
				Collection<Character> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readChar());
				}
				break;
			}
			// Short
			case INT16: {
				@SuppressWarnings("unchecked")
				Collection<Short> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readInt16());
				}
				break;
			}
			// Integer
			case INT32: {
				@SuppressWarnings("unchecked")
				Collection<Integer> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readInt32());
				}
				break;
			}
			// Long
			case INT64: {
				@SuppressWarnings("unchecked")
				Collection<Long> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readInt64());
				}
				break;
			}
			// Float
			case SINGLE: {
				@SuppressWarnings("unchecked")
				Collection<Float> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readSingle());
				}
				break;
			}
			// Double
			case DOUBLE: {
				@SuppressWarnings("unchecked")
				Collection<Double> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readDouble());
				}
				break;
			}
			// BigDecimal
			case DECIMAL: {
				@SuppressWarnings("unchecked")
				Collection<BigDecimal> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readDecimal());
				}
				break;
			}
			// String
			case STRING: {
				@SuppressWarnings("unchecked")
				Collection<String> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(readString(mReader.readByte()));
				}
				break;
			}
			// DateTime
			case DATETIME: {
				@SuppressWarnings("unchecked")
				Collection<DateTime> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readDateTime());
				}
				break;
			}
			// GUID
			case GUID: {
				@SuppressWarnings("unchecked")
				Collection<UUID> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(mReader.readGuid());
				}
				break;
			}
			// Type
			case TYPE: {
				@SuppressWarnings("unchecked")
				Collection<Class<?>> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(readType(mReader.readByte(), null));
				}
				break;
			}
			// Class definition
			case CLASS_DEFINITION: {
				@SuppressWarnings("unchecked")
				Collection<ClassDefinition> objectArray = retv;
				for (int i = 0; i < length; i++) {
					objectArray.add(readClassDef(mReader.readByte()));
				}
				break;
			}
			default: {
				// Element kinds not listed above are read as token-prefixed values, each into a
				// new instance.
				for (int i = 0; i < length; i++) {
					Object element = readObjectRecursive(null, mReader.readByte());
					retv.add(element);
				}
				break;
			}
		}
		return retv;
	}

	// Map
	private final Map<?, ?> readMap(Object existsObject, final int token) {
		// Map type token, then an int32 entry count, then alternating token-prefixed keys and
		// values.
		Class<?> type = readType(mReader.readByte(), existsObject);
		final int length = mReader.readInt32();
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map retv = (Map) existsObject;
		if (retv == null) {
			retv = (Map<?, ?>) TypeReflection.newInstance(type);
		}

		if (retv == null) {
			__Error.createInstanceFailed(type);
		}

		if (retv instanceof IObjectReference) {
			IObjectReference objReference = (IObjectReference) retv;
			retv = (Map<?, ?>) objReference.GetRealObject(null);
			if (retv == null) {
				__Error.realObjectIsNull();
			}
			mContext.objectReferences.add(retv);
			return retv;
		}
		mContext.objectReferences.add(retv);
		// Entries go through Map.put, so a duplicate key keeps the last value read, and entries
		// already present in a reused map remain unless overwritten.
		for (int i = 0; i < length; i++) {
			Object key = readObjectRecursive(null, mReader.readByte());
			Object value = readObjectRecursive(null, mReader.readByte());
			retv.put(key, value);
		}
		return retv;
	}

	/**
	 * Process-wide pool of fixed-size scratch buffers shared by every deserializer; all access to
	 * the stack is synchronized on sPool itself.
	 */
	final static class ByteArrayPool {
		public static final int MAX_BYTE_SIZE = 4096;
		/**
		 * 最多保存 10 个对象
		 */
		private final static int MAX_POOL_SIZE = 10;
		private static LiteStack<byte[]> sPool = new LiteStack<byte[]>(MAX_POOL_SIZE);

		public static byte[] takeBuffer() {
			synchronized (sPool) {
				// A null pop means the pool is empty; the fresh allocation then happens outside
				// the lock.
				byte[] buffer = sPool.pop();
				if (buffer != null) {
					return buffer;
				}
			}
			return new byte[MAX_BYTE_SIZE];
		}

		public static void returnBuffer(byte[] buffer) {
			// Only buffers of exactly MAX_BYTE_SIZE are pooled, so buffers allocated for larger
			// payloads are dropped here.
			if (buffer.length != MAX_BYTE_SIZE) {
				return;
			}

			synchronized (sPool) {
				// Once the pool holds MAX_POOL_SIZE buffers, further returns are discarded and
				// left to the garbage collector.
				if (sPool.size() < MAX_POOL_SIZE) {
					sPool.push(buffer);
				}
			}
		}
	}

}
