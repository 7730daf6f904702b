/*
 * Serializable singleton standing for a database null; both deserialization and GetRealObject
 * resolve to VALUE.
 */
package evratix.framework.system;

import java.io.ObjectStreamException;
import java.io.Serializable;

import evratix.framework.runtime.serialization.IObjectReference;

/**
 * 表示数据库中的空
 * 
 */
public final class DBNull implements Serializable, IObjectReference {

    private static final long serialVersionUID = 5222541259284747706L;

    // 用于序列化反序列化时替换对象本身
    public static final DBNull VALUE = new DBNull();

    private DBNull() {
    }

    /**
     * Returning VALUE makes every deserialized DBNull the same instance, so identity comparison
     * with VALUE works.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALUE;
    }

    @Override
    public Object GetRealObject( Object context ) {
        return VALUE;
    }
}
