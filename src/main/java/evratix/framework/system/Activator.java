package evratix.framework.system;

/**
 * 创建类实例或获取类信息的实用工具
 * 
 */
public final class Activator {

    /**
     * 阻止创建本类的实例
     */
    private Activator() {
    }

    /**
     * 根据类类型来创建类的实例
     * @param type 要创建实例的类类型
     * @return 新建的类实例，如果创建失败则返回<b>null</b>
     */
    public static Object newInstance(Class<?> type) {
        // Only access and instantiation failures turn into null. A null type, or an exception
        // thrown by the constructor itself, still propagates.
        try {
            return type.newInstance();
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (InstantiationException e) {
            return null;
        }
    }

    /**
     * 根据完整类型名来创建类的实例
     * @param typeName 类的完整类型名
     * @return 新建的类实例，如果创建失败则返回<b>null</b>
     */
    public static Object newInstance(String typeName) {

        // The name may be given as "className,loaderName", the same form getClassName produces.
        Class<?> type = getClass(typeName);

        if (type != null) {
            try {
                return type.newInstance();
            }
            catch (IllegalAccessException e) {
                return null;
            }
            catch (InstantiationException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * 根据完整类型名来获取类类型
     * @param typeName 类的完整类型名
     * @return 类类型，如果获取失败则返回<b>null</b>
     */
    public static Class<?> getClass(String typeName) {

        if (typeName != null && typeName.length() > 0) {
            String className = typeName;
            // Text after the first comma names a registered loader, and any further parts are
            // ignored. A lone "," splits to an empty array, so the name is then left unchanged.
            String[] stringArray = className.split(",");
            if (stringArray.length > 0) {
                className = stringArray[0];
            }

            try {
                Class<?> result = null;
                try {
                    result = Class.forName(className);
                }
                catch (ClassNotFoundException e) {
                    // Not on the class path: the loader registered under the name after the comma is tried next.
                }
                if (result != null) {
                    return result;
                }

                ClassLoader loader = null;

                if (stringArray != null && stringArray.length >= 2) {
                    loader = ClassLoaderManager.getClassLoader(stringArray[1]);
                }

                if (loader == null) {
                    return null;
                }

                return loader.loadClass(className);
            }
            catch (ClassNotFoundException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * 根据类类型获取类的完整类型名
     * @param type 类类型
     * @return 类的完整类型名称
     */
    public static String getClassName(Class<?> type) {

        if (type != null) {
            // The result has the form "className,loaderClassName". The part after the comma is the
            // key registeClassLoader(ClassLoader) uses. A class of the bootstrap loader has no
            // loader and is named by its class name alone.
            String className = type.getName();

            ClassLoader loader = type.getClassLoader();
            if (loader == null) {
                return className;
            }
            String loaderName = loader.getClass().getName();

            return new StringBuilder(className).append(",").append(loaderName).toString();
        }

        return null;
    }

    /**
     * 根据类实例获取类的完整类型名
     * @param obj 类实例
     * @return 类的完整类型名称
     */
    public static String getClassName(Object obj) {
        if (obj != null) {
            return getClassName(obj.getClass());
        }

        return null;
    }
}
