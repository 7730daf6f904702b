/*
 * Maps the serializer's numeric type ids to Java classes in both directions and keeps a registry
 * of remote class aliases. A static initializer fills an id-indexed array, then builds a
 * class-to-id hash from it and adds the boxed wrappers. Both tables are complete before any method
 * runs and are only read afterward. Alias registration writes into a concurrent map that
 * fromRemoteClassAlias reads, first by the exact name and then by a shortened name with the
 * assembly details stripped.
 */
package evratix.framework.runtime.serialization;

import static evratix.framework.runtime.serialization.BinarySerializationConsts.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import evratix.framework.runtime.InvokeContext;
import evratix.framework.runtime.RuntimeError;
import evratix.framework.system.DateTime;
import evratix.framework.system.SystemUtility;

/**
 * 类型映射
 */
final class TypeMapping {

    // #region 私有构造函数

    private TypeMapping() {

    }

    // #endregion

    // #region 常量

    /**
     * 标识内置类型的最小类型值
     */
    private static final int MIN_TYPE = 1;

    /**
     * 标识内置类型的最大类型值
     */
    private static final int MAX_TYPE = 23;

    // #endregion

    // #region 私有静态字段

    /**
     * 内部类型映射（用于按类型标识读取类型）
     */
    private static final Class<?>[] sInternalTypeMapping;

    /**
     * 内部类型哈希（用于按类型获取类型标识）
     */
    private static final HashMap<Class<?>, Integer> sInternalTypeHash;

    /**
     * 类对象哈希表<br/>
     * key=类类型别名或类类型名
     */
    private static final ConcurrentHashMap<String, Class<?>> sRemoteClassAliasTypeHash;


    // #endregion

    // #region 静态构造函数

    static {

        // 注册类型映射（这里的注册映射主要用来快速通过类型标识读取类型）
        sInternalTypeMapping = new Class<?>[MAX_TYPE + 1];
        // Slots are indexed directly by the type id constants, which is why the array is sized
        // MAX_TYPE + 1. Slot 0 and any id not assigned here stay null, and getInternalType returns
        // that null as is.
        sInternalTypeMapping[BOOLEAN] = boolean.class;
        sInternalTypeMapping[BYTE] = byte.class;
        sInternalTypeMapping[CHAR] = char.class;
        sInternalTypeMapping[INT16] = short.class;
        sInternalTypeMapping[INT32] = int.class;
        sInternalTypeMapping[INT64] = long.class;
        sInternalTypeMapping[SINGLE] = float.class;
        sInternalTypeMapping[DOUBLE] = double.class;

        sInternalTypeMapping[DECIMAL] = BigDecimal.class;
        sInternalTypeMapping[STRING] = String.class;
        sInternalTypeMapping[DATETIME] = DateTime.class;
        sInternalTypeMapping[GUID] = UUID.class;
        sInternalTypeMapping[OBJECT] = Object.class;
        sInternalTypeMapping[TYPE] = Class.class;
        sInternalTypeMapping[CLASS_DEFINITION] = ClassDefinition.class;

        sInternalTypeMapping[INVOKE_CONTEXT] = InvokeContext.class;
        sInternalTypeMapping[RUNTIME_ERROR] = RuntimeError.class;

        // 注册类型哈希（这里的注册哈希主要用来快速通过类型获取类型标识）
        sInternalTypeHash = new HashMap<>(31);
        // Built from the array after every slot is filled, so each non-null slot adds one
        // class-to-id entry. The hash is written only here and in InitTypeHash, and lookups after
        // class initialization only read it.
        InitTypeHash(sInternalTypeMapping, sInternalTypeHash);

        // 创建类型别名哈希
        sRemoteClassAliasTypeHash = new ConcurrentHashMap<String, Class<?>>(16);

    }

    /**
     * 初始化类型Hash
     */
    private static void InitTypeHash(Class<?>[] typeMapping, HashMap<Class<?>, Integer> typeHash) {
        int count = typeMapping.length;
        for (int i = 0; i < count; i++) {
            if (typeMapping[i] != null) {
                typeHash.put(typeMapping[i], i);
            }
        }
        // 注册包装类
        typeHash.put(java.lang.Boolean.class, 1);
        // The wrapper classes have no slot of their own in the array, so they are added only to
        // the hash, with the literal ids 1 through 8. As a result, indexOfInternalType finds an id
        // for a boxed class, while getInternalType for those ids returns whatever class the array
        // holds.
        typeHash.put(java.lang.Byte.class, 2);
        typeHash.put(java.lang.Character.class, 3);
        typeHash.put(java.lang.Short.class, 4);
        typeHash.put(java.lang.Integer.class, 5);
        typeHash.put(java.lang.Long.class, 6);
        typeHash.put(java.lang.Float.class, 7);
        typeHash.put(java.lang.Double.class, 8);
    }

    // #endregion



    // #region 公共静态方法(注册类型别名)

    /**
     * 注册对象类型别名
     * @param aliasClassName 类型别名
     * @param type 对象类型
     */
    public static void registeRemoteClassAlias(String aliasClassName, Class<?> type) {
        // A null or empty alias or a null type is ignored without error. Registering an alias
        // again replaces the class registered before it.
        if(SystemUtility.isNullOrEmpty(aliasClassName) ||type == null){
            return;
        }
        synchronized (sRemoteClassAliasTypeHash){
            sRemoteClassAliasTypeHash.put(aliasClassName,type);
        }
    }

    /**
     * 注册对象类型别名
     * @param type 对象类型
     */
    public static void registeRemoteClassAlias(Class<?> type) {
        if(type == null){
            return;
        }
        // Only classes carrying the RemoteClassAlias annotation are registered, and every name in
        // its value maps to the same class. A missing annotation or an empty name list is a silent
        // no-op.
        RemoteClassAlias remoteAlias = type.getAnnotation(RemoteClassAlias.class);
        if(remoteAlias ==null){
            return;
        }

        String[] aliasClassNames = remoteAlias.value();
        if(aliasClassNames ==null || aliasClassNames.length<=0){
            return;
        }
        int iCount = aliasClassNames.length;
        synchronized (sRemoteClassAliasTypeHash){
            for(int i=0;i<iCount;i++){
                sRemoteClassAliasTypeHash.put(aliasClassNames[i],type);
            }
        }
    }

    /**
     * 通过类型别名获取类
     * @param aliasClassName 类型别名或类型名称或简单类型名称
     */
    public static Class<?> fromRemoteClassAlias(String aliasClassName){
        if(SystemUtility.isNullOrEmpty(aliasClassName)){
            return null;
        }
        // The exact match is tried first, so a registered full name wins over its shortened form.
        // Only on a miss is the name reduced by getSimpleClassName and looked up again, and a name
        // that cannot be reduced yields null.
        Class<?> type = sRemoteClassAliasTypeHash.get(aliasClassName);
        if(type ==null){
            // 获取简单类名
            aliasClassName = getSimpleClassName(aliasClassName);
            if(!SystemUtility.isNullOrEmpty(aliasClassName)){
                type = sRemoteClassAliasTypeHash.get(aliasClassName);
            }
        }
        return type;
    }

    /** 去掉类型全名中的程序集信息（含泛型参数） */
    private static String getSimpleClassName(String typeFullName){
        // A "[[" at index 0 does not count as generic, because startIndex must be at least 1. For
        // "A[[B, lib]], lib", startIndex is 1 and endIndex is 9.
        int startIndex = typeFullName.indexOf("[[");
        int endIndex=-1;
        if(startIndex>=1){
            endIndex = typeFullName.indexOf("]]",startIndex);
        }
        ArrayList<String> typeNames =null;
        if(startIndex>=1 && endIndex>=1){
            // The slice keeps one bracket on each side, here "[B, lib]", so each argument begins
            // at a "[" and is cut at its first comma.
            String genericParametersName = typeFullName.substring(startIndex+1,endIndex+1);
            typeNames = new ArrayList<String>();
            int paraEndIndex =0;
            int paraStartIndex = genericParametersName.indexOf("[",paraEndIndex);
            while(paraStartIndex>=0){
                paraEndIndex = genericParametersName.indexOf(",",paraStartIndex);
                // An argument with no comma stops the scan, but the arguments gathered so far are
                // kept. If none were gathered, the method falls back to the plain comma split
                // below.
                if(paraEndIndex<0){
                    break;
                }
                if(paraEndIndex>paraStartIndex){
                    // Takes the text between the "[" and the first comma, here "B", which drops
                    // the assembly part of the argument.
                    String typeName = genericParametersName.substring(paraStartIndex+1,paraEndIndex);
                    typeNames.add(typeName);
                }
                paraStartIndex = genericParametersName.indexOf("[",paraEndIndex);
            }
        }

        if(typeNames!=null && typeNames.size()>0){
            StringBuilder sb = new StringBuilder();
            // Rebuilds the name from the prefix, here "A[", plus each bare argument in brackets
            // and a closing bracket, giving "A[[B]]" for the example.
            sb.append(typeFullName,0,startIndex+1);
            int iCount = typeNames.size();
            for(int i=0;i<iCount;i++){
                if(i>0){
                    sb.append(",[");
                }else {
                    sb.append("[");
                }
                sb.append(typeNames.get(i));
                sb.append("]");
            }
            sb.append("]");
            return sb.toString();
        }
        // A non-generic name keeps the text before its first comma, so "Foo.Bar, lib" becomes
        // "Foo.Bar". A name with no comma, or with a comma at index 0, returns null.
        int index = typeFullName.indexOf(",");
        if(index>=1){
            return typeFullName.substring(0,index);
        }else {
            return null;
        }
    }

    /** 查找指定类型在内部类型的索引   如果找不到，则返回-1  */
    public static final int indexOfInternalType(Class<?> type) {
        if (type != null) {
            // Finds an id for every class put in the hash at startup, including the boxed
            // wrappers. Null and unregistered classes give -1.
            Integer index = sInternalTypeHash.get(type);
            if (index != null) {
                return index;
            }
        }
        return -1;
    }

    /** 查找指定类型在简单类型的索引   如果找不到，则返回-1  */
    public static final int indexOfPrimitiveType(Class<?> type) {
        if (type != null) {
            // Unlike indexOfInternalType, only the eight primitive classes match here, so a
            // wrapper such as Integer gives -1. The checks exclude one another, so their order
            // does not change the result.
            if (type == int.class) {
                return INT32;
            }
            if (type == boolean.class) {
                return BOOLEAN;
            }
            if (type == byte.class) {
                return BYTE;
            }
            if (type == char.class) {
                return CHAR;
            }
            if (type == short.class) {
                return INT16;
            }
            if (type == long.class) {
                return INT64;
            }
            if (type == float.class) {
                return SINGLE;
            }
            if (type == double.class) {
                return DOUBLE;
            }
        }
        return -1;
    }


    // #endregion

    // #region 公共静态方法(内部类型查找)

    /**
     * 按类型标识获取内置类型
     * @param index 类型标识
     */

    public static final Class<?> getInternalType(int index) {
        // Ids outside MIN_TYPE..MAX_TYPE return null instead of throwing. An id inside the range
        // whose slot was never assigned also returns null.
        if (index >= MIN_TYPE && index <= MAX_TYPE) {
            return sInternalTypeMapping[index];
        }
        return null;
    }



    // #endregion
}
