package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.BytecodeUtils;
import de.cyviria.fmi.szs.jmoped.PDS;
import de.cyviria.fmi.szs.jmoped.PDSClass;
import de.cyviria.fmi.szs.jmoped.PDSMethod;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.bytecode.BranchInstruction;

/**
 * Measures the branch coverage levels of a program.
 * Branch coverage is defined as the percentage of the total number of branch
 * labels the program has that are reachable in the PDS.
 */
public class BranchCoverageTester extends PostStarReachabilityTester
{
    public BranchCoverageTester(Class jclass) throws Exception
    {
        super(jclass);
    }
    
    public BranchCoverageTester(Class jclass, String methodName,
                                String signature) throws Exception
    {
        super(jclass.getName(), new String[0], methodName, signature);
    }
    
    public void test()
    {
        test(new NullProgressMonitor());
    }
    
    /**
     * Run the post* branch coverage test.
     *
     * @param monitor A monitor that shows the progress, and allows the user
     *  to abort the operation.
     */
    public void test(ProgressMonitor monitor)
    {
        String[] labels = getBranchLabels(getPDS());
        test(labels, monitor);
    }
    
    /**
     * Collects one label per target of a conditional branch or goto, plus the fall-through
     * instruction after each conditional branch. Labels follow PDSMethod.getLabel: name
     * plus offset, or the bare name at offset 0. The set merges branches that share a target.
     */
    public static String[] getBranchLabels(PDS pds)
    {
        Set<String> labels = new HashSet<String>();
        for (PDSClass clazz : pds.getPDSClassList())
        {
            for (PDSMethod method : clazz.getMethodList())
            {
                AbstractInstruction inst = null;
                Iterator<AbstractInstruction> insts = method.getInstructionList().iterator();
                while (insts.hasNext())
                {
                    // A non-null inst here is a fall-through instruction already taken from the
                    // iterator. It is examined again, so a branch directly after a comparison
                    // still gets its labels.
                    inst = (inst == null) ? insts.next() : inst;
                    if (BytecodeUtils.isComparison(inst.getOpcode()))
                    {
                        // Branch label
                        BranchInstruction bi = (BranchInstruction) inst;
                        // The branch offset is relative: an instruction at 5 with branch offset 7
                        // targets 12.
                        int target = bi.getOffset() + bi.getBranchOffset();
                        labels.add(method.getLabel(target));
                        // Fall-through label for comparisons
                        if (insts.hasNext())
                        {
                            inst = insts.next();
                            // The fall-through follows an instruction, so its offset is never 0
                            // and the offset is always appended.
                            labels.add(method.getFormattedName() +
                                    inst.getOffset());
                        }
                    }
                    else if (inst.getOpcode() == 0xA7) // goto
                    {
                        // Branch label
                        BranchInstruction bi = (BranchInstruction) inst;
                        int target = bi.getOffset() + bi.getBranchOffset();
                        labels.add(method.getLabel(target));
                        // Reset so the next pass takes a fresh instruction from the iterator.
                        inst = null;
                    }
                    else
                    {
                        inst = null;
                    }
                }
            }
        }
        return labels.toArray(new String[labels.size()]);
    }
}
