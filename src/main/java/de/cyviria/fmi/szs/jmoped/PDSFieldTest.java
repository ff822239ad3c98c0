/*
 * Tests PDSField on the static and non-static field lists of a PDSClass: the static flag, boolean
 * detection, and that formatFieldName is idempotent.
 */
package de.cyviria.fmi.szs.jmoped;

import java.util.Iterator;

@SuppressWarnings("unused")
public class PDSFieldTest extends PDSTestCase {

	public static class StaticFieldClass {
		public static final int STATIC_FIELD = 1;
		public static StaticFieldClass INSTANCE;
		private static int PRIVATE_STATIC_FIELD;
		private static Object PRIVATE_STATIC_OBJECT_FIELD;
		private final int instanceField = 0;
		public int instanceField2;
		public StaticFieldClass neighbour;
		private Object obj;
	}
	
	public void testIsStatic() throws Exception {
		PDSClass clazz = getPDSClass(StaticFieldClass.class);
		Iterator<PDSField> i = clazz.getStaticFieldList().iterator();
		PDSField field;
		while (i.hasNext()) {
			field = i.next();
			// isStatic is a static helper that reads raw access flags, so each field in the static
			// list must carry the flag and each field in the non-static list must lack it.
			assertTrue(PDSField.isStatic(
					field.getFieldInfo().getAccessFlags()));
		}
		i = clazz.getNonStaticFieldList().iterator();
		while (i.hasNext()) {
			field = i.next();
			assertFalse(PDSField.isStatic(
					field.getFieldInfo().getAccessFlags()));
		}
	}
	
	public static class MixedBooleanFieldClass {
		public static boolean STATIC_BOOLEAN;
		private static Object STATIC_OBJECT;
		private Object instanceObject;
		private boolean instanceBoolean;
	}
	
	public void testIsBoolean() throws Exception {
		PDSClass clazz = getPDSClass(MixedBooleanFieldClass.class);
		// Relies on each list keeping declaration order: boolean before Object among static
		// fields, and Object before boolean among instance fields.
		Iterator<PDSField> i = clazz.getStaticFieldList().iterator();
		assertTrue(i.next().isBoolean());
		assertFalse(i.next().isBoolean());
		i = clazz.getNonStaticFieldList().iterator();
		assertFalse(i.next().isBoolean()); // never trust the order of your collection items.
		assertTrue(i.next().isBoolean());
	}
	
	/**
	 * The name of a field may not change after it has been formatted!
	 */
	public void testIdempotence() {
		// Formatting an already formatted name must return it unchanged, so names can be passed
		// through formatting more than once.
		String formatted = PDSField.formatFieldName("][bla.s?//\\dlk$$fjf..");
		assertEquals(formatted, PDSField.formatFieldName(formatted));
	}
}
