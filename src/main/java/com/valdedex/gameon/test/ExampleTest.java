package com.valdedex.gameon.test;

import android.test.InstrumentationTestCase;

/**
 * Runs under instrumentation; JUnit 3 picks up public methods whose names start with test.
 */
public class ExampleTest extends InstrumentationTestCase {
    /**
     * A JUnit test case method.  Note that all method names must start with
     * the text <code>test</code>
     */
    public void test() throws Exception {
        int result = 5;
        assertEquals(5, result);
    }
}
