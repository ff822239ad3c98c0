package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import org.gjt.jclasslib.bytecode.AbstractInstruction;

/**
 * An instruction found in a method listed in a {@link CoverageMethod}.
 * This object contains the coverage information {@link Transition}s associated
 * with the decorated instruction.
 */
public class AnnotatedInstruction implements Comparable
{
    /**
     * The decorated instruction; its offset is what getOffset, getLabel and compareTo use.
     */
    private AbstractInstruction instruction;
    private CoverageMethod method;
    /**
     * Stays null until the first transition is added, so a null map is what isCovered reports as
     * uncovered.
     */
    private EnumMap<CoverageMethod.State, List<Transition>> transitionsMap;
    
    public AnnotatedInstruction(AbstractInstruction instruction,
                                CoverageMethod method)
    {
        this.instruction = instruction;
        this.method = method;
    }
    
    /**
     * Returns the method this instruction is found in.
     * 
     * @return The method this instruction is found in.
     */
    public CoverageMethod getMethod()
    {
        return this.method;
    }
    
    /**
     * Returns the offset of this instruction.
     *
     * @return The offset of this instruction.
     */
    
    public int getOffset()
    {
        return this.instruction.getOffset();
    }
    
    public AbstractInstruction getInstruction()
    {
        return this.instruction;
    }
    
    /**
     * Returns all registered {@link Transition}s that are associated with
     * the given state of this instruction.
     * 
     * @param state The state whose transitions are requested.
     * @return All registered {@link Transition}s that are associated with
     *    the given state of this instruction.
     */
    public List<Transition> getTransitions(CoverageMethod.State state)
    {
        if (this.transitionsMap != null)
        {
            List<Transition> list = this.transitionsMap.get(state);
            if (list != null)
            {
                // Callers get a read-only view of the stored list and cannot add transitions
                // through it.
                return Collections.unmodifiableList(list);
            }
        }
        return Collections.<Transition>emptyList();
    }
    
    /**
     * Registers the provided {@link Transition}.
     *
     * @param trans The new {@link Transition}.
     * @param state The state the transition is registered under.
     */
    void addTransition(Transition trans, CoverageMethod.State state)
    {
        // Non-exception states are recorded as covered.
        if (!state.isException())
        {
            state = CoverageMethod.State.COVERED;
        }
        
        if (this.transitionsMap == null)
        {
            // Created on first use, so instructions that are never reached carry no map.
            this.transitionsMap = new EnumMap<CoverageMethod.State, List<Transition>>(
                CoverageMethod.State.class);
        }
        List<Transition> list = this.transitionsMap.get(state);
        if (list == null)
        {                  
            list = new ArrayList<Transition>(2);
            this.transitionsMap.put(state, list);
        }
        
        // Duplicates are dropped by equals, so reporting the same transition twice leaves one
        // entry.
        if (!list.contains(trans))
        {
            list.add(trans);
        }
    }
    
    /**
     * Returns {@code true} if this instructions was covered, or {@code false}
     * if not.
     * 
     * @return {@code true} if this instructions was covered, or {@code false}
     *   if not.
     */
    public boolean isCovered()
    {
        // Any registered transition counts, including those under exception states.
        return this.transitionsMap != null;
    }
    
    /**
     * Returns a label identifying this instruction.
     * 
     * @return A label string identifying this instruction.
     */
    public String getLabel()
    {
        // Offset 0 gives the bare method name; any other offset is appended with no separator,
        // e.g. offset 12 gives the name followed by "12".
        return method.getMethod().getLabel(getOffset());
    }
    
    public int compareTo(Object obj)
    {
        // Compares this offset with an Integer offset, negative when this one is smaller. Bytecode
        // offsets stay below 65536, so the subtraction cannot overflow.
        if (obj instanceof Integer)
        {
            return this.instruction.getOffset() - ((Integer) obj).intValue();
        }
        else
        {
            // Any argument other than an Integer compares as equal.
            return 0;
        }
    }
}
