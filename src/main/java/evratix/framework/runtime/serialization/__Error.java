/*
 * Helpers that each throw as soon as they are called, so serialization code can report a failure
 * in one call. realObjectIsNull raises a NullPointerException, and every other helper raises a
 * NotSupportedException.
 */
package evratix.framework.runtime.serialization;

import evratix.framework.system.NotSupportedException;

/**
 * 错误信息
 */
final class __Error {

    private __Error() {

    }

    /**
     * 错误：无效的类型标识
     * @param token 类型标识
     */
    public static void throwValidateTokenIndex(int token) {
        // The message is built from an escaped literal, with the token inserted through %d.
        String text = String.format("%d\u4e3a\u65e0\u6548\u7684\u7c7b\u578b\u6807\u8bc6", token);
        throw new NotSupportedException(text);
    }

    /**
     * 错误：类型{0}没有实现{1}接口
     * @param type 类型
     */
    public static void throwTypeNotImplentBinarySerializable(Class<?> type) {
        // type must be non-null, because its name is read while the message is formatted.
        String text = String.format("\u7c7b\u578b:%s\u6ca1\u6709\u5b9e\u73b0IBinarySerializable\u63a5\u53e3", type.getName());
        throw new NotSupportedException(text);
    }

    public static void loadTypeFailed(String typeName){
        // Uses the same format string as throwNotFoundClassName, inserting the unresolved name
        // with %s.
        String text = String.format("\u627e\u4e0d\u5230\u5bf9\u5e94\u7c7b\u578b\u540d\u6216\u7c7b\u578b\u522b\u540d:%s",typeName);
        throw new NotSupportedException(text);
    }

    /**
     * 创建指定类型实例失败
     * @param type 指定对象类型
     */
    public static void createInstanceFailed(Class<?> type) {
        // The message consists only of the fully qualified class name.
        throw new NotSupportedException(type.getName());
    }

    public static void realObjectIsNull() {
        throw new NullPointerException();
    }

    public static void invalidStreamHeader() {
        throw new NotSupportedException("invalidStreamHeader");
    }

    public static void notSerializable(Class<?> type) {
        throw new NotSupportedException("notSerializable");
    }

    public static void enumNotSupported() {
        throw new NotSupportedException("Enum Not Implement IIntEnumValue");
    }

    public static void enumNotExistsValue(Class<?> enumType, int value) {
        throw new NotSupportedException("Enum Not Exists Value");
    }

    public static void throwNotFoundClassName(String typeName){
        String text = String.format("\u627e\u4e0d\u5230\u5bf9\u5e94\u7c7b\u578b\u540d\u6216\u7c7b\u578b\u522b\u540d:%s",typeName);
        throw new NotSupportedException(text);
    }

}
