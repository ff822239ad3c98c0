package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDSInst;

import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * Utility methods for Java byte code.
 */
public class ByteCodeUtils
{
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
            String[] refInfo = PDSInst.getReferencedName(classFile, inst);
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
            String[] calledName = PDSInst.getReferencedName(classFile, inst);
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
     * @param bcIndex The opcode value to test.
     * @return {@code true} if the provided opcode is one of the comparison
     *  byte codes, and {@code false} if not.
     */
    public static boolean isComparison(int bcIndex)
    {
        // ifcond: 0x99 to 0xA6
        if (bcIndex >= 0x99 && bcIndex <= 0xA6)
        {
            // Covers ifeq through if_acmpne, 14 opcodes. With the two below, that gives the 16
            // counted in ByteCodeUtilsTest.
            return true;
        }
        
        // ifnull, ifnonnull: 0xC6 to 0xC7
        if(bcIndex >= 0xC6 && bcIndex <= 0xC7)
        {
            return true;
        }
        
        // goto, jsr and the switch instructions are not comparisons and yield false.
        return false;
    }
}
