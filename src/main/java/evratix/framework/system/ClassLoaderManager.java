/*
 * Keeps a concurrent map from a name to a ClassLoader, which Activator.getClass looks up by the
 * text after the comma in a type name. The static initializer registers the bootstrap loader when
 * it is non-null, the system loader, and the first other loader found on the current call stack;
 * that stack belongs to whichever code first triggers this class's initialization. Loaders
 * registered without a name are keyed by their own class name, the same key Activator.getClassName
 * appends.
 */
package evratix.framework.system;

import dalvik.system.VMStack;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 类加载器管理器
 * 
 */
public final class ClassLoaderManager {

    /**
     * Name-to-loader registry; put replaces an entry with the same key, so two loaders of one
     * class share one slot and the later registration wins.
     */
    private static final ConcurrentHashMap<String, ClassLoader> sLoaderMapping;
    private static final ClassLoader sBootstrapLoader;
    private static final ClassLoader sSystemLoader;

    static {
        sLoaderMapping = new ConcurrentHashMap<String, ClassLoader>();

        sBootstrapLoader = Object.class.getClassLoader();
        sSystemLoader = ClassLoader.getSystemClassLoader();

        if( sBootstrapLoader != null ) {
            registeClassLoader( sBootstrapLoader );
        }
        registeClassLoader( sSystemLoader );

        // Returns null when every class on the stack uses the bootstrap or system loader, in which
        // case nothing extra is registered.
        ClassLoader loader = getClosestUserClassLoader();
        if( loader != null ) {
            registeClassLoader( loader );
        }
    }

    /**
     * 阻止创建本类的实例
     */
    private ClassLoaderManager() {
    }

    /**
     * 注册类加载器
     * 
     * @param loaderName 类加载器名称
     * @param classLoader 类加载器实例
     */
    public static void registeClassLoader( String loaderName,
                                           ClassLoader classLoader ) {
        if( loaderName == null ) {
            throw new NullPointerException( "loaderName" );
        }
        if( classLoader == null ) {
            throw new NullPointerException( "classLoader" );
        }

        // An existing entry under loaderName is replaced.
        sLoaderMapping.put( loaderName, classLoader );
    }

    /**
     * 注册类加载器
     * 
     * @param classLoader 类加载器实例
     */
    public static void registeClassLoader( ClassLoader classLoader ) {
        if( classLoader == null ) {
            throw new NullPointerException( "classLoader" );
        }

        // Keyed by the loader's class name, so Activator can find it from the suffix it writes
        // into type names.
        sLoaderMapping.put( classLoader.getClass().getName(), classLoader );
    }

    /**
     * 注销类加载器
     * 
     * @param loaderName 类加载器名称
     */
    public static void unregisteClassLoader( String loaderName ) {
        // A null name is silently ignored, whereas the ClassLoader overload throws on null.
        if( loaderName != null ) {
            sLoaderMapping.remove( loaderName );
        }
    }

    /**
     * 注销类加载器
     * 
     * @param classLoader 类加载器实例
     */
    public static void unregisteClassLoader( ClassLoader classLoader ) {
        if( classLoader == null ) {
            throw new NullPointerException( "classLoader" );
        }

        sLoaderMapping.remove( classLoader.getClass().getName() );
    }

    /**
     * 获取指定的类加载器
     * 
     * @param loaderName 类加载器名称
     * @return 类加载器实例，如果没找到则返回<b>null</b>
     */
    public static ClassLoader getClassLoader( String loaderName ) {
        if( loaderName != null && loaderName.length() > 0 ) {
            return sLoaderMapping.get( loaderName );
        }

        return null;
    }

    // 在调用栈中查找第一个既非引导加载器也非系统加载器的类加载器
    private static ClassLoader getClosestUserClassLoader() {
        Class<?>[] stackClasses = VMStack.getClasses( -1, false );
        for( Class<?> cls : stackClasses ) {
            ClassLoader loader = cls.getClassLoader();
            if( loader != null ) {
                // Loaders already registered by the static initializer are skipped, so only a
                // different one is returned.
                if( loader != sBootstrapLoader && loader != sSystemLoader ) {
                    return loader;
                }
            }
        }

        return null;
    }
}
