/*
 * Tests PDSInfo and InvokeAnalyzer: how bit width and heap size depend on each other, class file
 * lookup, and which classes and methods are pulled into a PDS from a root. In these tests the root
 * class sits at index 0 of getPDSClassList, and the classes it reaches follow it. A class is
 * included only when the reached code instantiates it, and its methods are included when they are
 * reached through direct, super, virtual or interface calls.
 */
package de.cyviria.fmi.szs.jmoped;

import java.awt.event.ComponentAdapter;
import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;

public class PDSInfoTest extends PDSTestCase {

	/**
	 * The ftest prefix keeps JUnit 3's name-based test discovery from running this method.
	 */
	public void ftestClassFileConstructor() throws Exception {
		ClassFile classFile = null;
		File file = findClassFile(TestClass.class);
		classFile = ClassFileReader.readFromFile(file);
		PDSInfo info = new PDSInfo(classFile);
		
		PDSClass clazz = new PDSClass(info.getClassFile(0), info);
		assertNotNull(clazz.getMethodClinit());
		if (!isRunUnderEmma()) {
			assertEquals(1, clazz.getStaticFieldList().size());
		}
		assertEquals(1, clazz.size());
	}

	public static class TestClass {
		static int i = 1;
		private int k = 1;
		public void me() {}
		private void priv() {};
	}
	
	/**
	 * setBits leaves the heap size unchanged, but setHeapSize widens the bit width when the size
	 * no longer fits: 15 still fits in 4 bits, while 16 raises it to 5.
	 */
	public void testSetBits() throws Exception {
		PDS pds = getPDS(TestClass.class);
		PDSInfo info = pds.getInfo();
		info.setBits(1);
		assertEquals(1,info.getBits());
		assertEquals(1, info.getHeapSize());
		info.setBits(4);
		assertEquals(4,info.getBits());
		assertEquals(1, info.getHeapSize());
		info.setHeapSize(15);
		assertEquals(15, info.getHeapSize());
		assertEquals(4, info.getBits());
		info.setHeapSize(16);
		assertEquals(16, info.getHeapSize());
		assertEquals(5, info.getBits());
	}
	
	public void testFindClassFile() throws Exception {
		// Names are given with slashes, as in class files, and classes from the JDK and JUnit are
		// found as well as project classes.
		assertNotNull(PDSInfo.findClassFile("de/cyviria/fmi/szs/jmoped/PDSInfoTest"));
		assertNotNull(PDSInfo.findClassFile("java/util/StringTokenizer"));
		assertNotNull(PDSInfo.findClassFile("junit/framework/TestCase"));
		try {
			// If the Emma runtime can be loaded, Class.forName succeeds and the class file must be
			// found; otherwise it throws ClassNotFoundException, and the lookup must return null.
			Class.forName("com.vladium.emma.rt.RT");
			assertNotNull(PDSInfo.findClassFile("com/vladium/emma/rt/RT"));
		} catch (Exception e) {
			assertNull(PDSInfo.findClassFile("com/vladium/emma/rt/RT"));
		}
	}
	
	public void testSuperMethodInclusion() throws Exception {
		PDS pds = getPDS(SubTestClass.class);
		// Index 1 is the superclass TestClass, and its me must be present because SubTestClass.me
		// calls super.me().
		PDSClass clazz = pds.getPDSClassList().get(1);
		assertNotNull(clazz.getMethod("me", "()V"));
	}
	
	public void testDoesNotIncludePrivateSuperMethod() throws Exception {
		PDS pds = getPDS(SubSubTestClass.class);
		PDSClass clazz = pds.getPDSClassList().get(2);
		// TestClass.priv is private, so the public priv of the subclasses does not override it and
		// it stays out, while the versions in SubTestClass and SubSubTestClass are included.
		assertNull(clazz.getMethod("priv", "()V"));
		clazz = pds.getPDSClassList().get(1);
		assertNotNull(clazz.getMethod("priv", "()V"));
		clazz = pds.getPDSClassList().get(0);
		assertNotNull(clazz.getMethod("priv", "()V"));
	}
	
	public static class SubSubTestClass extends SubTestClass {
		public void me() {super.me();}
		public static void main(String[] args) {
			SubSubTestClass subsub = new SubSubTestClass();
			subsub.me();
			SubTestClass sub = subsub;
			sub.me();
			sub.priv();
			TestClass test = sub;
			test.me();
		}
		@Override
		public void priv() {
			// Instantiating a class inside a virtually reached method also brings that class into
			// the PDS.
			new InstantiatedInVirtualMethodClass();
		}
		
	}
	
	public static class SubTestClass extends TestClass {
		public void me() {super.me();}
		public static void main(String[] args) {new SubTestClass().me();}
		public void priv() {}
	}
	
	public static class InstantiatedInVirtualMethodClass extends SubSubTestClass {
		@Override
		public void me() {}
		@Override
		public void priv() {}
	}
	
	public static class HierarchyNeutralClass {
		public static void main(String[] args) {
			// Only SubClass is instantiated, but it is typed as SuperClass; through super.up() and
			// the virtual up/down calls both classes keep both methods.
			SuperClass sc = new SubClass();
			sc.up();
		}
	}
	
	public static class SuperClass {
		public void up() {
			down();
		}
		public void down() {
			up();
		}
	}
	
	public static class SubClass extends SuperClass {
		@Override
		public void up() {
			super.up();
		}
		@Override
		public void down() {
			up();
		}
	}
	
	public void testParallelHierarchy() throws Exception {
		PDS pds = getPDS(HierarchyNeutralClass.class);
		PDSClass clazz = pds.getPDSClassList().get(1);
		assertNotNull(clazz.getMethod("up", "()V"));
		assertNotNull(clazz.getMethod("down","()V"));
		clazz = pds.getPDSClassList().get(2);
		assertNotNull(clazz.getMethod("up", "()V"));
		assertNotNull(clazz.getMethod("down","()V"));
	}	
	
	public static class OnlyInstantiateSuperClass {
		public static void main(String[] args) {
			SuperClass sc = new SuperClass();
			sc.up();
		}
	}
	
	public void testOnlySuperClassIncluded() throws Exception {
		PDS pds = getPDS(OnlyInstantiateSuperClass.class);
		// Only the root and SuperClass: SubClass is never instantiated, so it is not included even
		// though it overrides up and down.
		assertEquals(2, pds.getPDSClassList().size());
		PDSClass clazz = pds.getPDSClassList().get(1);
		assertNotNull(clazz.getMethod("up", "()V"));
		assertNotNull(clazz.getMethod("down","()V"));
	}
	
	public static class NullPointerCallClass {
		public static void main(String[] args) {
			SuperClass sc = null;
			sc.up();
		}
	}
	
	public void testNullPointerCall() throws Exception {
		PDS pds = getPDS(NullPointerCallClass.class);
		// The call goes through a null reference and nothing is instantiated, so only the root
		// class is listed.
		assertEquals(1, pds.getPDSClassList().size());
	}
	
	/**
	 * Extends ComponentAdapter and implements MutableTreeNode and Comparable, so its interfaces
	 * include ones it only inherits.
	 */
	public static class InterfaceImplementerClass extends ComponentAdapter 
			implements MutableTreeNode, Comparable {

		@Override
		public void insert(MutableTreeNode child, int index) {}

		@Override
		public void remove(int index) {}

		@Override
		public void remove(MutableTreeNode node) {}

		@Override
		public void setUserObject(Object object) {}

		@Override
		public void removeFromParent() {}

		@Override
		public void setParent(MutableTreeNode newParent) {}

		@Override
		public TreeNode getChildAt(int childIndex) { return null;}

		@Override
		public int getChildCount() { return 0; }

		@Override
		public TreeNode getParent() { return null; }

		@Override
		public int getIndex(TreeNode node) { return 0; }

		@Override
		public boolean getAllowsChildren() { return false; }

		@Override
		public boolean isLeaf() { return false; }

		@Override
		public Enumeration children() { return null; }

		@Override
		public int compareTo(Object o) { return 0; }
	}
	
	public static class InstantiateInterfaceImplenterClass {
		public static void main(String[] args) {
			InterfaceImplementerClass i = new InterfaceImplementerClass();
			TreeNode tn = i;
			tn.getChildCount();
			Comparable c = i;
			c.compareTo(i);
			MutableTreeNode mtn = i;
			mtn.insert(i, 0);
		}
	}
	
	public void testGetImplementedInterfaces() throws Exception {
		PDS pds = getPDS(InstantiateInterfaceImplenterClass.class);
		PDSInfo info = pds.getInfo();
		// Expects exactly five: TreeNode via MutableTreeNode, and ComponentListener and
		// EventListener via ComponentAdapter, besides the two named directly.
		Set<String> interfaces = info.getImplementedInterfaces(
				"de/cyviria/fmi/szs/jmoped/PDSInfoTest$InterfaceImplementerClass");
		assertTrue(interfaces.contains("javax/swing/tree/TreeNode"));
		assertTrue(interfaces.contains("javax/swing/tree/MutableTreeNode"));
		assertTrue(interfaces.contains("java/awt/event/ComponentListener"));
		assertTrue(interfaces.contains("java/lang/Comparable"));
		assertTrue(interfaces.contains("java/util/EventListener"));
		assertEquals(5, interfaces.size());
	}
	
	public void testInterfaceInvocation() throws Exception {
		PDS pds = getPDS(InstantiateInterfaceImplenterClass.class);
		PDSClass clazz = pds.getPDSClassList().get(1);
		// Each call made through an interface type must resolve to the implementing method of the
		// class at index 1.
		assertNotNull(clazz.getMethod("getChildCount", "()I"));
		assertNotNull(clazz.getMethod("compareTo", "(Ljava/lang/Object;)I"));
		assertNotNull(clazz.getMethod("insert", "(Ljavax/swing/tree/MutableTreeNode;I)V"));
	}
	
	public static class NullPoinerInterfaceClass {
		public static void main(String[] args) {
			TreeNode n = null;
			n.getChildCount();
		}
	}
	
	public void testNullpoinerInterfaceInvocation() throws Exception {
		// Has no assertion: it passes if building the PDS does not throw on an interface call
		// through null.
		getPDS(NullPoinerInterfaceClass.class);
	}
	
	public void testIsIgnoredField() throws Exception {
		PDS pds = getPDS(TestClass.class);
		PDSInfo info = pds.getInfo();
		// Fields are identified by a pair of class name and field name; System.out must be
		// reported as ignored.
		assertTrue(info.isIgnoredField(new String[]{"java/lang/System","out"}));
	}

	public static class PrivateCallClass {
		private int k;
		public PrivateCallClass(int i) { k = i; }
		private int get() { return k; }
		public int twice() { return get() + get(); }
	}

	/**
	 * An instance root runs on an object that a constructor made, and javac calls a private
	 * method of the same class with invokevirtual: both belong to the model.
	 */
	public void testInstanceRootAndPrivateCall() throws Exception {
		// Builds the PDS directly from a class, a method name and a descriptor; getRootPDSClass
		// returns the class of that root method.
		PDSClass clazz = new PDS(PrivateCallClass.class, "twice", "()I").getRootPDSClass();
		assertNotNull(clazz.getMethod("<init>", "(I)V"));
		assertNotNull(clazz.getMethod("get", "()I"));
	}

	public static class IgnoreConfigClass {
		static int one() { return 1; }
		static int two() { return 2; }
		public static void main(String[] args) { one(); two(); }
	}

	/**
	 * A method that the config ignores stays out when other methods of its class are included.
	 */
	public void testIgnoredMethodOfIncludedClass() throws Exception {
		String name = IgnoreConfigClass.class.getName().replace('.', '/');
		File config = File.createTempFile("ignore", ".xml");
		config.deleteOnExit();
		FileWriter writer = new FileWriter(config);
		writer.write("<config><ignore><class name=\"" + name
				+ "\"><method descriptor=\"()I\" name=\"two\"/></class></ignore></config>");
		writer.close();
		// The config is passed as a file path; the last two arguments are null.
		InvokeAnalyzer analyzer = new InvokeAnalyzer(findClassFile(IgnoreConfigClass.class), config.getPath(), null, null);
		assertTrue(analyzer.isIncludedMethod(name, "one", "()I"));
		assertFalse(analyzer.isIncludedMethod(name, "two", "()I"));
	}

	public interface LateInterface { int a(); int b(); int c(); }

	public static class LateClass implements LateInterface {
		public int a() { return ((LateInterface) this).c(); }
		public int b() { return ((LateInterface) this).c(); }
		public int c() { return d(); }
		public int d() { return 0; }
		public int e() { return d(); }
	}

	public static class LateRootClass {
		public static void main(String[] args) {
			LateClass late = null;
			// Every call here goes through null and comes before new LateClass(), so these calls
			// are recorded before the class is instantiated.
			late.c(); late.e(); ((LateInterface) late).a(); ((LateInterface) late).b();
			new LateClass();
		}
	}

	/**
	 * Calls recorded before their class is instantiated are matched when it is, and the methods
	 * they add record calls of their own.
	 */
	public void testCallsBeforeInstantiation() throws Exception {
		InvokeAnalyzer analyzer = getPDS(LateRootClass.class).getInfo().getAnalyzer();
		String name = LateClass.class.getName().replace('.', '/');
		assertTrue(analyzer.isIncludedMethod(name, "a", "()I"));
		// d is never called from main; it is reached only through c, which a calls, so its
		// inclusion shows that methods added later record their own calls.
		assertTrue(analyzer.isIncludedMethod(name, "d", "()I"));
	}
}
