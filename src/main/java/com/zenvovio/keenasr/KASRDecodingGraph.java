/*
 * Builds, finds and removes on-device decoding graphs made from lists of sentences, each kept in
 * its own directory under the app's data directory. The directory name combines the graph name
 * with the recognizer's bundle name, so one graph name gives separate graphs for different
 * bundles. The create methods check their inputs, delete a complete graph already at that path,
 * then pass the path, sentences and bundle path to a native builder. The query methods rebuild the
 * same path and inspect what is there, and a graph counts as complete only when its directory
 * holds CREATED, HCLG.fst and words.txt.
 */
package com.zenvovio.keenasr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class KASRDecodingGraph {
    private static String LOG_TAG = "KeenASR." + KASRDecodingGraph.class.getSimpleName();

    /**
     * Joins root, graph name and bundle name and ends with a slash, e.g. root "/data/app", name
     * "cmds" and bundle "en" give "/data/app/cmds-en/"; the create and query methods all resolve
     * graphs through this.
     */
    static String getDecodingGraphPath(String decodingGraphRootPath, String decodingGraphName, KASRRecognizer recognizer) {
        return decodingGraphRootPath + "/" + decodingGraphName + "-" + recognizer.getASRBundleName() + "/";
    }

    /**
     * Graphs sit directly in the application's data directory, with no subfolder.
     */
    static String getDecodingGraphRootPath(Context appContext) {
        return appContext.getApplicationInfo().dataDir;
    }

    /**
     * Native builders that write the graph into dgPath; their boolean result is returned unchanged
     * by the create methods.
     */
    private static native boolean jniCreateDecodingGraph(String dgPath, String[] sentences, String bundlePath);

    private static native boolean jniCreateDecodingGraphWithTriggerPhrase(String dgPath, String[] sentences, String triggerPhrase, String bundlePath);

    /**
     * Checks the directory and then each required file in turn, logs the first one missing and
     * returns false; when all three files exist it returns true without reading their contents.
     */
    public static boolean decodingGraphExistsAtPath(String dgPath) {
        File f = new File(dgPath);
        if (!f.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: directory doesn't exist (path: " + dgPath + ")");
            return false;
        }
        File fCreated = new File(dgPath + "/CREATED");
        if (!fCreated.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: CREATED file doesn't exist (path: " + dgPath + "/CREATED)");
            return false;
        }
        File fHCLG = new File(dgPath + "/HCLG.fst");
        if (!fHCLG.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: HCLG file doesn't exist (path: " + dgPath + "/HCLG.fst)");
            return false;
        }
        File fWords = new File(dgPath + "/words.txt");
        if (!fWords.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: words.txt file doesn't exist (path: " + dgPath + "/words.txt)");
            return false;
        }
        return true;
    }

    /**
     * Deletes children depth-first before the entry itself, since File.delete removes a directory
     * only when it is empty.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Returns false without touching the file system when the recognizer or its context is
     * missing; otherwise the native builder's result is returned.
     */
    public static boolean createDecodingGraphFromSentences(String[] sentencesArray, KASRRecognizer recognizer, String dgName) {
        if (recognizer == null) {
            Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null recognizer");
            return false;
        }
        Context appContext = recognizer.getAppContext();
        if (appContext == null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        } else {
            String dgRootPath = getDecodingGraphRootPath(appContext);
            String dgPath = getDecodingGraphPath(dgRootPath, dgName, recognizer);
            // Only a graph that passes the completeness check is removed, so a directory missing
            // any marker file is left as it is for the native call.
            if (decodingGraphExistsAtPath(dgPath)) {
                Log.w(LOG_TAG, "Deleting existing decoding graph at path " + dgPath);
                deleteRecursive(new File(dgPath));
            }
            Log.i(LOG_TAG, "Creating decoding graph at " + dgPath);
            return jniCreateDecodingGraph(dgPath, sentencesArray, recognizer.getAsrBundlePath());
        }
    }

    /**
     * Follows the same steps as createDecodingGraphFromSentences, and also rejects a null or empty
     * trigger phrase before any path is built.
     */
    public static boolean createDecodingGraphFromSentencesWithTriggerPhrase(String[] sentencesArray, String triggerPhrase, KASRRecognizer recognizer, String dgName) {
        if (recognizer == null) {
            Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null recognizer");
            return false;
        }
        Context appContext = recognizer.getAppContext();
        if (appContext == null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        } else if (triggerPhrase == null || triggerPhrase.isEmpty()) {
            Log.w(LOG_TAG, "Unable to create decoding graph with an empty trigger phrase");
            return false;
        } else {
            String dgRootPath = getDecodingGraphRootPath(appContext);
            String dgPath = getDecodingGraphPath(dgRootPath, dgName, recognizer);
            if (decodingGraphExistsAtPath(dgPath)) {
                Log.w(LOG_TAG, "Deleting existing decoding graph at path " + dgPath);
                deleteRecursive(new File(dgPath));
            }
            Log.i(LOG_TAG, "Creating decoding graph with trigger phrase '" + triggerPhrase + "'. It will be stored at " + dgPath);
            return jniCreateDecodingGraphWithTriggerPhrase(dgPath, sentencesArray, triggerPhrase, recognizer.getAsrBundlePath());
        }
    }

    /**
     * Returns null for a null or empty name, a null recognizer, an unset context or a missing
     * directory.
     */
    public static Date getDecodingGraphCreationDate(String dgName, KASRRecognizer recognizer) {
        if (dgName == null || dgName.length() == 0) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed dgName is null or empty");
            return null;
        } else if (recognizer == null) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed recognizer is null");
            return null;
        } else {
            Context appContext = recognizer.getAppContext();
            if (appContext == null) {
                Log.w(LOG_TAG, "Unable to check decoding graph creation date. Context does not appear to be set in recognizer");
                return null;
            }
            String dgRootPath = getDecodingGraphRootPath(appContext);
            String dgPath = getDecodingGraphPath(dgRootPath, dgName, recognizer);
            File f = new File(dgPath);
            if (!f.exists()) {
                Log.i(LOG_TAG, "Decoding graph doesn't exist at path: " + dgPath);
                return null;
            }
            // The date is the directory's last-modified time, and only the directory has to exist
            // here, not a complete graph.
            long creationTimeInMillSinceEpoch = f.lastModified();
            return new Date(creationTimeInMillSinceEpoch);
        }
    }

    /**
     * Resolves the path as the create methods do and applies the full completeness check, so a
     * partly written graph reports false.
     */
    public static boolean decodingGraphWithNameExists(String dgName, KASRRecognizer recognizer) {
        if (dgName == null || dgName.length() == 0) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed dgName is null or empty");
            return false;
        } else if (recognizer == null) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed recognizer is null");
            return false;
        } else {
            Context appContext = recognizer.getAppContext();
            if (appContext == null) {
                Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
                return false;
            }
            String dgRootPath = getDecodingGraphRootPath(appContext);
            String dgPath = getDecodingGraphPath(dgRootPath, dgName, recognizer);
            return decodingGraphExistsAtPath(dgPath);
        }
    }
}
