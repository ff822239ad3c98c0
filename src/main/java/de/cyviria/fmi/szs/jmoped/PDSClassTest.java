/*
 * Checks three PDSClass lookups on small nested fixtures obtained through getPDSClass: finding
 * main, finding the static initializer, and counting instance fields.
 */
package de.cyviria.fmi.szs.jmoped;

public class PDSClassTest extends PDSTestCase {

	public static class HasMainMethodClass {
		public static void main(String[] args) {}
	}
	
	public static class HasNoMethodClass {}
	
	/**
	 * Each method varies one feature of main(String[]): the parameter list, the return type or
	 * staticness, so none of them may be reported as main.
	 */
	@SuppressWarnings("unused")
	public static class HasMethodsSimilarToMainClass {
		public static void main() {}
		public static int main(String[] args) { return 0;}
		public void main(String args) {}
	}
	
	public void testGetMethodMain() throws Exception {
		PDSClass clazz =
				getPDSClass(HasMainMethodClass.class);
		assertNotNull(clazz.getMethodMain());
		clazz =
				getPDSClass(HasNoMethodClass.class);
		// A class without main yields null instead of throwing.
		assertNull(clazz.getMethodMain());
		
		clazz =
				getPDSClass(HasMethodsSimilarToMainClass.class);
		assertNull(clazz.getMethodMain());
	}
	
	/**
	 * A static field without an initializer needs no class initializer method.
	 */
	public static class NoStaticInitializerClass {
		static int i;
	}
	
	public static class StaticInitializerClass {
		/**
		 * The initial value = 1 is assigned in a class initializer, so getMethodClinit must find
		 * one.
		 */
		static int i = 1;
	}
	
	public void testgetMethodClinit() throws Exception {
		PDSClass clazz =
				getPDSClass(NoStaticInitializerClass.class);
		// Emma instrumentation adds a static initializer even to classes that declare none, so
		// under Emma the expectation is reversed.
		if (!isRunUnderEmma()) {
			assertNull(clazz.getMethodClinit());
		} else {	// under emma there will be a static initializer method.
			assertNotNull(clazz.getMethodClinit());
		}
		clazz = 
				getPDSClass(StaticInitializerClass.class);
		assertNotNull(clazz.getMethodClinit());
	}
	
	public static class NoInstanceFieldsClass {}
	
	public static class OnlyStaticFieldsClass {
		public static int FIELD1;
		@SuppressWarnings("unused")
		private static Object FIELD2;
	}

	public static class InstanceFieldsClass {
		private int i1;
		@SuppressWarnings("unused")
		public Object o1;
	}
	
	public void testSize() throws Exception {
		PDSClass clazz =
				getPDSClass(NoInstanceFieldsClass.class);
		// size counts only instance fields, whatever their access, so the results are 0, 0 and 2,
		// with static fields never counted.
		assertEquals(0, clazz.size());
		clazz = 
				getPDSClass(OnlyStaticFieldsClass.class);
		assertEquals(0, clazz.size());
		clazz =
				getPDSClass(InstanceFieldsClass.class);
		assertEquals(2, clazz.size());
	}
	
	public static class ParameterCountClass {
		public ParameterCountClass() {}
		public ParameterCountClass(String i1, int i2, int i3) {}
		public void test() {}
		public int test1() { return 0; }
		protected void test2(int i1, String i2, Object o, Class c) {}
		@SuppressWarnings("unused")
		private Object test3(int k) { return null; }
	}
}
