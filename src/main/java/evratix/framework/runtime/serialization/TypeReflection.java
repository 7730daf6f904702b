/*
 * Caches, per class, the reflection results the serializer needs: classes resolved by name,
 * parameterless constructors, persisted instance fields with a name index, the type arguments of a
 * generic superclass, and ClassDefinition chains. Each cache uses the same pattern: an unlocked
 * read, then a second read and a fill under the map's lock, so an entry is computed once and then
 * reused. getClassDefinition drives most of the work. Its helper createClassDefinition walks the
 * superclass chain and calls getFields for each level, which goes through getFieldItem and
 * createFields.
 */
package evratix.framework.runtime.serialization;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evratix.framework.collections.IReadOnlyCollection;
import evratix.framework.collections.ReadOnlyCollection;
import evratix.framework.system.Activator;

/**
 * 类型反射
 */
final class TypeReflection {
    // #region 私有构造函数

    private TypeReflection() {

    }

    // #endregion

    // #region 私有字段

    // Each map is its own lock, so reads outside the synchronized blocks are safe as well.
    private static final Map<Class<?>, ClassDefinition> sClassDefCache = Collections.synchronizedMap(new HashMap<>());
    private final static Map<Class<?>, FieldItemData> sFieldItemCache = Collections.synchronizedMap(new HashMap<>());
    private final static Map<Class<?>, Constructor<?>> sConstructorsCache = Collections.synchronizedMap(new HashMap<>());
    private final static Map<String, Class<?>> sTypeCache = Collections.synchronizedMap(new HashMap<>());
    private final static Map<Class<?>, GenericArgumentsItemData> sGenericArgs = Collections.synchronizedMap(new HashMap<>());
    /**
     * A shared empty list, reused for classes that declare no fields. Wrapped once, it is also
     * what getFields returns for a null type.
     */
    private static final List<Field> sEmptyFieldList = new ArrayList<>(0);
    private static final IReadOnlyCollection<Field> sEmptyFields = new ReadOnlyCollection<>(sEmptyFieldList);
    // #endregion

    // #region 公共静态方法

    public static Class<?> getClass(String typeName) {
        Class<?> result = null;
        if (typeName != null && typeName.length() > 0) {
            // When Activator cannot resolve a name, null is stored, and a later get cannot tell
            // that from a missing key. An unresolved name is therefore looked up again on every
            // call.
            result = sTypeCache.get(typeName);
            if (result == null) {
                synchronized (sTypeCache) {
                    result = sTypeCache.get(typeName);
                    if (result == null) {
                        result = Activator.getClass(typeName);
                        sTypeCache.put(typeName, result);
                    }
                }
            }
        }
        return result;
    }

    public static String getClassName(Class<?> type) {
        return Activator.getClassName(type);
    }

    public static Object newInstance(Class<?> type) {
        try {
            Constructor<?> cons = sConstructorsCache.get(type);
            if (cons == null) {
                synchronized (sConstructorsCache) {
                    cons = sConstructorsCache.get(type);
                    if (cons == null) {
                        // A null parameter array selects the parameterless constructor. It is made
                        // accessible so private constructors work too, and the prepared
                        // constructor is cached per class.
                        cons = type.getDeclaredConstructor(null);
                        if (!cons.isAccessible()) {
                            cons.setAccessible(true);
                        }
                        sConstructorsCache.put(type, cons);
                    }
                }
            }

            return cons.newInstance(null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * 判断指定类型是否可以序列化
     * 默认实现Serializable接口的类型，返回true；<br/>
     * 否则，返回false
     * @param type 指定类型
     */
    public static boolean canSerializable(Class<?> type) {
        // The flag is computed once per class from whether the class is assignable to
        // Serializable, and it is cached together with the class's field list.
        FieldItemData item = getFieldItem(type);
        if (item != null) {
            return item.canSerializable;
        }
        return false;
    }

    public static IReadOnlyCollection<Class<?>> getGenericArguments(Class<?> type) {
        if (type == null) {
            return null;
        }
        try {
            GenericArgumentsItemData item = sGenericArgs.get(type);
            if (item == null) {
                synchronized (sGenericArgs) {
                    item = sGenericArgs.get(type);
                    if (item == null) {
                        ParameterizedType pType = null;
                        try {
                            // Only the direct superclass is inspected. For Foo extends
                            // Base<String, Integer> the arguments are String and Integer. A class
                            // whose superclass is not parameterized, for example one that only
                            // implements a generic interface, gets null.
                            java.lang.reflect.Type genericSuperType = type.getGenericSuperclass();
                            if (genericSuperType instanceof ParameterizedType) {
                                pType = (ParameterizedType) genericSuperType;
                            }
                        }
                        catch (Exception e) {
                        }
                        // The item is cached even when its arguments are null, so a negative
                        // result is not recomputed on later calls.
                        item = new GenericArgumentsItemData(pType);
                        sGenericArgs.put(type, item);
                    }
                }
            }
            return item.arguments;
        }
        catch (Exception e) {
        }
        return null;
    }

    public static ClassDefinition getClassDefinition(Class<?> type) {
        // Null, Object, primitives, Enum and arrays have no definition. Only non-null definitions
        // are put in the cache.
        if (isRootType(type)) {
            return null;
        }
        ClassDefinition def = sClassDefCache.get(type);
        if (def == null) {
            synchronized (sClassDefCache) {
                def = sClassDefCache.get(type);
                if (def == null) {
                    def = createClassDefinition(type);
                    if (def != null) {
                        sClassDefCache.put(type, def);
                    }
                }
            }
        }
        return def;
    }

    /** 获取指定类型的字段列表 */
    public static IReadOnlyCollection<Field> getFields(Class<?> type) {
        if (type == null) {
            return sEmptyFields;
        }
        FieldItemData item = getFieldItem(type);
        if (item != null) {
            return item.fields;
        }
        return sEmptyFields;
    }

    public static Field getField(Class<?> type, String fieldName) {
        if (type == null) {
            return null;
        }
        if (fieldName == null || fieldName.length() == 0) {
            return null;
        }
        FieldItemData item = getFieldItem(type);
        if (item != null) {
            Map<String, Field> fieldMap = item.fieldMap();
            return fieldMap.get(fieldName);
        }
        return null;
    }

    // #endregion

    // #region 私有方法

    private static ClassDefinition createClassDefinition(Class<?> type) {
        ClassDefinition def = null;
        IReadOnlyCollection<Field> infos = getFields(type);
        ArrayList<String> fields;
        int count = infos.size();
        fields = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            fields.add(infos.get(i).getName());
        }
        // The head of the chain describes the class itself. Its field names come only from the
        // fields it declares, in the order reflection returns them.
        def = new ClassDefinition(type, fields, null);

        ClassDefinition currentClassDef = def;
        Class<?> superType = type.getSuperclass();
        // For C extends B extends A, the loop links C to B and then B to A, and stops on reaching
        // Object; for an enum it stops at Enum. Each superclass definition is built fresh here
        // rather than taken from sClassDefCache.
        while (!isRootType(superType)) {
            infos = getFields(superType);
            count = infos.size();
            fields = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                fields.add(infos.get(i).getName());
            }
            ClassDefinition superClassDef = new ClassDefinition(superType, fields, null);
            currentClassDef.superClassDefinition(superClassDef);
            currentClassDef = superClassDef;
            superType = superType.getSuperclass();
        }
        return def;
    }

    private static boolean isRootType(Class<?> type) {
        if (type == null ||
            type == Object.class ||
            type.isPrimitive() ||
            type == Enum.class ||
            type.isArray()) {
            return true;
        }
        return false;
    }

    private static FieldItemData getFieldItem(Class<?> type) {
        FieldItemData itemData = sFieldItemCache.get(type);
        if (itemData == null) {
            synchronized (sFieldItemCache) {
                itemData = sFieldItemCache.get(type);
                if (itemData == null) {
                    IReadOnlyCollection<Field> fields = createFields(type);
                    // The field list and the serializability flag are computed together under the
                    // lock and stored as one item. A reader of the cache therefore gets both at
                    // once.
                    boolean canSerializeable = Serializable.class.isAssignableFrom(type);
                    itemData = new FieldItemData(fields, canSerializeable);
                    sFieldItemCache.put(type, itemData);
                }
            }
        }
        return itemData;
    }

    private static IReadOnlyCollection<Field> createFields(Class<?> type) {
        Field[] fields = type.getDeclaredFields();
        List<Field> fieldList = null;
        int count = 0;
        if (fields != null) {
            count = fields.length;
        }
        if (count > 0) {
            fieldList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Field field = fields[i];
                int modifiers = field.getModifiers();
                // Static and transient fields are left out, so only persisted instance state is
                // listed. Kept fields are made accessible once here, so later reads and writes of
                // private fields need no further setup.
                if (!Modifier.isStatic(modifiers) &&
                    !Modifier.isTransient(modifiers)
                ) {
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }
                    fieldList.add(field);
                }
            }
        }
        else {
            // A class that declares no fields shares the one empty list. A class whose fields are
            // all static or transient gets its own empty ArrayList instead.
            fieldList = sEmptyFieldList;
        }
        return new ReadOnlyCollection<>(fieldList);
    }

    // #endregion

    // #region 内嵌类型

    private final static class FieldItemData {
        public FieldItemData(IReadOnlyCollection<Field> fields, boolean canSerializeable) {
            // fields must be non-null, because getFields returns it directly and fieldMap iterates
            // it.
            if (fields == null) {
                throw new NullPointerException("fields");
            }
            this.fields = fields;
            canSerializable = canSerializeable;
        }

        public final IReadOnlyCollection<Field> fields;
        public final boolean canSerializable;

        /**
         * Built on first use by fieldMap, so a class whose fields are never looked up by name
         * never gets a map.
         */
        private volatile Map<String, Field> mFieldMap;

        public Map<String, Field> fieldMap() {
            if (mFieldMap == null) {
                // Locks on the field collection rather than on the item, and re-checks the
                // volatile field after locking so that only one thread builds the map.
                synchronized (fields) {
                    if (mFieldMap == null) {
                        int count = fields.size();
                        // Filled before it is published, so no reader sees a half-filled map.
                        Map<String, Field> fieldMap = new HashMap<>(count);
                        for (int i = 0; i < count; i++) {
                            Field field = fields.get(i);
                            fieldMap.put(field.getName(), field);
                        }
                        mFieldMap = fieldMap;
                    }
                }
            }
            return mFieldMap;
        }
    }

    private final static class GenericArgumentsItemData {
        public final IReadOnlyCollection<Class<?>> arguments;

        public GenericArgumentsItemData(ParameterizedType paraType) {
            if (paraType != null) {
                java.lang.reflect.Type[] genTypes = paraType.getActualTypeArguments();
                if (genTypes != null) {
                    int count = genTypes.length;
                    ArrayList<Class<?>> list = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        java.lang.reflect.Type argType = genTypes[i];
                        if (argType instanceof Class)
                            list.add((Class) argType);
                    }
                    // The arguments stay null unless every type argument is a plain class. A
                    // parameterized argument such as List<String>, or a type variable, makes the
                    // whole result null.
                    if (list.size() == count) {
                        arguments = new ReadOnlyCollection<Class<?>>(list);
                        return;
                    }
                }
            }
            arguments = null;
        }
    }

    // #endregion
}
