/*
 * Sweeps all 256 byte values through isComparison and counts the matches.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.BytecodeUtils;
import de.cyviria.fmi.szs.jmoped.PDSTestCase;

public class ByteCodeUtilsTest extends PDSTestCase
{
    public void testIsComparison()
    {
        int count = 0;
        for (int i = 0; i <= 255; i++)
        {
            if (BytecodeUtils.isComparison(i))
            {
                count++;
            }
        }
        // Fourteen if opcodes from 0x99 to 0xA6, plus ifnull and ifnonnull, give 16.
        assertEquals(16, count);
    }
}
