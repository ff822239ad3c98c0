/*
 * JUnit 3 test case holding one transitions test method.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

import junit.framework.TestCase;

public class AnnotatedInstructionTest extends TestCase
{
    public void testGetTransitions()
    {
    }
}
