package com.zenvovio.keenasr;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The KASRRecognizer class represents a speech recognizer.
 *
 * You can use the sharedInstance() static method to obtain the instance.
 *
 * In order to use the shared instance, you first need to call the
 * initWithASRBundleAtPath method with the path to an ASR bundle.
 *
 * The KASRRecognizer is a singleton. This means that within a single
 * process, you can only create a single Recognizer; further calls to
 * initWithASRBundleAtPath are ignored.
 *
 * In order to start listening, you should first call one of the
 * prepareForListening methods.
 *
 * You can use sharedInstance().startListening() and
 * sharedInstance().stopListening() to start and stop listening, and have
 * results returned to the KASRRecognizerListener instances registered with
 * addListener().
 */
public class KASRRecognizer {
    private static String LOG_TAG = "KeenASR." + KASRRecognizer.class.getSimpleName();

    static {
        // Runs once when the class is first loaded, before any native method here can be called.
        // The C++ runtime library is loaded before keenasr-jni, which is loaded second.
        android.util.Log.i(LOG_TAG, "Loading shared libraries");
        System.loadLibrary("c++_shared");
        System.loadLibrary("keenasr-jni");
        android.util.Log.i(LOG_TAG, "Loaded shared libraries");
        // Set up right after the libraries are loaded, before any other native call.
        jniSetStdErrLogger();
    }

    /**
     * Private, so the only instance is the one created by initWithASRBundleAtPath after native
     * initialization has succeeded. The bundle name is the last path element, e.g.
     * "/data/asr/model-en" gives "model-en".
     */
    private KASRRecognizer(String asrBundlePath) {
        this.asrBundlePath = asrBundlePath;
        this.asrBundleName = new File(asrBundlePath).getName();
    }

    /**
     * The actual instance of the shared recognizer
     */
    private static KASRRecognizer sharedInstance;
    
    /**
     * The app context
     */
    private static Context appContext;

    /**
     * A list of receivers for KASR callbacks
     */
    private final Collection<KASRRecognizerListener> listeners =
            new HashSet<KASRRecognizerListener>();

    /**
     * A list of receivers for KASR trigger phrase callbacks
     */
    private final Collection<KASRRecognizerTriggerPhraseListener>
            triggerPhraseListeners =
                    new HashSet<KASRRecognizerTriggerPhraseListener>();

    /**
     * The path to recognizer's ASR bundle
     */
    private String asrBundlePath;

    /**
     * The name of the recognizer's ASR bundle
     */
    private String asrBundleName;

    /**
     * Power management wakelock, held when listening
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Rescoring
     */
    private Boolean rescore;

    // Native function declarations

    private static native void jniSetStdErrLogger();

    private static native void jniSetPackageName(String name);

    private static native boolean jniSetTempDirPath(String dirPath);

    private static native boolean jniInitialize(String pathToASRBundle);

    private static native void jniRegisterCallback(Object that);

    private static native int jniGetRecognizerState();

    private static native boolean jniPrepareForListening(String pathToDecodingFST);

    private static native String jniGetDecodingGraphName();

    private static native void jniStopListening();

    private static native boolean jniStartListening();

    private static native KASRResult jniStopListeningAndReturnFinalResult();

    private static native void jniSetCreateRecordings(boolean create);

    private static native boolean jniSetDirectory(int directoryType, String path);

    private static native boolean jniGetCreateRecordings();

    private static native void jniSetVADParameter(int parameter, float value);

    private static native String jniGetRecordingsDirectory(int directoryType);

    private static native String jniGetLastRecordingFilename();

    private static native void jniAdaptToSpeakerWithName(String speakerName);

    private static native void jniResetSpeakerAdaptation();

    private static native void jniSaveSpeakerAdaptation();

    private static native String jniGetSpeakerProfilesDir();

    private static native float jniGetInputPeakLevel();

    private static native boolean jniIsEchoCancellationAvailable();

    private static native boolean jniPerformEchoCancellation(boolean enable);

    private static native void jniSetLogLevel(int logLevel);
    
    /**
     * Null until initWithASRBundleAtPath has returned true, so callers must check the result
     * before using it.
     */
    public static KASRRecognizer sharedInstance() {
        return sharedInstance;
    }

    /**
     * Initialize the shared KASR recognizer
     *
     * @param asrBundlePath the path to an ASR bundle, to be used by the recognizer
     * @param appContext the app context, needed to retrieve the app's internal storage
     * @return true if the shared recognizer was successfully initialized
     */
    public static boolean initWithASRBundleAtPath(String asrBundlePath, Context appContext) {
        // A second call returns false even when it passes a different bundle path. The first
        // instance and its bundle stay in use.
        if (sharedInstance != null) {
            android.util.Log.w(LOG_TAG,
                "KeenASR SDK has already been initialized, ignoring this call");
            return false;
        }
        // Argument checks run before any static or native state is touched, so a rejected call
        // leaves the SDK uninitialized and can be retried.
        if (asrBundlePath == null || asrBundlePath.length() == 0) {
            android.util.Log.e(LOG_TAG,
                    "Cannot pass null or empty pathToASRBundle to initWithASRBundleAtPath");
            return false;
        }
        if (appContext == null) {
            android.util.Log.e(LOG_TAG, "Cannot pass null context to initWithASRBundleAtPath");
            return false;
        }
        // Stored before the native steps below. If one of them fails, sharedInstance stays null
        // and a later call may retry and overwrite this context.
        KASRRecognizer.appContext = appContext;

        String packageName = appContext.getPackageName();
        android.util.Log.i(LOG_TAG, "package name: " + packageName);
        // The package name reaches native code before jniInitialize runs.
        jniSetPackageName(packageName);

        File asrBundle = new File(asrBundlePath);
        // Only readability is checked here. Whether the bundle contents are usable is decided by
        // jniInitialize.
        if (!asrBundle.canRead()) {
            android.util.Log.e(LOG_TAG,
                    String.format("asrBundle path %s is not readable", asrBundlePath));
            return false;
        }
        // Native temp files go under the app cache dir, e.g. <cacheDir>/keenasr-tmp. A failure
        // here aborts initialization, unlike the directory failures further down.
        if (!jniSetTempDirPath(
                KASRRecognizer.appContext.getCacheDir().getAbsolutePath() + "/keenasr-tmp")) {
            android.util.Log.w(LOG_TAG, "Unable to set tmp directory for KeenASR SDK");
            return false;
        }

        android.util.Log.i(LOG_TAG, "Initializing KeenASR SDK version " + KASRVersion.getVersion());
        if (!jniInitialize(asrBundlePath)) {
            android.util.Log.e(LOG_TAG, "Unable to initialize KeenASR SDK");
            return false;
        }

        int prio = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.util.Log.i(LOG_TAG, "Priority is " + prio);

        // Created only after jniInitialize succeeded, so a non-null sharedInstance means the
        // native side is initialized.
        sharedInstance = new KASRRecognizer(asrBundlePath);
        if (sharedInstance == null) {
            android.util.Log.e(LOG_TAG, "Unable to initialize KeenASR SDK");
            return false;
        }

        // Directory type 0 is the recordings directory, the same type getRecordingsDir reads back.
        // A failure is only logged, and initialization still succeeds.
        if (!jniSetDirectory(0, KASRRecognizer.appContext.getFilesDir().getAbsolutePath() +
                "/keenasr-recordings/")) {
            android.util.Log.w(LOG_TAG,
                    "Unable to set recordings directory for KeenASR SDK. ASR will work but " +
                            "audio reccordings may not be stored");
        }

        // Directory type 1 holds speaker adaptation profiles. A failure is only logged, and
        // recognition still works.
        if (!jniSetDirectory(1, KASRRecognizer.appContext.getFilesDir().getAbsolutePath() +
                "/keenasr-speaker-profiles/")) {
            android.util.Log.w(
                    LOG_TAG, "Unable to set speaker profiles directory for KeenASR SDK. ASR will " +
                            "work but speaker adaptation profiles won't persist across sessions");
        }
        // Registered last, once the instance exists. The private on* methods below are never
        // called from Java code and are reached only through this registration.
        jniRegisterCallback(sharedInstance);

        return true;
    }

    /**
     * @param graphName the name of the custom decoding graph
     * @return true if the recognizer was prepared for listening
     */
    public boolean prepareForListeningWithCustomDecodingGraphWithName(String graphName) {
        // Resolves the name to a path under the app's decoding graph root, then delegates to the
        // path-based method.
        return prepareForListeningWithCustomDecodingGraphAtPath(
                KASRDecodingGraph.getDecodingGraphPath(
                        KASRDecodingGraph.getDecodingGraphRootPath(this.appContext),
                        graphName, this));
    }

    /**
     * @param pathToDecodingGraph the path of the custom decoding graph
     * @return true if the recognizer was prepared for listening
     */
    public boolean prepareForListeningWithCustomDecodingGraphAtPath(String pathToDecodingGraph) {
        // Returns the native result directly, with no state check here.
        return jniPrepareForListening(pathToDecodingGraph);
    }

    /**
     * Enable rescoring
     *
     * @param rescore whether to rescore
     */
    public void setRescore(Boolean rescore) {
        this.rescore = rescore;
    }

    /**
     * Determine whether rescoring is enabled
     *
     * @return whether rescoring is enabled
     */
    public Boolean getRescore() {
        return this.rescore;
    }

    /**
     * Start listening
     *
     * @return true if listening was successfully started
     */
    public boolean startListening() {
        // The wake lock is created on the first start and reused afterwards. It is not reference
        // counted, so one release undoes any number of acquire calls.
        if (this.wakeLock == null) {
            PowerManager powerManager = (PowerManager)this.appContext.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KeenASR-WakeLock");
            this.wakeLock.setReferenceCounted(false);
        }
        // A partial wake lock keeps the CPU running while listening, even with the screen off. It
        // is taken only once listening has started, so a failed start leaves it as it was.
        if (!jniStartListening()) {
            return false;
        }
        this.wakeLock.acquire();
        return true;
    }
    
    /**
     * Stop listening
     */
    public void stopListening() {
        jniStopListening();
        // Releasing this non-counted lock when it is no longer held does nothing, so a second
        // release from onFinalResult is harmless. Before the first start there is no lock yet.
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }
    }

    /**
     * Stop listening
     *
     * @return the final result of the recognition
     */
    public KASRResult stopListeningAndReturnFinalResult() {
        // The lock is released here before the native stop. onFinalResult releases it again
        // without effect. Before the first start there is no lock yet.
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }
        return jniStopListeningAndReturnFinalResult();
    }
        
    /**
     * @return the current state of the recognizer
     */
    public KASRRecognizerState GetRecognizerState() {
        // Capitalized alias that gives the same result as getRecognizerState.
        return this.getRecognizerState();
    }
        
    /**
     * @return the current state of the recognizer
     */
    public KASRRecognizerState getRecognizerState() {
        // Native codes 0 to 3 are matched by literal, not via intValue. The enum values and this
        // switch must change together.
        int state = jniGetRecognizerState();
        switch(state) {
            case 0:
                return KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph;
            case 1:
                return KASRRecognizerState.KASRRecognizerStateReadyToListen;
            case 2:
                return KASRRecognizerState.KASRRecognizerStateListening;
            case 3:
                return KASRRecognizerState.KASRRecognizerStateFinalProcessing;
        }
        // Any other code is logged and mapped to NeedsDecodingGraph, so callers always get a
        // non-null state.
        android.util.Log.w(LOG_TAG, "Unknown recognizer state (" + state + ")");
        return KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph;
    }

    /**
     * @return the name of the decoding graph used by the recognizer
     */
    public String getDecodingGraphName() {
        return jniGetDecodingGraphName();
    }

    /**
     * Add a recognizer delegate to listen to result callbacks
     *
     * @param listener a KASRRecognizerListener instance
     */
    public void addListener(KASRRecognizerListener listener) {
        // Null is rejected so the notification loops never call a method on null. The set ignores
        // a listener added twice, so each listener gets one callback per event.
        if (listener == null) {
            android.util.Log.w(LOG_TAG, "Ignoring null listener");
            return;
        }
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Remove a recognizer delegate to listen to result callbacks
     *
     * @param listener a KASRRecognizerListener instance
     */
    public void removeListener(KASRRecognizerListener listener) {
        // Removing a listener that was never added, or null, leaves the set unchanged.
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Add a trigger phrase recognizer delegate to listen to trigger phrase callbacks
     *
     * @param listener a KASRRecognizerTriggerPhraseListener instance
     */
    public void addTriggerPhraseListener(KASRRecognizerTriggerPhraseListener listener) {
        // Null is rejected so onTriggerPhrase never calls a method on null.
        if (listener == null) {
            android.util.Log.w(LOG_TAG, "Ignoring null listener");
            return;
        }
        synchronized (this.triggerPhraseListeners) {
            this.triggerPhraseListeners.add(listener);
        }
    }

    /**
     * Remove a trigger phrase recognizer delegate from the list of listeners
     *
     * @param listener a KASRRecognizerTriggerPhraseListener instance
     */
    public void removeTriggerPhraseListener(KASRRecognizerTriggerPhraseListener listener) {
        synchronized (this.triggerPhraseListeners) {
            this.triggerPhraseListeners.remove(listener);
        }
    }

    /**
     * A copy of the set, taken under its lock, so that listeners may be added or removed, on any
     * thread or in their own callback, while the copy is notified.
     */
    private static <T> List<T> snapshot(Collection<T> set) {
        synchronized (set) {
            return new ArrayList<T>(set);
        }
    }

    /**
     * Listeners are called in HashSet iteration order, which is unspecified.
     */
    private void onPartialResult(KASRResult result) {
        for (KASRRecognizerListener listener : snapshot(this.listeners)) {
            listener.onPartialResult(this, result);
        }
    }

    /**
     * Every listener runs before the wake lock is released.
     */
    private void onFinalResult(KASRResult result) {
        for (KASRRecognizerListener listener : snapshot(this.listeners)) {
            listener.onFinalResult(this, result);
        }

        this.wakeLock.release();
    }

    /**
     * Trigger phrase listeners are a separate set, so a result listener is not notified here.
     */
    private void onTriggerPhrase() {
        for (KASRRecognizerTriggerPhraseListener listener : snapshot(this.triggerPhraseListeners)) {
            listener.onTriggerPhrase(this);
        }
    }

    /**
     * @return name of recognizer ASR Bundle path
     */
    public String getAsrBundlePath() {
        return this.asrBundlePath;
    }

    /**
     * @return name of recognizer ASR Bundle
     */
    public String getASRBundleName() {
        return this.asrBundleName;
    }

    /**
     * If set to true, KASRRecognizer will save audio recordings on the phone.
     *
     * @param createRecordings value to set the recordings flag
     */
    public void setCreateAudioRecordings(Boolean createRecordings) {
        // The Boolean is unboxed, so passing null throws NullPointerException.
        jniSetCreateRecordings(createRecordings);
    }

    /**
     * @return flag indicating whether audio recordings are currently enabled
     */
    public Boolean getCreateAudioRecordings() {
        return jniGetCreateRecordings();
    }

    /**
     * @return the path to the directory where recordings are saved
     */
    public String getRecordingsDir() {
        return jniGetRecordingsDirectory(0);
    }

    /**
     * @return the file name of the last saved recording
     */
    public String getLastRecordingFilename() {
        return jniGetLastRecordingFilename();
    }

    /**
     *
     * @param speakerName the name of the speaker, used to locate a speaker profile
     */
    public void adaptToSpeakerWithName(String speakerName) {
        // Null and empty names stop here. The name later serves as the file prefix when profiles
        // are removed.
        if (speakerName == null || speakerName.length() == 0) {
            android.util.Log.w(
                LOG_TAG, "Can't call adaptToSpeakerWithName with null or empty speaker name");
            return;
        }
        jniAdaptToSpeakerWithName(speakerName);
    }

    public void resetSpeakerAdaptation() {
        jniResetSpeakerAdaptation();
    }

    public void saveSpeakerAdaptation() {
        jniSaveSpeakerAdaptation();
    }

    /**
     *
     * @return boolean indicating whether all speaker adaptation profiles were correctly removed
     *
     * This method can only be used when the KASRRecognizer is in a state of not listening
     * and not in final processing.
     */
    public boolean removeAllSpeakerAdaptationProfiles() {
        // Refused while listening or in final processing. Any other state is allowed, including an
        // unknown native code, which is reported as NeedsDecodingGraph.
        if (this.getRecognizerState() == KASRRecognizerState.KASRRecognizerStateListening ||
                this.getRecognizerState() == KASRRecognizerState.KASRRecognizerStateFinalProcessing) {
            android.util.Log.w(LOG_TAG,
                "Can't remove adaptation profiles while KASRRecognizer is in listening or " +
                    "final processing state");
            return false;
        }
        android.util.Log.i(LOG_TAG, "Attempting to remove all adaptation profiles");

        // Obtain the speaker profiles dir
        String speakerDirPath = jniGetSpeakerProfilesDir();
        // A null or empty path returns false without touching any file.
        if (speakerDirPath == null || speakerDirPath.length() == 0) {
            android.util.Log.w(LOG_TAG, "Unabled to obtain speaker profiles dir");
            return false;
        }

        // Go over its files and remove them all
        File dir = new File(speakerDirPath);
        File[] files = dir.listFiles();
        // Subdirectories are left in place and only plain files are deleted. The first failed
        // delete returns false at once, and files deleted before it stay deleted.
        for (File file: files) {
            if (file.isFile()) {
                android.util.Log.i(LOG_TAG, "Removing profile " + file.getName());
                if(!file.delete()) {
                    android.util.Log.w(LOG_TAG, "Unable to delete file " + file.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *
     * @param speakerName the speaker name for which to remove profiles
     * @return boolean indicating whether all speaker adaptation profiles were correctly removed
     *
     * This method can only be used when the KASRRecognizer is in a state of not listening
     * and not in final processing.
     */
    public boolean removeSpeakerAdaptationProfiles(String speakerName) {
        // Same state rule as removeAllSpeakerAdaptationProfiles.
        if (this.getRecognizerState() == KASRRecognizerState.KASRRecognizerStateListening ||
            this.getRecognizerState() == KASRRecognizerState.KASRRecognizerStateFinalProcessing) {
            android.util.Log.w(LOG_TAG,
                    "Can't remove adaptation profiles for speaker ' " + speakerName +
                    "' while KASRRecognizer is in listening or final processing state");
            return false;
        }
        android.util.Log.i(LOG_TAG, "Attempting to remove adaptation profiles for speaker " +
            speakerName);

        // Obtain the speaker profiles dir
        String speakerDirPath = jniGetSpeakerProfilesDir();
        if (speakerDirPath == null || speakerDirPath.length() == 0) {
            android.util.Log.w(LOG_TAG, "Unabled to obtain speaker profiles dir");
            return false;
        }

        // Go over its files and remove the ones belonging to the speaker
        speakerName += "-";
        File dir = new File(speakerDirPath);
        File[] files = dir.listFiles();
        for (File file: files) {
            if (!file.isFile()) {
                continue;
            }
            // Matches the name plus a hyphen: for "ann", "ann-1.dat" is removed but "anna-1.dat"
            // is not. A null name becomes "null-".
            if (file.getName().startsWith(speakerName)) {
                android.util.Log.i(LOG_TAG, "Removing profile " + file.getName());
                if(!file.delete()) {
                    android.util.Log.w(LOG_TAG, "Unable to delete file " + file.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Enum listing VAD (Voice Activity Detection) parameters
     */
    public enum KASRVadParameter {
        /**
         * These ids are passed to jniSetVADParameter unchanged, so renumbering changes which
         * native parameter is set.
         */
        KASRVadTimeoutForNoSpeech(0),
        KASRVadTimeoutEndSilenceForGoodMatch(1),
        KASRVadTimeoutEndSilenceForAnyMatch(2),
        KASRVadTimeoutMaxDuration(3);
        private final int value;
        KASRVadParameter(final int value) { this.value = value; }
        public int intValue() { return value; }
    }

    /**
     * Enum listing recognizer possible states
     */
    public enum KASRRecognizerState {
        /**
         * Values mirror the literal codes in getRecognizerState's switch.
         */
        KASRRecognizerStateNeedsDecodingGraph(0),
        KASRRecognizerStateReadyToListen(1),
        KASRRecognizerStateListening(2),
        KASRRecognizerStateFinalProcessing(3);
        KASRRecognizerState(final int value) { this.value = value; }
        private final int value;
        public int intValue() { return value; }
    }

    /**
     * Enum listing possible log level values
     */
    public enum KASRRecognizerLogLevel {
        /**
         * Passed unchanged to jniSetLogLevel. Only 2, 3 and 4 are exposed.
         */
        KASRRecognizerLogLevelDebug(2),
        KASRRecognizerLogLevelInfo(3),
        KASRRecognizerLogLevelWarning(4);
        KASRRecognizerLogLevel(int value) { this.value = value; }
        private int value;
        public int intValue() { return value; }
    }

    /**
     *
     * @param logLevel sets the log level for the KeenASR ASR Engine
     */
    public static void setLogLevel(
            KASRRecognizerLogLevel logLevel) {
        // Static, so it can be called before initWithASRBundleAtPath. A null logLevel throws
        // NullPointerException at intValue().
        android.util.Log.i(LOG_TAG, "Setting KeenASR log level to " + logLevel);
        KASRRecognizer.jniSetLogLevel(logLevel.intValue());
    }

    /**
     *
     * @param parameter the VAD parameter
     * @param value the float value for the parameter
     */
    public void setVADParameter(KASRVadParameter parameter, float value) {
        android.util.Log.i(LOG_TAG, "Setting parameter " + parameter + " to value " + value);
        // The value is passed as is, with no range check here.
        KASRRecognizer.jniSetVADParameter(parameter.intValue(), value);
    }

    /**
     *
     * @return peak input signal level
     */
    public float getInputLevel() {
        return KASRRecognizer.jniGetInputPeakLevel();
    }

    /*
     * Ask whether Echo Cancellation is available
     */
    public boolean isEchoCancellationAvailable() {
        // Answered by Android's AcousticEchoCanceler, independent of the native library and the
        // recognizer state.
        return AcousticEchoCanceler.isAvailable();
    }

    /*
     * Ask the KASRRecognizer instance to turn the Echo Cancellation feature on or off.
     *
     * @return the result reported by the native library
     */
    public boolean performEchoCancellation(boolean enable) {
        return KASRRecognizer.jniPerformEchoCancellation(enable);
    }

    public String version() {
        return KASRVersion.getVersion();
    }

    protected Context getAppContext() {
        // Returns the context stored by the call that created this instance, because later init
        // calls return before replacing it.
        return this.appContext;
    }
}
