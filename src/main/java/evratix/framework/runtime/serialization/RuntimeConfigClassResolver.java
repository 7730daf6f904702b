/*
 * Resolves classes by their registered remote class alias through TypeMapping, and its static
 * methods register aliases there for findClass to look up; DEFAULT is a shared instance.
 */
package evratix.framework.runtime.serialization;

/**
 * 通过已注册的远程类别名查找类型
 * 
 */
public class RuntimeConfigClassResolver implements IClassResolver {

	public static final RuntimeConfigClassResolver DEFAULT = new RuntimeConfigClassResolver();

	/**
	 * Being protected, the constructor lets only subclasses and this package create instances
	 * other than DEFAULT.
	 */
	protected RuntimeConfigClassResolver() {

	}

	@Override
	public Class<?> findClass(String className) {
		return TypeMapping.fromRemoteClassAlias(className);
	}

	/**
	 * 注册远程别名映射
	 * 
	 * @param aliasClassName 别名类名
	 * @param type 映射类型
	 */
	public static void registeRemoteClassAlias(String aliasClassName, Class<?> type) {
		TypeMapping.registeRemoteClassAlias(aliasClassName, type);
	}

	public static void registeRemoteClassAlias(Class<?> type) {
		TypeMapping.registeRemoteClassAlias(type);
	}

	protected static Class<?> fromRemoteClassAlias(String aliasClassName) {
		return TypeMapping.fromRemoteClassAlias(aliasClassName);
	}

}
