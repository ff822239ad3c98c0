package de.cyviria.fmi.szs.jmoped;

import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute;

public class ClassFileTest extends PDSTestCase {
	private ClassFile classFile;
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		// The tests below look up LineTestClass methods on this file, so entry 0 must be that
		// class.
		classFile = getPDS(LineTestClass.class).getInfo().getClassFile(0);
	}
	
	/**
	 * Fixture whose methods differ only in how their bodies are laid out across lines.
	 * Reformatting it changes what the line-table tests check.
	 */
	public static class LineTestClass {
		/**
		 * This method contains no statements at all.
		 */
		public void emptyMethod() {}
		
		/**
		 * This method is on one line. Still it has a lineNumberTable
		 */
		public void oneLineMethod() { int i = 2; }
		
		/**
		 * This method has its whole body on one line.
		 * 
		 * @param k 
		 * 			the paramter
		 * @return
		 * 			returns 1 if <code>k</code> is not greater then one or else
		 * 			<code>k</code>.
		 */
		public int questionMark(int k) { return k > 1 ? k : 1; }
		
		/**
		 * This method in contrast to {@link #questionMark(int)} spans several
		 * lines.
		 * 
		 * @param k
		 * 			the parameter
		 * @return
		 * 			returns 1 if <code>k</code> is at least one or else
		 * 			<code>k</code> squared
		 */
		public int multipleLines(int k) {
			if (k > 1) return 1; 
			if (k == 1) return 1;
			int i = k*k;
			return i;
		}
	}
	
	public void testGetMethod() throws Exception {
		MethodInfo emptyMethod = classFile
				.getMethod("emptyMethod", "()V");
		assertNotNull(emptyMethod);
	}

	
	public void testLines() throws Exception {
		MethodInfo[] methods = classFile.getMethods();
		// Index 1 assumes the implicit constructor comes first in the class file's method table
		// and emptyMethod right after it. Reordering or adding members to LineTestClass breaks
		// this.
		MethodInfo emptyMethod = methods[1];
		CodeAttribute code = (CodeAttribute)emptyMethod
				.findAttribute(CodeAttribute.class);
		// Even a method with no statements compiles to a return instruction, and that instruction
		// gets a line entry. So the table is expected here too.
		assertNotNull(
				code.findAttribute(LineNumberTableAttribute.class));
	}

	
	public void testOneLine() throws Exception {
		MethodInfo oneLineMethod = classFile
				.getMethod("oneLineMethod", "()V");
		CodeAttribute code = (CodeAttribute)oneLineMethod
				.findAttribute(CodeAttribute.class);
		LineNumberTableAttribute lines = (LineNumberTableAttribute)code
				.findAttribute(LineNumberTableAttribute.class);
		assertNotNull(lines);
	}
	
	public static class RefTestClass {
		public void me() {
			new Integer(2);
			Float.parseFloat("1.0");
			String i = "Last";
		}
	}
	
	/**
	 * Asserts nothing; it only prints the pool and fails only if reading it throws.
	 */
	public void testRefs() throws Exception {
		ClassFile cf = PDSInfo.findClassFile(RefTestClass.class.getName());
		CPInfo[] pool = cf.getConstantPool();
		for (CPInfo info : pool) {
			// Slot 0 and the slot after each long or double constant are unused in a class-file
			// constant pool, so entries can be null.
			if (info!=null) {
				System.out.println(info.getTagVerbose() + ": "+info.getVerbose());
			}
		}
	}
}
