/*
 * Runs the same update pass as the agent entry point, from a plain launch.
 */
package org.brilatra;

public class Main {
    public static void main(String[] args) throws Exception {
        Longsnap.longsnap();
    }
}
