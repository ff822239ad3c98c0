/*
 * Tests branch label collection and post* branch coverage on small nested classes. Each test
 * builds a PDS or tester from a class, runs it, and compares a count to a fixed number. Editing
 * the nested classes or their conditions shifts these expected numbers.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDS;
import de.cyviria.fmi.szs.jmoped.PDSTestCase;

public class BranchCoverageTesterTest extends PDSTestCase
{    
    public void testGetBranchLabels() throws Exception
    {
        PDS pds = getPDS(BranchClass.class);
        // The targets and fall-throughs of the three conditions in main, with shared targets
        // merged by the set, give five labels.
        assertEquals(5, BranchCoverageTester.getBranchLabels(pds).length);
        
        pds = getPDS(BranchAssertionsClass.class);
        // Each assert adds its own conditional branches, raising the count to twelve.
        assertEquals(12, BranchCoverageTester.getBranchLabels(pds).length);
                
        // Built from the method test with descriptor (I)V, which takes an int and returns nothing.
        pds = new PDS(TraceMinimizerTest.TwoPathsClass.class, "test", "(I)V");
        assertEquals(3, BranchCoverageTester.getBranchLabels(pds).length);
    }
    
    public void testTest() throws Exception
    {
        BranchCoverageTester tester = new BranchCoverageTester(BranchClass.class);
        PreStarReachabilityTesterTest.CoverageCountListener countListener =
                new PreStarReachabilityTesterTest.CoverageCountListener();
        tester.addCoverageListener(countListener);
        tester.test();
        // i is fixed at 1, so only the i > 0 path is reachable, leaving two listener events.
        assertEquals(2, countListener.count);
        
        tester = new BranchCoverageTester(BranchAssertionsClass.class);
        countListener = new PreStarReachabilityTesterTest.CoverageCountListener();
        tester.addCoverageListener(countListener);
        tester.test();
        assertEquals(10, countListener.count);
    }
    
    public static class BranchClass
    {
        public static void main(String[] args)
        {
            int i = 1;
            if (i > 0)
            {
                args[0] = "";
            }
            else if (i == 0 || i < 0)
            {
                args[0] = "";
            }
        }
    }
    
    public static class BranchAssertionsClass
    {
        public static void main(String[] args)
        {
            int i = Integer.parseInt("");
            if (i > 0)
            {
                assert i > 0;
            }
            else if (i == 0 || i == 3)
            {
                assert i > 0;
            }
        }
    }

    /**
     * A monitor that cancels stops the run before any label is reported.
     */
    public void testCancel() throws Exception
    {
        BranchCoverageTester tester = new BranchCoverageTester(BranchClass.class);
        PreStarReachabilityTesterTest.CoverageCountListener countListener =
                new PreStarReachabilityTesterTest.CoverageCountListener();
        tester.addCoverageListener(countListener);
        tester.test(new ProgressMonitor()
        {
            public boolean isCanceled()
            {
                return true;
            }
        });
        // With cancellation, the listener count stays at its initial zero.
        assertEquals(0, countListener.count);
    }
}
