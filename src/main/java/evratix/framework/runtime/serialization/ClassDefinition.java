/*
 * Describes one class for the serializer: the class, a read-only list of field names, whether
 * TypeReflection judges it serializable, and a link to another definition for its superclass,
 * which can form a chain.
 */
package evratix.framework.runtime.serialization;

import java.util.List;

import evratix.framework.collections.IReadOnlyCollection;
import evratix.framework.collections.ReadOnlyCollection;

/*package*/  final class ClassDefinition {
		private final Class<?> mInstanceType;
		private final ReadOnlyCollection<String> mFields;
		private boolean mCanSerializable;
		/**
		 * Not final because the package-only setter can set or replace this link after
		 * construction.
		 */
		private ClassDefinition mSuperClassDefinition;
		
		public ClassDefinition(Class<?> instanceType, List<String> fields, ClassDefinition superClassDef) {
			// Only instanceType is checked here; fields and superClassDef are used as given.
			if (instanceType == null)
				throw new NullPointerException("instanceType");
			
			mInstanceType = instanceType;
			mFields = new ReadOnlyCollection<String>(fields);
			// Worked out once here, so later calls to canSerializable do not ask TypeReflection
			// again.
			mCanSerializable = TypeReflection.canSerializable(instanceType);
			mSuperClassDefinition = superClassDef;
		}

		public Class<?> instanceType() {
			return mInstanceType;
		}

		public IReadOnlyCollection<String> fields() {
			return mFields;
		}
		
		public boolean canSerializable() {
			return mCanSerializable;
		}

		public ClassDefinition superClassDefinition() {
			return mSuperClassDefinition;
		}

		/*package*/ void superClassDefinition(ClassDefinition value) {
			mSuperClassDefinition = value;
		}
	}
