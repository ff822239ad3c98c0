package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDS;
import de.cyviria.fmi.szs.jmoped.PDSInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for coverage measurements.
 * This class interprets the coverage information coming from the native
 * code base and notifies listeners about received "labels".
 */
public abstract class Coverage
{
    /**
     * Keyed by method label, so all offset labels of one method share a single CoverageMethod.
     */
    private Map<String, CoverageMethod> methodsByLabel =
            new HashMap<String, CoverageMethod>();
    private MulticastCoverageListener listenerSupport =
            new MulticastCoverageListener();
    private PDS pds; // The pds to be verified.
    /**
     * Off by default; labelReached is dispatched only after it is turned on.
     */
    private boolean notifyOfReachedLabels = false;
    /**
     * The method for which coverage should be computed.
     */
    private String filterMethodName;
    private CoverageResult result;
    
    private String assertErrorLabel;
    private String generalExceptionLabel;
    private String heapOverflowLabel;
    private String indexOutOfBoundsLabel;
    private String npeLabel;
    /**
     * Filled in the constructor in a fixed order: general exception, heap overflow, index out of
     * bounds, NPE.
     */
    private String[] ignoredPrefixes = new String[4];
    
    static
    {
        // Runs once when the class is initialized. If the library cannot be loaded, the error
        // surfaces there and the class is unusable.
        System.loadLibrary("mopedcoverage");
    }
    
    /**
     * Creates a new coverage object.
     * <strong>Warning:</strong> Uses native code: do not execute
     * parallel runs on the same PDS.
     *
     * @param pds The PDS for which coverage will be measured.
     */
    protected Coverage(PDS pds)
    {
        this.pds = pds;
        
        // All labels are read once here, so every label comparison below uses the values the PDS
        // had at construction.
        this.assertErrorLabel = pds.getLabelAssertError();
        
        // Label prefixes
        this.generalExceptionLabel = pds.getInfo().getLabelGeneralException();
        this.ignoredPrefixes[0] = this.generalExceptionLabel;
        this.heapOverflowLabel = pds.getLabelHeapOverflow();
        this.ignoredPrefixes[1] = this.heapOverflowLabel;
        this.indexOutOfBoundsLabel = pds.getInfo().getLabelIndexOutOfBounds();
        this.ignoredPrefixes[2] = this.indexOutOfBoundsLabel;
        this.npeLabel = pds.getLabelNPE();
        this.ignoredPrefixes[3] = this.npeLabel;        
    }
    
    protected Coverage(CoverageResult result)
    {
        // Builds from the result's PDS first, then keeps the result for getResult. Objects made
        // from a bare PDS return null there.
        this(result.getPDS());
        this.result = result;
    }
    
    /**
     * Returns the PDS associated with this coverage object.
     *
     * @return The PDS associated with this coverage object.
     */
    public PDS getPDS()
    {
        return this.pds;
    }
    
    /**
     * Sets the maximum memory allocated for native code operations (e.g. model
     * checking and witness generation).
     * 
     * @param memoryInBytes The maximum number of bytes allocated by native code
     *  operations.
     */
    public static void setMaximumMemory(long memoryInBytes)
    {
        // Locking on the class serializes calls into the native setter across all instances.
        synchronized (Coverage.class)
        {
            setMaximumMemoryNative(memoryInBytes);
        }
    }
    
    /**
     * Sets the maximum memory allocated for native code operations (e.g. model
     * checking and witness generation).
     * 
     * @param memoryInBytes The maximum number of bytes allocated by native code
     *  operations.
     */
    private static native void setMaximumMemoryNative(long memoryInBytes);
    
    /**
     * Returns the result associated with this coverage object if any,
     * and {@code null} if not.
     *
     * @return The result associated with this coverage object if any,
     *  and {@code null} if not.
     */
    protected CoverageResult getResult()
    {
        return this.result;
    }
    
    /**
     * Returns the PDS info for the PDS.
     *
     * @return The PDS info for the PDS.
     */
    public PDSInfo getInfo()
    {
        return this.pds.getInfo();
    }
    
    protected void clearMethodsMap()
    {
        this.methodsByLabel.clear();
    }
    
    protected String[] getIgnoredPrefixes()
    {
        // Returns the array itself, not a copy, so writes by callers change the prefixes held
        // here.
        return this.ignoredPrefixes;
    }
    
    /**
     * Registers a new coverage listener.
     *
     * @param listener the listener object
     */
    public void addCoverageListener(CoverageListener listener)
    {
        this.listenerSupport.addCoverageListener(listener);
    }
    
    /**
     * Removes the given coverage listener.
     *
     * @param listener the listener to be removed
     */
    public void removeCoverageListener(CoverageListener listener)
    {
        this.listenerSupport.removeCoverageListener(listener);
    }
    
    /**
     * Returns the object taking care of the event dispatching,
     * i.e., guaranteeing that all registered listeners
     * will be notified about coverage gain; never {@code null}.
     *
     * @return The <code>MulticastCoverageListener</code> object.
     */
    protected MulticastCoverageListener getListenerSupport()
    {
        return this.listenerSupport;
    }

    /**
     * Returns the <code>CoverageMethod</code> objects for the
     * reachable offset labels produced by the control flow automaton
     * generator. A new object will be created for each new method encountered.
     *
     * @param labels The relevant labels.
     * @return The <code>CoverageMethod</code> objects used by this object.
     */
    protected CoverageMethod[] getMethods(String[] labels)
    {
        for (String label : labels)
        {
            // Labels for which no method can be built are skipped.
            getMethod(label);
        }
        // Returns every method collected so far, not only those for these labels. HashMap order,
        // so the order is unspecified.
        return this.methodsByLabel.values().toArray(new CoverageMethod[0]);
    }
    
    /**
     * Returns the <code>CoverageMethod</code> object for one of
     * the reachable offset labels produced by the control flow automaton
     * generator. A new object will be created for each new method encountered.
     *
     * @param label the coverage label obtained from native code
     * @return the <code>CoverageMethod</code> object for this label
     */
    protected CoverageMethod getMethod(String label)
    {
        String methodLabel = CoverageUtils.getMethodLabel(label);
        CoverageMethod coverageMethod = this.methodsByLabel.get(methodLabel);
        if (coverageMethod == null)
        {
            // Only non-null results are cached, so a label without a method is looked up again on
            // every call.
            coverageMethod = CoverageUtils.createMethod(this.pds, label);
            if (coverageMethod != null)
            {
                this.methodsByLabel.put(methodLabel, coverageMethod);
            }
        }
        return coverageMethod;
    }
    
    /**
     * Returns the filter method, i.e., the method for which
     * coverage should be computed, or null if all methods should be checked.
     *
     * @return the filter method; {@code null} means all methods
     */
    public String getFilterMethodName()
    {
        return this.filterMethodName;
    }
    
    /**
     * Sets the filter method, i.e., the method for which coverage should be
     * computed.
     *
     * @param methodName The filter method.
     */
    public void setFilterMethodName(String methodName)
    {
        this.filterMethodName = methodName;
    }
    
    /**
     * Notifies this <code>Coverage</code> object whether the 
     * <code>labelReached</code> event should be dispatched to all listeners.
     *
     * @param newValue {@code true} for turning on, {@code false} for turning off
     */
    public void setEnabledNotifyofReachedLabels(boolean newValue)
    {
        this.notifyOfReachedLabels = newValue;
    }
    
    /**
     * Returns {@code true} iff <code>labelReached</code> event should be
     * dispatched to all listeners.
     *
     * @return {@code true} if and only if <code>labelReached</code> event should be
     * dispatched to all listeners
     */
    public boolean notifyOfReachedLabels()
    {
        return this.notifyOfReachedLabels;
    }
    
    /**
     * Fires a state for a line from a method which can be 
     * partially covered or one of the exception states.
     *
     * @param label The offset label associated with the covered line.
     */
    protected void fireCoveredLabel(String label, int entryorig, int captrule,
                                    int entrydest)
    {
        // Listeners get every label before it is classified, including exception labels and labels
        // that resolve to no method. entryorig, captrule and entrydest go unchanged into the
        // Transition.
        if (this.notifyOfReachedLabels)
        {
            getListenerSupport().labelReached(label);
        }
        
        // Prefixes are tested in this order, and the first match wins. Labels with any other
        // prefix, including the general exception label, go to the last branch.
        if (label.startsWith(this.heapOverflowLabel))
        {
            // The prefix is stripped so the remainder parses as an ordinary offset label of the
            // method.
            fireState(CoverageMethod.State.HEAP_OVERFLOW,
                CoverageUtils.stripLabelPrefix(label, this.heapOverflowLabel),
                    entryorig, captrule, entrydest);
        }
        else if (label.startsWith(this.npeLabel))
        {
            fireState(CoverageMethod.State.NPE,
                CoverageUtils.stripLabelPrefix(label, this.npeLabel),
                    entryorig, captrule, entrydest);
        }
        else if (label.startsWith(this.indexOutOfBoundsLabel))
        {
            fireState(CoverageMethod.State.INDEX_OUT_OF_BOUNDS,
                CoverageUtils.stripLabelPrefix(label, this.indexOutOfBoundsLabel),
                    entryorig, captrule, entrydest);
        }
        else
        {
            CoverageMethod method = getMethod(label);
            int bcIndex = CoverageUtils.extractOffset(label);
            // Labels with no method, or no offset (-1), are dropped without notifying coverage
            // listeners.
            if (method != null && bcIndex != -1)
            {
                if (method.isFailedAssertionInstruction(bcIndex))
                {
                    // A failed assertion is reported with the unstripped label under its own state
                    // instead of as coverage.
                    fireState(CoverageMethod.State.ASSERTION_FAILED, label,
                            entryorig, captrule, entrydest);
                }
                else
                {
                    int lineOffset = method.getLineOffset(bcIndex);
                    
                    Transition trans = new Transition(entryorig, captrule,
                            entrydest);
                    method.addTransition(bcIndex, trans,
                            CoverageMethod.State.PARTIALLY_COVERED);
            
                    // Notify listeners.
                    CoverageMethod.State state = method.getRawLineState(
                            lineOffset);
                    getListenerSupport().coveredMethodOffset(method, lineOffset,
                            bcIndex, state, trans);
                }
            }
        }
    }
    
    /**
     * Fires a state for a line from a method.
     *
     * @param state The new state to report.
     * @param label The offset label associated with the covered line.
     */
    protected void fireState(CoverageMethod.State state, String label,
                             int entryorig, int captrule, int entrydest)
    {
        // Does not dispatch labelReached itself. When called from fireCoveredLabel the label is
        // already stripped of its exception prefix.
        CoverageMethod method = getMethod(label);
        int bcIndex = CoverageUtils.extractOffset(label);
        if (method != null && bcIndex != -1)
        {
            int lineOffset = method.getLineOffset(bcIndex);
            
            Transition trans = new Transition(entryorig, captrule, entrydest);
            method.addTransition(bcIndex, trans, state);

            // Notify listeners.
            
            getListenerSupport().coveredMethodOffset(method, lineOffset,
                    bcIndex, state, trans);
        }
    }
}
