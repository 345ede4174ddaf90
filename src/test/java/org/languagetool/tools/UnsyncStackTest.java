/*
 * JUnit 3 test that pushes one string onto an UnsyncStack, then checks empty, peek and pop. Peek
 * must leave the element in place, so the stack stays non-empty until pop.
 */
package org.languagetool.tools;

import junit.framework.TestCase;

public class UnsyncStackTest
extends TestCase
{
    /**
     * JUnit 3 uses the name to choose which test method this instance runs.
     */
    public UnsyncStackTest(String name)
    {
        super(name);
    }
    
    
    public void testStack()
    {
        UnsyncStack<String> stack = new UnsyncStack<String>();
        
        assertTrue(stack.empty());
        
        stack.push("test");
        
        assertEquals("test", stack.peek());
        assertFalse(stack.empty());
        
        assertEquals("test", stack.pop());
        assertTrue(stack.empty());
    }
}
