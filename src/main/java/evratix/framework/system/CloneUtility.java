/*
 * Copies objects and arrays: objects implementing ICloneable are copied through cloneInstance, any
 * other object is returned as the same reference. cloneArray applies this to each element.
 */
package evratix.framework.system;

import java.lang.reflect.Array;

/**
 * 克隆实例
 * 
 */
public final class CloneUtility {

    /**
     * 阻止创建本类的实例
     */
    private CloneUtility() {
    }

    /**
     * 克隆数组
     * 
     * @param srcArray 源数组
     * @return 新的数组实例
     */
    public static Object[] cloneArray( Object[] srcArray ) {
        if( srcArray == null ) {
            return null;
        }

        int iCount = srcArray.length;
        // The new array has the source's component type, so a String[] input gives a String[]
        // result.
        Object[] resultArray = (Object[]) Array.newInstance( srcArray.getClass().getComponentType(), iCount );
        for( int i = 0; i < iCount; i++ ) {
            Object srcObj = srcArray[i];
            Object result = clone( srcObj );

            resultArray[i] = result;
        }

        return resultArray;
    }

    /**
     * 克隆实例
     * 
     * @param obj 源实例
     * @return 新的实例
     */
    public static Object clone( Object obj ) {
        if( obj == null ) {
            return null;
        }

        if( obj instanceof ICloneable ) {
            return ((ICloneable) obj).cloneInstance();
        }
        else {
            // Non-cloneable objects are shared between source and result, not copied.
            return obj;
        }
    }
}
