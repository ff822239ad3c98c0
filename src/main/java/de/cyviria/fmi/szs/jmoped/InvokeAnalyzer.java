/*
 * Computes, from one root method of a class file, the methods and classes its bytecode can reach,
 * and answers later queries on what is included or ignored. addMethod marks a method included,
 * registers its class through addClass (which also adds the class's <clinit>), and scans its
 * instructions: static and special calls are followed directly, static field access pulls in the
 * field's class, and virtual and interface calls are recorded as MethodInvocation entries. Once
 * the root method or a constructor of a class is included, the class is placed in a ClassNode
 * superclass tree and the calls recorded so far are tried on it. Each newly recorded call is in
 * turn tried on the classes above and below the referenced one in that tree. Ignored classes and
 * methods come from PDSDefault and an optional XML config, and the whole analysis runs inside the
 * constructor, so the query methods read finished maps.
 */
package de.cyviria.fmi.szs.jmoped;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.io.ByteCodeReader;
import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InvokeAnalyzer {

	/**
	 * File the root class was read from; null with the second constructor, and then formatFileName
	 * yields a bare simple class name relative to the working directory.
	 */
	private File rootFile;

	private ClassFile rootClassFile;

	private MethodInfo rootMethodInfo;

	/**
	 * Passed to BytecodeUtils.findClassFile when a class is not found beside the root file; null
	 * with the first constructor.
	 */
	private String[] searchPaths;

	/**
	 * One entry per class seen, whether included or ignored, keyed by the class name as the
	 * bytecode gives it; a LinkedHashMap, so getClassFiles and includedMethodsInfo list classes in
	 * the order their entries were put, and parseConfig's remove and re-put moves an entry to the
	 * end.
	 */
	private Map<String, ClassInfo> classInfos = new LinkedHashMap<String, ClassInfo>();

	/**
	 * One node per interface name, so every path to the same interface reaches the same
	 * InterfaceNode object; InterfaceNode compares by identity and relies on this.
	 */
	private Map<String, InterfaceNode> interfaceNodes = new HashMap<String, InterfaceNode>();

	/**
	 * Holds ClassNodes only for classes passed through insertIntoClassHierarchy: those with the
	 * root method or an included constructor, plus their superclasses.
	 */
	private Map<String, ClassNode> classNodes = new HashMap<String, ClassNode>();

	/**
	 * Every invokevirtual target seen so far, kept so that a class entering the hierarchy later
	 * can be matched against calls recorded before it.
	 */
	private Set<MethodInvocation> virtualInvocations = new HashSet<MethodInvocation>();

	/**
	 * The invokeinterface counterpart, matched by implemented interface instead of by superclass.
	 */
	private Set<MethodInvocation> interfaceInvocations = new HashSet<MethodInvocation>();
	
	Logger logger = Logger.getLogger(InvokeAnalyzer.class);
	
	/**
	 * Reads the root class from disk and runs the whole analysis; referenced classes are looked
	 * for first in the root file's directory.
	 */
	public InvokeAnalyzer(File rootFile, String confName, String methodName, String methodDesc)
		throws Exception {
		
		this.rootFile = rootFile;
		rootClassFile = ClassFileReader.readFromFile(rootFile);
				
		initialize(confName, methodName, methodDesc);
		logger.debug(includedMethodsInfo());
	}

	/**
	 * Runs the analysis on an already parsed class; with no root file, referenced classes are
	 * looked for by simple name in the working directory, then in searchPaths.
	 */
	public InvokeAnalyzer(ClassFile classFile, String confName, String methodName, String methodDesc, String[] searchPaths)
		throws Exception {

		rootClassFile = classFile;
		this.searchPaths = searchPaths;
		
		initialize(confName, methodName, methodDesc);
		logger.debug(includedMethodsInfo());
	}
	
	/**
	 * names holds class name, method name and descriptor in that order, as the call handlers below
	 * take them from BytecodeUtils.getReferencedName.
	 */
	public boolean isIgnoredMethod(String[] names) {
		return isIgnoredMethod(names[0], names[1], names[2]);
	}
	
	/**
	 * A class with no entry has no ignored methods. The key is name plus descriptor: run with ()V
	 * gives run()V.
	 */
	public boolean isIgnoredMethod(String className, String methodName, String methodDescriptor) {
		ClassInfo classInfo = classInfos.get(className);
		if (classInfo == null) {
			return false;
		}
		return classInfo.isIgnored(methodName + methodDescriptor);
	}
	
	public boolean isIncludedMethod(String[] names) {
		return isIncludedMethod(names[0], names[1], names[2]);
	}

	/**
	 * True only for methods addMethod has reached; the same name with another descriptor is a
	 * different key.
	 */
	public boolean isIncludedMethod(String className, String methodName, String methodDescriptor) {
		ClassInfo classInfo = classInfos.get(className);
		if (classInfo == null) {
			return false;
		}
		return classInfo.isIncluded(methodName + methodDescriptor);
	}
	
	/**
	 * Matches any descriptor. For name foo, the included key foo(I)V matches but foobar()V does
	 * not, because the prefix checked is foo(.
	 */
	public boolean isIncludedMethod(String className, String methodName) {
		ClassInfo classInfo = classInfos.get(className);
		if (classInfo == null) {
			return false;
		}
		return classInfo.isMethodIncluded(methodName);
	}
	
	/**
	 * True only for a bare entry with no class file and no ignored methods; an entry that lists
	 * only ignored methods leaves the class itself usable.
	 */
	public boolean isIgnoredClass(String className) {
		ClassInfo classInfo = classInfos.get(className);
		if (classInfo == null) {
			return false;
		}
		return classInfo.isIgnored();
	}
	
	/**
	 * A class counts as included once addClass has stored its class file in the entry.
	 */
	public boolean isIncludedClass(String className) {
		ClassInfo classInfo = classInfos.get(className);
		if (classInfo == null) {
			return false;
		}
		return classInfo.isIncluded();
	}
	
	public ClassFile getClassFile(String className) {
		ClassInfo classInfo = classInfos.get(className);
		if (classInfo == null) {
			return null;
		}
		return classInfo.getClassFile();
	}
	
	/**
	 * Skips entries that only record ignored methods; the LinkedHashSet keeps the classInfos
	 * order.
	 */
	public Set<ClassFile> getClassFiles() {
		Set<ClassFile> classFiles = new LinkedHashSet<ClassFile>();
		for (ClassInfo classInfo : classInfos.values()) {
			ClassFile cf = classInfo.getClassFile();
			if (cf != null) {
				classFiles.add(cf);
			}
		}

		return Collections.unmodifiableSet(classFiles);
	}
	
	public ClassFile getRootClassFile() {
		return rootClassFile;
	}

	public ClassNode getClassNode(String className) {
		logger.debug(String.format("className: %s", className));
		return classNodes.get(className);
	}

	public MethodInfo getRootMethodInfo() {
		return rootMethodInfo;
	}

	/**
	 * Collects the classes implementing the interface or any of its sub-interfaces, plus all their
	 * subclasses in the tree; breadthFirstEnumeration starts at the node itself, so each direct
	 * implementer is included. Implementer names are registered only inside
	 * insertIntoClassHierarchy, which then stores their ClassNode.
	 */
	public Collection<String> getImplementors(String interfaceName) {
		Set<String> directImplementers = getDirectImplementers(interfaceName);
		HashSet<String> implementers = new HashSet<String>();
		for (String className : directImplementers) {
			ClassNode classNode = getClassNode(className);
			Enumeration enumeration = classNode.breadthFirstEnumeration();
			while (enumeration.hasMoreElements()) {
				ClassNode node = (ClassNode) enumeration.nextElement();
				implementers.add(node.getClassName());
			}
		}
		return implementers;
	}

	/**
	 * Expects a class that has an entry; the view is backed by the live set, so it also shows
	 * methods included later.
	 */
	public Set<String> getMethods(String className) {
		return Collections.unmodifiableSet(classInfos.get(className).getMethods());
	}
	
	/**
	 * Writes one line of the form className.nameDescriptor per included method of each included
	 * class, in classInfos order; within a class the order follows a HashSet and is not fixed.
	 */
	public String includedMethodsInfo() throws InvalidByteCodeException {
		StringBuilder out = new StringBuilder();
		for (String className : classInfos.keySet()) {
			ClassInfo classInfo = classInfos.get(className);
			if (!classInfo.isIncluded()) {
				continue;
			}
			for (String methodKey : classInfo.getMethods()) {
				out.append(className); 
				out.append("."); 
				out.append(methodKey); 
				out.append(PDSDefault.NEWLINE);
			}
		}

		return out.toString();
	}

	/**
	 * Climbs from the class through each superclass, adding every directly implemented interface
	 * and all of its super-interfaces. The recursive call on a super-interface name adds something
	 * only if that name has a ClassNode; otherwise it returns the empty set, as it does for a
	 * class with no ClassNode.
	 */
	public Set<String> getImplementedInterfaces(String className) {
		ClassNode node = getClassNode(className);
		if (node == null) {
			return Collections.emptySet();
		}
		Set<String> interfaces = new HashSet<String>();
		while (node != null) {
			logger.debug("node.getClassName(): " + node.getClassName());
			for (InterfaceNode interfaceNode : node.getInterfaces()) {
				logger.debug("interfaceNode.getName(): " + interfaceNode.getName());
				interfaces.add(interfaceNode.getName());
				for (InterfaceNode superNode : interfaceNode.getAllSupers()) {
					logger.debug("superNode.getName(): " + superNode.getName());
					interfaces.add(superNode.getName());
					interfaces.addAll(getImplementedInterfaces(superNode.getName()));
				}
			}
			node = (ClassNode)node.getParent();
		}
		return interfaces;
	}

	/**
	 * Loads the ignore lists before any method is added, so addMethod and addClass see them from
	 * the first call on.
	 */
	private void initialize(String confName, String methodName, String methodDesc)
		throws InvalidByteCodeException, IOException {
		
		// A bare ClassInfo marks the whole class ignored; see ClassInfo.isIgnored.
		for (String className : PDSDefault.IGNORED_CLASS) {
			classInfos.put(className, new ClassInfo());
		}
		// IGNORED_METHOD is read in pairs, with the class name at i and the method key at i + 1;
		// pairs naming the same class share one entry.
		for (int i = 0; i < PDSDefault.IGNORED_METHOD.length; i += 2) {
			ClassInfo classInfo =
				classInfos.get(PDSDefault.IGNORED_METHOD[i]);
			if (classInfo == null) {
				classInfos.put(PDSDefault.IGNORED_METHOD[i], new ClassInfo(PDSDefault.IGNORED_METHOD[i + 1]));
			}
			else {
				classInfo.addIgnored(PDSDefault.IGNORED_METHOD[i + 1]);
			}
		}
		try {
			// The config reuses any default entry for a class and adds its methods to it, so a
			// default-ignored class that the config lists with methods stops being bare and is no
			// longer ignored as a whole.
			parseConfig(confName);
		}
		catch (Exception e) {
			// PDSInfo names no config, so only a named config that cannot be read is reported.
			if (confName != null) {
				logger.warn("Config " + confName + " was not read", e);
			}
		}
		
		// A named root must exist in the root class; otherwise construction fails with
		// IllegalArgumentException.
		if (methodName != null) {
			rootMethodInfo = rootClassFile.getMethod(methodName, methodDesc);
			if (rootMethodInfo == null) {
				throw new IllegalArgumentException(
					"Method " + methodName + methodDesc + " not found in input class file"
				);				
			}
			addMethod(rootMethodInfo);
			// An instance root runs on an object that one of its class's constructors made.
			if ((rootMethodInfo.getAccessFlags() & Modifier.STATIC) == 0) {
				for (MethodInfo method : rootClassFile.getMethods()) {
					if (method.getName().equals("<init>")) {
						addMethod(method);
					}
				}
			}
		}
		else {
			// With no method named, main([Ljava/lang/String;)V is the root; a class without it has
			// all its methods added, and rootMethodInfo stays null.
			rootMethodInfo = rootClassFile.getMethod("main",
				"([Ljava/lang/String;)V"
			);
			if (rootMethodInfo == null) {
				// None of these counts as the root, so the class enters the hierarchy only through
				// one of its constructors.
				for (MethodInfo method : rootClassFile.getMethods()) {
					addMethod(method);					
				}
			}
			else {
				logger.debug("rootMethodInfo is main([Ljava/lang/String;)V");
				addMethod(rootMethodInfo);
			}
		}
	}
	
	private void parseConfig(String confName)
		throws ParserConfigurationException, SAXException, IOException {
		
	  // The stream is closed in the finally block even if parsing fails; a missing file throws
	  // here, and initialize catches it.
	  InputStream in = new BufferedInputStream(
	  		new FileInputStream(confName));
	  DocumentBuilderFactory factory =
	    DocumentBuilderFactory.newInstance();
	  // External entities and external DTDs are not loaded, so parsing reads only the config file
	  // itself.
	  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	  factory.setExpandEntityReferences(false);
	  DocumentBuilder builder = factory.newDocumentBuilder();
	  Document doc;
	  try {
	  	doc = builder.parse(in);
	  }
	  finally {
	  	in.close();
	  }
	  NodeList configNodes = doc.getFirstChild().getChildNodes();
	  for (int i = 0; i < configNodes.getLength(); i++) {
	  	Node configNode = configNodes.item(i);
	  	// Text and other nodes between elements fail these name checks and are skipped.
	  	if (!configNode.getNodeName().equals("ignore")) {
	  		continue;
	  	}
	  	NodeList ignoreChildren = configNode.getChildNodes();
	  	for (int j = 0; j < ignoreChildren.getLength(); j++) {
	  		Node ignoreChild = ignoreChildren.item(j);
	  		if (!ignoreChild.getNodeName().equals("class")) {
	  			continue;
	  		}
	  		// Attributes are read by position: the first must be name for a class; for a method
	  		// the first must be descriptor and the second name. An element whose attributes are
	  		// not in these positions is logged and skipped.
	  		Node nameAttribute = ignoreChild.getAttributes().item(0);
	  		if (!nameAttribute.getNodeName().equals("name")) {
	  			logger.error("Invalid class attribute.");
	  			continue;
	  		}
	  		logger.info("Ignored class: " + nameAttribute.getNodeValue());
	  		// Removing and re-putting keeps the ignored methods already stored for the class; a
	  		// new bare entry marks the whole class ignored unless method children follow.
	  		ClassInfo classInfo = classInfos.remove(nameAttribute.getNodeValue());
	  		if (classInfo == null) {
	  			classInfo = new ClassInfo();
	  		}
	  		NodeList classChildren = ignoreChild.getChildNodes();
	  		for (int k = 0; k < classChildren.getLength(); k++) {
	  			Node methodNode = classChildren.item(k);
	  			if (!methodNode.getNodeName().equals("method")) {
	  				continue;
	  			}
	  			Node descriptorAttribute = methodNode.getAttributes().item(0);
	  			if (!descriptorAttribute.getNodeName().equals("descriptor")) {
	  				logger.error("Invalid method attribute.");
	  				continue;
	  			}
	  			Node methodNameAttribute = methodNode.getAttributes().item(1);
	  			if (!methodNameAttribute.getNodeName().equals("name")) {
	  				logger.error("Invalid method attribute.");
	  				continue;
	  			}
	  			// Builds the same key that isIgnoredMethod looks up: name run and descriptor ()V
	  			// give run()V.
	  			classInfo.addIgnored(methodNameAttribute.getNodeValue()
	  				+ descriptorAttribute.getNodeValue());
	  			logger.info("\tIgnored method: "
	  					+ methodNameAttribute.getNodeValue());
	  		}
	  		classInfos.put(nameAttribute.getNodeValue(), classInfo);
	  	}
	  	// Only the first <ignore> element is read
	  	return;
	  }
	}
	
	/**
	 * Both keys use the declaring class taken from the method's own class file.
	 */
	private boolean isIncludedMethod(MethodInfo method)
		throws InvalidByteCodeException {
		
		return isIncludedMethod(method.getClassFile().getThisClassName(),
			method.getName(), method.getDescriptor());
	}
	
	private boolean isIgnoredMethod(MethodInfo method)
		throws InvalidByteCodeException {
	
		return isIgnoredMethod(method.getClassFile().getThisClassName(),
			method.getName(), method.getDescriptor());
	}
	
	/**
	 * isNodeAncestor is also true when candidate is node itself. A call made on this class or on
	 * any of its superclasses is therefore resolved against it. A candidate with no node yet
	 * matches nothing. The recorded calls are walked on a copy: a method added here can record
	 * further calls, and those are matched as they are recorded.
	 */
	private void addVirtualMethodsForClass(String className)
		throws InvalidByteCodeException, IOException {
		
		ClassNode node = getClassNode(className);
		for (MethodInvocation invocation : new ArrayList<MethodInvocation>(virtualInvocations)) {
			ClassNode candidate = getClassNode(invocation.className);
			if(node.isNodeAncestor(candidate)) {
				addVirtualMethodForClass(className, invocation);
			}
		}
	}
	
	private void addInterfaceMethodsForClass(String className)
		throws InvalidByteCodeException, IOException {
		 
		Set<String> interfaces = getImplementedInterfaces(className);

		// A copy, as in addVirtualMethodsForClass.
		for (MethodInvocation invocation : new ArrayList<MethodInvocation>(interfaceInvocations)) {
			if (interfaces.contains(invocation.className)) {
				addVirtualMethodForClass(className, invocation);
			}
		}
	}
	
	/**
	 * Adds one method and, through its instructions, everything it reaches; the early return for
	 * an included or ignored method is what ends the recursion on call cycles.
	 */
	private void addMethod(MethodInfo methodInfo)
		throws InvalidByteCodeException, IOException {
		
		logger.debug("-- Entering --");
		logger.debug("methodInfo.getName(): " + methodInfo.getName());
		if (isIncludedMethod(methodInfo)
			|| isIgnoredMethod(methodInfo)) {
			return;
		}
		
		// addClass runs before the method is marked because it replaces the class's entry with one
		// that holds the class file; the key is then stored in that new entry.
		ClassFile classFile = methodInfo.getClassFile();
		addClass(classFile);

		// Update the miscellaneous data structures
		String className = classFile.getThisClassName();
		logger.debug("className: " + className);
		String methodName = methodInfo.getName();
		String methodDesc = methodInfo.getDescriptor();
		// Marking before the instructions are parsed stops a recursive call from re-entering, and
		// marking <init> here makes isInstantiatedClass true before the calls are tried below.
		classInfos.get(className).addIncluded(methodName + methodDesc);
		// The root method or a constructor makes the class a possible receiver, so it enters the
		// superclass tree and the calls recorded so far are tried on it.
		if (methodInfo == rootMethodInfo
			|| methodName.equals("<init>")) {
			
			logger.debug("The method is root or <init>");
			insertIntoClassHierarchy(classFile);
			addVirtualMethodsForClass(className);
			addInterfaceMethodsForClass(className);
		}

		// Process CodeAttribute
		CodeAttribute codeAttr = (CodeAttribute) methodInfo.findAttribute(
			CodeAttribute.class
		);
		// Abstract and native methods carry no Code attribute, so they add nothing further.
		if (codeAttr != null) {
			List<AbstractInstruction> insts = ByteCodeReader.readByteCode(
				codeAttr.getCode()
			);
			parseInstructions(classFile, insts);
		}
		
		logger.debug("-- Leaving --");
	}
	
	/**
	 * The ClassInfo is stored before <clinit> is processed, so a static initializer that touches
	 * its own class does not re-enter. It keeps the methods already ignored for the class.
	 */
	private void addClass(ClassFile classFile)
		throws InvalidByteCodeException, IOException {
		
		logger.debug("-- Entering --");
		logger.debug("classFile.getThisClassName(): " + classFile.getThisClassName());
		String className = classFile.getThisClassName();
		if (isIncludedClass(className) || isIgnoredClass(className)) {
			return;
		}
		ClassInfo previousInfo = classInfos.put(className, new ClassInfo(classFile));
		if (previousInfo != null) {
			classInfos.get(className).ignoredMethod.addAll(previousInfo.ignoredMethod);
		}

		// Process class initialization methods
		MethodInfo method = classFile.getMethod("<clinit>", "()V");
		if (method != null) {
			addMethod(method);
		}
		logger.debug("-- Leaving --");
	}
	
	/**
	 * Returns null for an ignored class and the stored file for an included one; otherwise it
	 * reads the class and registers it, which also adds its <clinit>.
	 */
	private ClassFile addClass(String className)
		throws InvalidByteCodeException, IOException {
		
		logger.debug("-- Entering --");
		logger.debug("className: " + className);
		if (isIgnoredClass(className)) {
			return null;
		}
		if (isIncludedClass(className)) {
			return getClassFile(className);
		}

		ClassFile classFile = findClassFile(className);
		addClass(classFile);
		logger.debug("-- Leaving --");
		return classFile;
	}
	
	/**
	 * Joins the root file's directory and the simple class name. On a system using / as separator,
	 * root /work/Main.class and class pkg/Util give /work/Util.class; the package part is dropped,
	 * and with no root file the result is just Util.class.
	 */
	private String formatFileName(String className) {
		StringBuilder out = new StringBuilder();
		if (rootFile != null && rootFile.getParent() != null) {
			
			logger.debug("rootFile.getName(): " + rootFile.getName());
			logger.debug("rootFile.getParent(): " + rootFile.getParent());
			out.append(rootFile.getParent());
			out.append(File.separator);
		}
		out.append(className.substring(className.lastIndexOf("/") + 1));
		out.append(".class");
		return out.toString();
	}
	
	/**
	 * Tries the file from formatFileName first and falls back to BytecodeUtils.findClassFile with
	 * searchPaths; the result is not registered here, which is left to addClass.
	 */
	private ClassFile findClassFile(String className)
		throws InvalidByteCodeException, IOException {
		
		logger.debug("newClassFile.className: " + className);
		String calledFileName = formatFileName(className);
		logger.debug("newClassFile.calledFileName: " + calledFileName);
		File calledFile = new File(calledFileName);
		if (calledFile.exists()) {
			logger.debug("classFile found in current directory");
			return ClassFileReader.readFromFile(calledFile);
		}
		logger.debug("classFile NOT found in current directory");
		return BytecodeUtils.findClassFile(className, searchPaths);
	}
	
	/**
	 * The node is stored before its super-interfaces are read, so a super-interface reached along
	 * two paths is created once; parent and child links are set on both sides.
	 */
	private InterfaceNode createInterfaceNode(String interfaceName)
		throws InvalidByteCodeException, IOException {
		
		InterfaceNode node = interfaceNodes.get(interfaceName);
		if (node != null) {
			return node;
		}
		node = new InterfaceNode(interfaceName);
		interfaceNodes.put(interfaceName, node);
		
		// Fill in the parent and child interface nodes
		ClassFile interfaceClassFile = findClassFile(interfaceName);
		for (int i : interfaceClassFile.getInterfaces()) {
			String supInterfaceName = BytecodeUtils.getInterfaceName(interfaceClassFile, i);
			InterfaceNode supInterfaceNode = createInterfaceNode(supInterfaceName);
			supInterfaceNode.addSub(node);
			node.addSuper(supInterfaceNode);
		}
		return node;
	}

	/**
	 * Registers the class as implementer of each interface it names directly; inherited interfaces
	 * are reached later by walking supers.
	 */
	private Set<InterfaceNode> createInterfaceNodes(ClassFile classFile)
		throws InvalidByteCodeException, IOException {

		int[] interfaces = classFile.getInterfaces();
		String className = classFile.getThisClassName();
		Set<InterfaceNode> set = new HashSet<InterfaceNode>(interfaces.length);
		for (int i : interfaces) {
			String interfaceName = BytecodeUtils.getInterfaceName(classFile, i);
			InterfaceNode interfaceNode = createInterfaceNode(interfaceName);
			interfaceNode.addImplementer(className);
			set.add(interfaceNode);
		}
		return set;
	}

	/**
	 * Stores the node before climbing, so a repeated request returns it. The superclass goes
	 * through addClass, which also adds its <clinit>. When addClass returns null for an ignored
	 * superclass, the node stays the root of its own tree, as does a class with no superclass.
	 */
	private ClassNode insertIntoClassHierarchy(ClassFile classFile)
		throws InvalidByteCodeException, IOException {
		
		String className = classFile.getThisClassName();
		ClassNode node = getClassNode(className);
		if (node != null) {
			return node;
		}
		
		node = new ClassNode(className, createInterfaceNodes(classFile));
		classNodes.put(className, node);
		
		String superClassName = classFile.getSuperClassName();
		if (superClassName == null) {
			return node;
		}
		
		ClassFile superClassFile = addClass(superClassName);
		if (superClassFile != null) {
			ClassNode parent = insertIntoClassHierarchy(superClassFile);
			parent.add(node);
		}
		return node;
	}

	/**
	 * invokespecial is handled like invokestatic because constructor, private and super calls name
	 * their exact target and need no dispatch. Other opcodes add nothing.
	 */
	private void parseInstructions(ClassFile classFile, List<AbstractInstruction> insts)
		throws InvalidByteCodeException, IOException {
		
		for (AbstractInstruction inst : insts) {
			switch (inst.getOpcode()) {
				case 184: // invokestatic
				case 183: // invokespecial
					handleInvokestatic(classFile, inst);
					break;
				case 182: // invokevirtual
	                handleInvokevirtual(classFile, inst);
					break;
				case 185: // invokeinterface
	                handleInvokeinterface(classFile, inst);
	                break;
				case 178: // getstatic
				case 179: // putstatic
					handlePutstaticGetstatic(classFile, inst);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Uses the stored class file if there is one, else reads it without registering it; addMethod
	 * then registers the method's class. calledMethodInfo is null when the referenced class does
	 * not declare the method itself, and then nothing is added.
	 */
	private void handleInvokestatic(ClassFile classFile, AbstractInstruction inst)
		throws InvalidByteCodeException, IOException {
		
		String[] names =
			BytecodeUtils.getReferencedName(classFile, inst);
		if (isIgnoredClass(names[0])) {
			return;
		}
		ClassFile calledClassFile = getClassFile(names[0]);
		if (calledClassFile == null) {
			calledClassFile = findClassFile(names[0]);
		}
		MethodInfo calledMethodInfo =
			calledClassFile.getMethod(names[1], names[2]);
		if (calledMethodInfo != null) {
			addMethod(calledMethodInfo);
		}
	}
	
	/**
	 * Touching a static field loads the field's owner class so that its <clinit> is analysed.
	 */
	private void handlePutstaticGetstatic(ClassFile classFile, AbstractInstruction inst)
		throws InvalidByteCodeException, IOException {
		
		String[] names =
			BytecodeUtils.getReferencedName(classFile, inst);
		addClass(names[0]);
	}
	
	/**
	 * A class counts as instantiated once any of its constructors is included, whatever the
	 * descriptor.
	 */
	private boolean isInstantiatedClass(String className) {
		return isIncludedMethod(className, "<init>");
	}
	
	/**
	 * Only classes with an included constructor, or the root class, can receive a virtual call.
	 * Abstract methods are never dispatch targets, and a private method only for a call on its own
	 * class (javac calls private methods with invokevirtual). The Modifier bit values equal the
	 * class-file access flags.
	 */
	private void addVirtualMethodForClass(String className, MethodInvocation invocation)
		throws InvalidByteCodeException, IOException {
		
		logger.debug("className: " + className);
		logger.debug("invocation: " + invocation);
		if (!isInstantiatedClass(className)
			&& !rootClassFile.getThisClassName().equals(className)) {
			return;
		}
		// Only a method declared in this exact class is looked up; the callers walk the ancestors
		// as well, so an inherited body is found on the class that declares it.
		ClassFile classFile = getClassFile(className);
		MethodInfo methodInfo = classFile.getMethod(invocation.methodName, invocation.methodDescriptor);
		
		if (methodInfo == null) {
			logger.debug("methodInfo is null");
		}
		
		if (methodInfo == null
			|| ((methodInfo.getAccessFlags() & Modifier.PRIVATE) != 0
				&& !className.equals(invocation.className))
			|| (methodInfo.getAccessFlags() & Modifier.ABSTRACT) != 0) {
			return;
		}
		addMethod(methodInfo);
	}

	/**
	 * Records the call once; classes added later are matched through addVirtualMethodsForClass. If
	 * the referenced class has no ClassNode yet, recording is all that happens.
	 */
	private void addVirtualMethod(MethodInvocation invocation)
		throws InvalidByteCodeException, IOException {

		logger.debug("invocation: " + invocation);
		if (!virtualInvocations.add(invocation)) {
			logger.debug("invocation was already included in virtualInvocations");
			return;
		}
		logger.debug("virtualInvocations: " + virtualInvocations);
		ClassNode classNode = getClassNode(invocation.className);
		if (classNode == null) {
			logger.debug("classNode is null");
			return;
		}
		// Ancestors may hold the inherited body. In a tree with A above B above C, a call on B
		// tries A here, then B and C from the enumeration below, which starts at B itself.
		ClassNode node = (ClassNode)classNode.getParent();
		while (node != null) {
			addVirtualMethodForClass(node.getClassName(), invocation);
			node = (ClassNode)node.getParent();
		}
		@SuppressWarnings("unchecked")
		Enumeration offspring = classNode.breadthFirstEnumeration();
		while (offspring.hasMoreElements()) {
			ClassNode next = (ClassNode)offspring.nextElement();
			addVirtualMethodForClass(next.getClassName(), invocation);
		}
	}
	
    private void handleInvokevirtual(ClassFile classFile, AbstractInstruction inst)
    	throws InvalidByteCodeException, IOException {
    	
    	String[] names =
    		BytecodeUtils.getReferencedName(classFile, inst);

		// A call whose referenced class is ignored is not recorded, so no override in a subclass
		// is reached through it.
		if (!isIgnoredClass(names[0])) {
			addVirtualMethod(new MethodInvocation(names[0], names[1], names[2]));
		}
	}
    
    private Set<String> getDirectImplementers(String interfaceName) {
    	InterfaceNode node = interfaceNodes.get(interfaceName);
    	if (node == null) {
    		return Collections.emptySet();
    	}
    	Set<InterfaceNode> subs = node.getAllSubs();
    	logger.debug("subs: " + subs);
    	Set<String> implementers = new HashSet<String>(node.getImplementers());
    	for (InterfaceNode sub : subs) {
    		implementers.addAll(sub.getImplementers());
    	}
    	return implementers;
    }

	/**
	 * Works like addVirtualMethod, but the candidates start at each class implementing the
	 * interface or a sub-interface; ancestors are tried because a superclass may declare the
	 * method without naming the interface.
	 */
	private void addInterfaceMethod(MethodInvocation invocation)
		throws InvalidByteCodeException, IOException {

		logger.debug("-- Entering --");
		logger.debug("invocation.className: " + invocation.className);
		logger.debug("invocation.methodName: " + invocation.methodName);
		logger.debug("invocation.methodDescriptor: " + invocation.methodDescriptor);
		
		if (!interfaceInvocations.add(invocation)) {
			return;
		}
		
		Set<String> implementers = getDirectImplementers(invocation.className);
		logger.debug("implementers: " + implementers);
		for (String implementer : implementers) {
			ClassNode implementerNode = getClassNode(implementer);
			
			// Each implementer has a ClassNode, since implementers are registered only inside
			// insertIntoClassHierarchy.
			ClassNode node = (ClassNode)implementerNode.getParent();

			while (node != null) {
				addVirtualMethodForClass(node.getClassName(), invocation);
				node = (ClassNode)node.getParent();
			}
		@SuppressWarnings("unchecked")
		Enumeration offspring = implementerNode.breadthFirstEnumeration();
		while (offspring.hasMoreElements()) {
			ClassNode next = (ClassNode)offspring.nextElement();
			addVirtualMethodForClass(next.getClassName(), invocation);
		}
		}
			
		logger.debug("-- Leaving --");
	}

    /**
     * A call on an ignored interface is not recorded, so none of its implementations are added
     * through it.
     */
    private void handleInvokeinterface(ClassFile classFile, AbstractInstruction inst)
        throws InvalidByteCodeException, IOException {

        String[] names =
            BytecodeUtils.getReferencedName(classFile, inst);

        if (isIgnoredClass(names[0])) {
            return;
        }
        addInterfaceMethod(new MethodInvocation(names[0], names[1], names[2]));
    }

    /**
     * Per-class state with three cases: a class file means included; no file and no ignored
     * methods means the whole class is ignored; no file but some ignored methods means only those
     * methods are ignored and the class can still be added.
     */
    private class ClassInfo {
		
		ClassFile classFile = null;
		Set<String> ignoredMethod = new HashSet<String>();
		Set<String> includedMethod = new HashSet<String>();

		ClassInfo() {
		}
		
		ClassInfo(String methodKey) {
			ignoredMethod.add(methodKey);
		}
		
		ClassInfo(ClassFile classFile) {
			this.classFile = classFile;
		}
		
		ClassFile getClassFile() {
			return classFile;
		}
		
		String getName() throws InvalidByteCodeException {
			return classFile.getThisClassName();
		}
		
		void addIgnored(String methodKey) {
			ignoredMethod.add(methodKey);
		}
		
		void addIncluded(String methodKey) {
			includedMethod.add(methodKey);
		}
		
		boolean isIgnored(String methodKey) {
			return ignoredMethod.contains(methodKey);
		}
		
		boolean isIgnored() {
			return classFile == null && ignoredMethod.isEmpty();
		}
		
		boolean isIncluded() {
			return classFile != null;
		}
		
		boolean isIncluded(String methodKey) {
			return includedMethod.contains(methodKey);
		}
		
		boolean isMethodIncluded(String methodName) {
			String methodNameWithLeftParenthesis = methodName + "(";
			for (String methodKey : includedMethod) {
				if (methodKey.startsWith(methodNameWithLeftParenthesis)) {
					return true;
				}
			}
			return false;
		}
		
		public Set<String> getMethods() {
			return includedMethod;
		}
	}

	/**
	 * Node in the interface graph. Each set is created on first add, and the getters return
	 * read-only views or the empty set. Nodes compare by identity, which works because
	 * createInterfaceNode makes one per name.
	 */
	private static class InterfaceNode {
		
		private Set<InterfaceNode> supers = null;
		
		private Set<InterfaceNode> subs = null;
		
		private Set<String> implementers = null;
		
		private String name;
		
		private static Logger logger = Logger.getLogger(InterfaceNode.class);
		
		public InterfaceNode(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public void addSuper(InterfaceNode superNode) {
			if (supers == null) {
				supers = new HashSet<InterfaceNode>();
			}
			supers.add(superNode);
		}
		
		public void addSub(InterfaceNode subNode) {
			if (subs == null) {
				subs = new HashSet<InterfaceNode>();
			}
			subs.add(subNode);
		}

		public Set<InterfaceNode> getSupers() {
			if (supers != null) {
				return Collections.unmodifiableSet(supers);
			}
			return Collections.emptySet();
		}

		public Set<InterfaceNode> getSubs() {
			if (subs != null) {
				return Collections.unmodifiableSet(subs);
			}
			return Collections.emptySet();
		}
		
		public void addImplementer(String implementer) {
			if (implementers == null) {
				implementers = new HashSet<String>();
			}
			implementers.add(implementer);
		}
		
		public Set<String> getImplementers() {
			if (implementers != null) {
				return Collections.unmodifiableSet(implementers);
			}
			return Collections.emptySet();
		}
		
		/**
		 * Transitive closure over supers; an interface reached along two paths is walked twice but
		 * stored once.
		 */
		public Set<InterfaceNode> getAllSupers() {
			logger.debug("name: " + name);
			return getAllSupers(supers);
		}
		
		/**
		 * Transitive closure over subs, which getDirectImplementers uses to gather implementers of
		 * sub-interfaces.
		 */
		public Set<InterfaceNode> getAllSubs() {
			return getAllSubs(subs);
		}

		@Override
		public String toString() {
			return getName();
		}

		private static Set<InterfaceNode> getAllSupers(Set<InterfaceNode> interfaces) {
			logger.debug("-- Entering --");
			if (interfaces == null) {
				return Collections.emptySet();
			}
			Set<InterfaceNode> set = new HashSet<InterfaceNode>(interfaces);
			for (InterfaceNode i : interfaces) {
				logger.debug("i.getName(): " + i.getName());
				set.addAll(getAllSupers(i.getSupers()));
			}
			logger.debug("set.toString(): " + set.toString());
			logger.debug("-- Leaving --");
			return set;
		}

		private static Set<InterfaceNode> getAllSubs(Set<InterfaceNode> interfaces) {
			if (interfaces == null) {
				return Collections.emptySet();
			}
			Set<InterfaceNode> set = new HashSet<InterfaceNode>(interfaces);
			for (InterfaceNode i : interfaces) {
				set.addAll(getAllSubs(i.getSubs()));
			}
			return set;
		}
    }

    /**
     * Node of the superclass tree: its parent is the superclass and its children are subclasses.
     * It is created only by insertIntoClassHierarchy, and interfaces holds only the directly
     * implemented ones.
     */
    public static class ClassNode extends DefaultMutableTreeNode {
		
    	private Set<InterfaceNode> interfaces;
		
		private String className;
		
		private ClassNode(String className, Set<InterfaceNode> interfaces) {
			super(className);
			this.className = className;
			this.interfaces = interfaces;
		}
		
		public String getClassName() {
			return className;
		}
		
		public Set<InterfaceNode> getInterfaces() {
			return interfaces;
		}
	}

	/**
	 * A call target as written in the instruction: className is the referenced class or interface,
	 * not the class whose method finally runs.
	 */
	private static class MethodInvocation {

		public String className;

		public String methodName;

		public String methodDescriptor;

		public MethodInvocation(String className, String methodName, String
			methodDescriptor) {

			this.className = className;
			this.methodName = methodName;
			this.methodDescriptor = methodDescriptor;
		}

		/**
		 * Equal when all three names match, so the same call from two sites is recorded only once.
		 */
		@Override
		public boolean equals(Object obj) {
			MethodInvocation other = (MethodInvocation)obj;
			if (className.equals(other.className)
				&& methodName.equals(other.methodName)
				&& methodDescriptor.equals(other.methodDescriptor)) {

				return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Weights the three hashes by 1, 31 and 961 (31 squared), consistent with equals; int
			// overflow simply wraps.
			return className.hashCode() + 31 * methodName.hashCode() + 961 * methodDescriptor.hashCode();
		}
		
		@Override
		public String toString() {
			return className + "." + methodName + methodDescriptor;
		}
	}
}
