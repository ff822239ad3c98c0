/*
 * Tests how bit widths for symbolic variables are read from annotations on the nested sample
 * class, with every expected value traceable to those annotations. Before each test, setUp builds
 * a PDS rooted at the static three-argument test method. It also fetches that method's info and
 * class file and reads its bits element values, which testGetBit and testGetArrayBits share.
 */
package de.cyviria.fmi.szs.jmoped.annotation;

import de.cyviria.fmi.szs.jmoped.PDS;
import de.cyviria.fmi.szs.jmoped.PDSClass;
import de.cyviria.fmi.szs.jmoped.PDSField;
import de.cyviria.fmi.szs.jmoped.PDSMethod;
import de.cyviria.fmi.szs.jmoped.PDSTestCase;

import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.structures.elementvalues.ElementValue;

public class PDSAnnotationUtilsTest extends PDSTestCase {
	PDS pds;
	PDSClass clazz;
	MethodInfo methodInfo;
	ClassFile classFile;
	ElementValue[] bits;

	@Override
	protected void setUp() throws Exception {
		pds = new PDS(ParameterBitsTestClass.class, "test", "(I[II)V");
		clazz = pds.getRootPDSClass();
		methodInfo = clazz.getMethod("test", "(I[II)V").getMethodInfo();
		classFile = clazz.getClassFile();
		bits = PDSAnnotationUtils.getBits(methodInfo);
		assertNotNull(bits);
	}

	public void testGetBit() throws Exception {
		// A null name with index 0 yields 2, the value of the bare "2" entry.
		assertEquals(2, PDSAnnotationUtils.getBit(bits, classFile, null, 0));
		// The entries use different separators ("=", " = ", ":=", a space), and each one still
		// maps the name to its number.
		assertEquals(2, PDSAnnotationUtils.getBit(bits, classFile, "j", -1));
		assertEquals(3, PDSAnnotationUtils.getBit(bits, classFile, "k", -1));
		assertEquals(1, PDSAnnotationUtils.getBit(bits, classFile, "l", -1));
		assertEquals(3, PDSAnnotationUtils.getBit(bits, classFile, "m", -1));
		// "o" has no entry, and the assertion expects 0 rather than the bare default of 2.
		assertEquals(0, PDSAnnotationUtils.getBit(bits, classFile, "o", -1));
	}

	public void testGetArrayBits() throws Exception {
		// Array widths come from the "name[]" entries, here "j[] 1" and "m[] 2".
		assertEquals(1, PDSAnnotationUtils.getArrayBits(bits, methodInfo, "j"));
		assertEquals(2, PDSAnnotationUtils.getArrayBits(bits, methodInfo, "m"));
		// "p" has no "[]" entry and gets 4, the value of the method's PDSArrayBits.
		assertEquals(4, PDSAnnotationUtils.getArrayBits(bits, methodInfo, "p"));
		MethodInfo info = clazz.getMethod("<clinit>", "()V").getMethodInfo();
		// The static initializer of f1 produces this method, which has no annotations, so the
		// class-level PDSArrayBits(5) applies.
		assertEquals(5, PDSAnnotationUtils.getDefaultArrayBits(info));
	}

	public void testGetFieldBit() throws Exception {
		List<PDSField> fieldList = clazz.getStaticFieldList();
		// Static fields f1, f2 and f3 are expected to give 0 (unannotated), 1 (PDSFieldBits) and 2
		// (PDSBits), in list order.
		assertEquals(3, fieldList.size());
		for (int i = 0; i < fieldList.size(); i++) {
			assertEquals(i, fieldList.get(i).getBits());
		}

		// f6 carries both PDSBits "2" and PDSFieldBits(1) and is expected at 2.
		fieldList = clazz.getNonStaticFieldList();
		assertEquals(3, fieldList.size());
		for (int i = 0; i < fieldList.size(); i++) {
			assertEquals(i, fieldList.get(i).getBits());
		}
	}

	public void testParameterBits() throws Exception {
		// 测试静态的方法参数
		MethodInfo info = this.clazz.getMethod("test", "(II[I)V").getMethodInfo();
		ElementValue[] values = PDSAnnotationUtils.getBits(info);
		assertNotNull(values);
		ClassFile cf = info.getClassFile();
		// With an empty name, the index selects a PDSParameterBits entry by position: 3, 1, 4.
		assertEquals(3, PDSAnnotationUtils.getBit(values, cf, "", 0));
		assertEquals(1, PDSAnnotationUtils.getBit(values, cf, "", 1));
		assertEquals(4, PDSAnnotationUtils.getBit(values, cf, "", 2));

		// 测试非静态的方法参数
		PDS pds = new PDS(ParameterBitsTestClass.class, "test", "([IIII)V");
		PDSClass clazz = pds.getRootPDSClass();
		PDSMethod method = clazz.getMethod("test", "([IIII)V");
		info = method.getMethodInfo();
		values = PDSAnnotationUtils.getBits(info);
		assertNotNull(values);
		cf = info.getClassFile();
		assertEquals(1, PDSAnnotationUtils.getBit(values, cf, "", 0));
		assertEquals(2, PDSAnnotationUtils.getBit(values, cf, "", 1));
		assertEquals(5, PDSAnnotationUtils.getBit(values, cf, "", 2));

		// For an instance method, slot 0 holds this, so parameters at slots 1 to 3 take 1, 2 and
		// 5. The fourth parameter has no entry and gives 0.
		assertEquals(1, method.getPDSLocalVar(1).getBits());
		assertEquals(2, method.getPDSLocalVar(2).getBits());
		assertEquals(5, method.getPDSLocalVar(3).getBits());
		assertEquals(0, method.getPDSLocalVar(4).getBits());
	}

	@PDSArrayBits(5)
	public static class ParameterBitsTestClass {
		private static int f1 = 2;

		@PDSFieldBits(1)
		private static int f2;

		@PDSBits({ "2" })
		private static int f3;

		@PDSFieldBits(7)
		private Object f4;

		@PDSBits({ "1" })
		private int f5;

		@PDSBits({ "2" })
		@PDSFieldBits(1)
		private int f6;

		@PDSArrayBits(4)
		@PDSBits({ "2", "k = 3", "j=2", "j[] 1", "l:=1", "m 3", "m[] 2" })
		@PDSParameterBits({ 3, 1, 4 })
		public static void test(int i, int[] j, int k) {
			// Calls the (II[I)V overload.
			test(i, k, j);
		}

		@PDSParameterBits({ 3, 1, 4 })
		public static void test(int i, int j, int[] k) {

		}

		@PDSParameterBits({ 1, 2, 5 })
		public void test(int[] i, int j, int k, int l) {
		}
	}
}
