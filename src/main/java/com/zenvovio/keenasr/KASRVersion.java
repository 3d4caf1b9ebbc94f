/*
 * Supplies the fixed SDK version string that the recognizer logs during initialization and returns
 * from its version method.
 */
package com.zenvovio.keenasr;

class KASRVersion {
    public static String getVersion() {
        return "0.91-fat(eb3123840c2fbddbac7890c825899870c0c498bd)";
    }
}
