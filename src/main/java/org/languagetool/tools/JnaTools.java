package org.languagetool.tools;

/**
 * 
 * Helper methods for using JNA.
 * 
 */
public class JnaTools
{
    /**
     * A static helper class, never instantiated.
     */
    private JnaTools()
    {
    }

    /**
     * Sets the system property jna.nosys to true.
     */
    public static void setBugWorkaroundProperty()
    {
        // This must run before JNA loads its native library for the property to have any effect.
        System.setProperty("jna.nosys", "true");
    }
}
