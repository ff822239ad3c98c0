package de.cyviria.fmi.szs.jmoped;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.bytecode.ImmediateShortInstruction;
import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.constants.ConstantReferenceInfo;

/**
 * Utility methods for Java byte code.
 */
public class BytecodeUtils
{
    /**
     * Returns the member that a field or method instruction refers to.
     *
     * @param classFile The class file the instruction belongs to.
     * @param inst A get/put field or static, or an invoke instruction.
     * @return The class internal name, the member name and its descriptor.
     */
    public static String[] getReferencedName(ClassFile classFile,
                                             AbstractInstruction inst)
                                          throws InvalidByteCodeException
    {
        int index = ((ImmediateShortInstruction) inst).getImmediateShort();
        ConstantReferenceInfo ref =
            (ConstantReferenceInfo) classFile.getConstantPool()[index];
        return new String[] {ref.getClassInfo().getName(),
            ref.getNameAndTypeInfo().getName(),
            ref.getNameAndTypeInfo().getDescriptor()};
    }

    /**
     * Returns the internal name of an interface that a class implements.
     *
     * @param classFile The implementing class.
     * @param cpIndex A constant-pool index from {@link ClassFile#getInterfaces()}.
     * @return The interface's internal name, e.g. "java/lang/Comparable".
     */
    public static String getInterfaceName(ClassFile classFile, int cpIndex)
                                       throws InvalidByteCodeException
    {
        return classFile.getConstantPoolEntryName(cpIndex);
    }

    /**
     * Reads the class file of a class: first from each search path
     * directory (path/a/b/C.class), then from the class path, which also
     * holds the JDK's classes.
     *
     * @param name The class name, as a/b/C or a.b.C.
     * @param searchPaths Directories to look in first, or {@code null}.
     * @return The class file, or {@code null} if there is none.
     */
    public static ClassFile findClassFile(String name, String[] searchPaths)
                                       throws InvalidByteCodeException, IOException
    {
        String fileName = name.replace('.', '/') + ".class";
        if (searchPaths != null)
        {
            for (String path : searchPaths)
            {
                File file = new File(path, fileName);
                if (file.isFile())
                {
                    return ClassFileReader.readFromFile(file);
                }
            }
        }
        InputStream in = Thread.currentThread().getContextClassLoader()
            .getResourceAsStream(fileName);
        if (in == null)
        {
            return null;
        }
        try
        {
            return ClassFileReader.readFromInputStream(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Returns {@code true} if the provided instruction retrieves the {@code
     * assertionsDisabled} field, and {@code false} if not.
     *
     * @param classFile The class file this invocation belongs to.
     * @param inst The instruction to check.
     * @return {@code true} if the provided instruction retrieves the
     *   {@code assertionsDisabled} field, and {@code false} if not.
     */
    public static boolean getsAssertionsDisabledField(ClassFile classFile,
                                                      AbstractInstruction inst)
                                                   throws InvalidByteCodeException
    {                                              
        if (inst.getOpcode() == 0xB2) // getstatic
        {
            // Index 1 holds the referenced member name and index 0 the class name. The substring
            // test matches the field javac generates, $assertionsDisabled.
            String[] refInfo = getReferencedName(classFile, inst);
            return refInfo[1].contains("assertionsDisabled");
        }
        return false;
    }
    
    /**
     * Returns {@code true} if the provided invocation instruction calls
     * {@code AssertionError.&lt;init&gt;()}, and {@code false} if not.
     *
     * @param classFile The class file this invocation belongs to.
     * @param inst The instruction to check.
     * @return {@code true} if the provided invocation instruction calls
     *   {@code AssertionError.&lt;init&gt;()}, and {@code false} if not.
     */
    public static boolean isAssertionErrorConstructor(ClassFile classFile,
                                                      AbstractInstruction inst)
                                                   throws InvalidByteCodeException
    {
        if (inst.getOpcode() == 0xB7) // invokespecial
        {
            String[] calledName = getReferencedName(classFile, inst);
            // Class names appear in internal form with slashes, as stored in the constant pool.
            if (calledName[0].equals("java/lang/AssertionError") &&
                calledName[1].equals("<init>"))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns {@code true} if the provided opcode is one of the comparison
     * byte codes, and {@code false} if not.
     *
     * @param opcode The opcode value to test.
     * @return {@code true} if the provided opcode is one of the comparison
     *  byte codes, and {@code false} if not.
     */
    public static boolean isComparison(int opcode)
    {
        // ifcond: 0x99 to 0xA6
        if (opcode >= 0x99 && opcode <= 0xA6)
        {
            // Covers ifeq through if_acmpne, 14 opcodes. With the two below, that gives the 16
            // counted in ByteCodeUtilsTest.
            return true;
        }
        
        // ifnull, ifnonnull: 0xC6 to 0xC7
        if (opcode >= 0xC6 && opcode <= 0xC7)
        {
            return true;
        }
        
        // goto, jsr and the switch instructions are not comparisons and yield false.
        return false;
    }

    /**
     * Returns the type descriptors of the parameters of a method descriptor, e.g. "I" and "[I"
     * for "(I[I)V".
     *
     * @param descriptor The method descriptor.
     * @return The parameter types in order.
     */
    public static List<String> getParameterTypes(String descriptor)
    {
        List<String> types = new ArrayList<String>();
        int i = 1;
        while (descriptor.charAt(i) != ')')
        {
            int start = i;
            while (descriptor.charAt(i) == '[')
            {
                i++;
            }
            i = descriptor.charAt(i) == 'L' ? descriptor.indexOf(';', i) + 1 : i + 1;
            types.add(descriptor.substring(start, i));
        }
        return types;
    }
}
