package com.zenvovio.keenasr.unity;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvovio.keenasr.KASRBundle;
import com.zenvovio.keenasr.KASRDecodingGraph;
import com.zenvovio.keenasr.KASRRecognizer;
import com.zenvovio.keenasr.KASRRecognizer.KASRRecognizerLogLevel;
import com.zenvovio.keenasr.KASRRecognizer.KASRRecognizerState;
import com.zenvovio.keenasr.KASRRecognizer.KASRVadParameter;
import com.zenvovio.keenasr.KASRRecognizerListener;
import com.zenvovio.keenasr.KASRResult;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;

// Main class of the KeenASR Unity binding. This class contains methods to be called from the Unity
// environment and those methods will initialize the recognizer, set VAD parameters, start/stop
// listening, etc.
public class KeenASRUnityBinding implements KASRRecognizerListener {

  // Tag for the LogCat output
  protected static final String TAG = "KeenASRUnityBinding";

  //////////////////////////////////////////////////////////////////////////////////////
  // Singleton and static variables
  //////////////////////////////////////////////////////////////////////////////////////

  // Class holds a singleton instance. It's created once the background initialization finishes.
  private static KeenASRUnityBinding instance = null;

  // Flag indicating whether mic permissions are granted or not. It's set from Unity.
  private static boolean micPermissionGranted = true;

  // Instance of the async ASR initializer task; a new task is only started if the
  // recognizer is not initialized yet.
  private static ASyncASRInitializerTask asyncASRInitializerTask;

  // Load native KeenASR shared object when the class is loaded
  static {
    Log.i(TAG, "Loading shared libraries");
    // The JNI library depends on the shared C++ runtime, so c++_shared has to be loaded first. In
    // the reverse order, loading keenasr-jni can fail because its runtime symbols are not yet
    // resolved.
    System.loadLibrary("c++_shared");
    System.loadLibrary("keenasr-jni");
    Log.i(TAG, "Loaded shared libraries");
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // Initializer
  //////////////////////////////////////////////////////////////////////////////////////

  // Initializer
  public KeenASRUnityBinding() {
    super();
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // Main functionality
  //////////////////////////////////////////////////////////////////////////////////////

  // Static method to update mic permission flag. This is called from Unity to set 
  // the flag properly
  public static void MicGranted(boolean granted) {
    micPermissionGranted = granted;
  }

  // Static method for initializing with an ASR bundle that is installed from the app's
  // assets into the app's data directory.
  // Param:
  // - asrBundleName - name of the ASR bundle to be used for initialization
  // - context - application context into which KeenASR should be initialized
  public static void init(String asrBundleName, Context context) {
    Log.i(TAG, "Initializing KeenASR recognizer with bundle" + asrBundleName);

    // We could call this while initialization is on-going (in background thread), so make
    // sure the request is valid
    if (KASRRecognizer.sharedInstance() == null) {
      // Create ASync task and start it
      asyncASRInitializerTask = new ASyncASRInitializerTask(context);
      // The name must be set before execute(), because doInBackground reads it on another thread.
      // asrBundlePath stays null, so the task installs the bundle from assets first.
      asyncASRInitializerTask.asrBundleName = asrBundleName;
      asyncASRInitializerTask.execute();
    } else {
      Log.w(TAG, "Ignoring call to initialize KASRecognizer since it's already initialized.");
    }
  }

  public static void initFromASRBundlePath(String pathToBundle, Context context) {
    Log.i(TAG, "Initializing KeenASR recognizer with the bundle at " + pathToBundle);

    // We could call this while initialization is on-going (in background thread), so make
    // sure the request is valid
    if (KASRRecognizer.sharedInstance() == null) {
      // Create ASync task and start it
      asyncASRInitializerTask = new ASyncASRInitializerTask(context);
      // Setting the path (rather than a name) makes doInBackground skip asset installation and
      // initialize directly from this directory. It must be set before execute().
      asyncASRInitializerTask.asrBundlePath = pathToBundle;
      asyncASRInitializerTask.execute();
    } else {
      Log.w(TAG, "Ignoring call to initialize KASRecognizer since it's already initialized.");
    }
  }


  // Public (static) method to start listening.
  // Return value:
  // - true if the recognizer is initialized and listening was started, false otherwise
  public static boolean startListening() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call startListening. KASRRecognizer is not initialized");
      return false;
    }

    // Can't listen if Unity reported that mic permission was not granted
    if (!micPermissionGranted) {
      Log.d(TAG, "Can't call startListening. Mic permission is not granted");
      return false;
    }

    return KASRRecognizer.sharedInstance().startListening();
  }

  // Public (static) method to stop whatever recognition is in progress.
  public static void stopListening() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call stopListening. KASRRecognizer is not initialized");
      return;
    }

    KASRRecognizer.sharedInstance().stopListening();
  }

  // Public (static) method used to prepare for listening with the custom decoding
  // graph of the given name. The graph needs to be previously constructed.
  // Param:
  // -graphName - the name of the graph to be prepared
  // Return value:
  // - true if prepare was successful, false otherwise
  public static boolean prepareForListeningWithCustomDecodingGraph(String graphName) {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call prepareForListeningWithCustomDecodingGraph. KASRRecognizer is not initialized");
      return false;
    }

    // The native result is passed through unchanged. A graph that was never created gives false
    // here.
    return KASRRecognizer.sharedInstance().prepareForListeningWithCustomDecodingGraphWithName(graphName);
  }

  // Public (static) method used to construct custom decoding graph.
  // Params:
  // - decodingGraphName - name of decoding graph to be assigned
  // - sentences - array of sentences from which the custom graph should be built
  // Return value:
  // - true if the graph was successfully created, false otherwise.
  public static boolean createCustomDecodingGraphFromSentences(String decodingGraphName,
                                                               String[] sentences) {
    // A null sentences array throws NullPointerException here, even when the recognizer is not
    // initialized.
    int arrayLen = sentences.length;

    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call createCustomDecodingGraphFromSentences. KASRRecognizer is not initialized");
      return false;
    }

    // The recognizer is passed in explicitly, so the graph is built against the currently
    // initialized bundle.
    return KASRDecodingGraph.createDecodingGraphFromSentences(sentences, KASRRecognizer.sharedInstance(), decodingGraphName);

  }

  // Public (static) method used to determine if the custom decoding graph, named
  // 'name', exists or not.
  // Params:
  //  name - name of the decoding graph to check
  // Return value:
  // - true if graph with the specified name exists, false otherwise
  public static boolean customDecodingGraphWithNameExists(String name) {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call customDecodingGraphWithNameExists. KASRRecognizer is not initialized");
      return false;
    }

    return KASRDecodingGraph.decodingGraphWithNameExists(name, KASRRecognizer.sharedInstance());
  }

  // Method to set VAD parameter to be used for all subsequent recognition operations.
  // Params:
  //  parameter - index of one of KASRVadParameter types
  //  value - value of the parameter
  // Return value
  //  - true if parameter value was set, false otherwise
  public static boolean setVADParameter(int parameter, float value) {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call setVADParameter. KASRRecognizer is not initialized");
      return false;
    }

    // Turn parameter into enum
    KASRVadParameter vadParameter;
    // The integer is a fixed index: 0 no-speech timeout, 1 end silence for a good match, 2 end
    // silence for any match, 3 max duration. Any other value leaves all VAD settings unchanged and
    // returns false.
    switch(parameter) {
    case 0:
        vadParameter = KASRVadParameter.KASRVadTimeoutForNoSpeech;
        break;
    case 1:
        vadParameter = KASRVadParameter.KASRVadTimeoutEndSilenceForGoodMatch;
        break;
    case 2:
        vadParameter = KASRVadParameter.KASRVadTimeoutEndSilenceForAnyMatch;
        break;
    case 3:
        vadParameter = KASRVadParameter.KASRVadTimeoutMaxDuration;
        break;
    default:
      Log.d(TAG, "Unknown KASRVadParameter parameter (" + parameter + ")");
      return false;
    }

    KASRRecognizer.sharedInstance().setVADParameter(vadParameter, value);
    // True reflects only that the recognizer exists and the index was known. It does not confirm
    // that the native call accepted the value.
    return true;
  }

  // Method to set logging level for KeenASR
  // Params:
  //  logLevel - 0 (debug), 1 (info) or 3 (warning); anything else falls back to info
  public static void setLogLevel(int logLevel) {
    KASRRecognizerLogLevel nativeLogLevel;
    switch(logLevel) {
    case 0:
      nativeLogLevel = KASRRecognizerLogLevel.KASRRecognizerLogLevelDebug;
      break;
    case 1:
      nativeLogLevel = KASRRecognizerLogLevel.KASRRecognizerLogLevelInfo;
      break;
    case 3:
      nativeLogLevel = KASRRecognizerLogLevel.KASRRecognizerLogLevelWarning;
      break;
    default:
      Log.d(TAG, "Unknown log level " + logLevel);
      nativeLogLevel = KASRRecognizerLogLevel.KASRRecognizerLogLevelInfo;
      break;
    }
    // Unlike setVADParameter, an unknown value still changes the level. This runs even before the
    // recognizer is initialized, since it is a class-level call.
    KASRRecognizer.setLogLevel(nativeLogLevel);
  }

  // Method to adapt to the speaker with specified name
  // Params:
  //  speakerName - name of the speaker to adapt to
  public static void adaptToSpeakerWithName(String speakerName) {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call adaptToSpeakerWithName. KASRRecognizer is not initialized");
      return;
    }

    KASRRecognizer.sharedInstance().adaptToSpeakerWithName(speakerName);
  }

  // Method to reset speaker adaptation
  public static void resetSpeakerAdaptation() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call resetSpeakerAdaptation. KASRRecognizer is not initialized");
      return;
    }

    KASRRecognizer.sharedInstance().resetSpeakerAdaptation();
  }

  // Method to store speaker adaptation profile
  public static void saveSpeakerAdaptationProfile() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call saveSpeakerAdaptationProfile. KASRRecognizer is not initialized");
      return;
    }

    KASRRecognizer.sharedInstance().saveSpeakerAdaptation();
  }

  // Method to remove all stored speaker adaptation profiles
  public static boolean removeAllSpeakerAdaptationProfiles() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call removeAllSpeakerAdaptationProfiles. KASRRecognizer is not initialized");
      return false;
    }

    // The native result is returned unchanged. When the recognizer is missing, false is
    // indistinguishable from a failed removal.
    return KASRRecognizer.sharedInstance().removeAllSpeakerAdaptationProfiles();
  }

  // Method to remove stored speaker adaptation profiles of the given speaker
  public static boolean removeSpeakerAdaptationProfiles(String speakerName) {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.d(TAG, "Can't call removeSpeakerAdaptationProfiles. KASRRecognizer is not initialized");
      return false;
    }

    return KASRRecognizer.sharedInstance().removeSpeakerAdaptationProfiles(speakerName);

  }

  // Method to configure audio recordings creation
  // Params:
  //  createAudioRecordings - flag indicating whether to create recordings or not
  public static void setCreateAudioRecordings(boolean createAudioRecordings) {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.w(TAG,
            "Can't call setCreateAudioRecordings since recognizer is not initialized");
      return;
    }

    // This affects only recognitions started after the call.
    KASRRecognizer.sharedInstance().setCreateAudioRecordings(createAudioRecordings);
  }

  // Method to return the base directory for audio recordings.
  // Return value:
  //  - directory where audio recordings are stored, or an empty string if the
  //    recognizer is not initialized
  public static String getRecordingsDir() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.w(TAG,
            "Can't determine recordings dir since recognizer is not initialized");
      return "";
    }

    return KASRRecognizer.sharedInstance().getRecordingsDir();
  }

  // Method to return the filename of the last recording.
  // Return value:
  //  - filename of the last recording, or an empty string if the recognizer is
  //    not initialized
  public static String getLastRecordingFilename() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() == null) {
      Log.w(TAG,
            "Can't call getLastRecordingFilename since recognizer is not initialized");
      return "";
    }

    return KASRRecognizer.sharedInstance().getLastRecordingFilename();
  }

  // Method to check if Echo Cancellation is available or not on the device.
  // Return value:
  //  - always false on Android
  public static boolean isEchoCancellationAvaialable() {
    if (KASRRecognizer.sharedInstance() ==  null) {
      Log.w(TAG, "Can't call isEchoCancellationAvaialable since recognizer is not initialized");
    }

    // The result is false whether or not the recognizer is initialized. The check above only logs.
    return false;
  }

  // Method to set Echo Cancellation (AEC) flag; it has no effect on Android
  // Params:
  //   enableEchoCancellation - flag indicating echo cancelation flag
  public static void setEchoCancellation(boolean enableEchoCancellation) {
    // Nothing is forwarded to the recognizer. Only the uninitialized case is logged.
    if (KASRRecognizer.sharedInstance() ==  null) {
      Log.w(TAG, "Can't call setEchoCancellation since recognizer is not initialized");
    }
  }

  // Method to determine recognizer's current state, as the integer value of
  // KASRRecognizerState.
  // Return value:
  //  - recognizer's current state
  public static int getRecognizerState() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() ==  null) {
      Log.w(TAG, "Can't call getRecognizerState since recognizer is not initialized");
      // Before initialization, callers see the state that requires a decoding graph rather than an
      // error value, so Unity code can treat it as "not ready".
      return KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph.intValue();
    }

    return KASRRecognizer.sharedInstance().getRecognizerState().intValue();
  }

  // Method to return current input level; -200 if the recognizer is not initialized.
  public static float getInputLevel() {
    // Can't call through if the recognizer is not initialized
    if (KASRRecognizer.sharedInstance() ==  null) {
      Log.w(TAG, "Can't call getIinputLevel since recognizer is not initialized");
      // Callers can compare against -200 to detect that no recognizer exists yet.
      return -200.0f;
    }

    return KASRRecognizer.sharedInstance().getInputLevel();
  }
  
  //////////////////////////////////////////////////////////////////////////////////////
  // KASRRecognizerListener interface implementation
  //////////////////////////////////////////////////////////////////////////////////////

  public void onPartialResult(KASRRecognizer kasrRecognizer, KASRResult partialResult)
  {
    // Send partial result text back to Unity.
    UnityPlayer.UnitySendMessage("[KeenASRListener]", "PartialASRResult", partialResult.getText());
  }

  /**
   * Final results go to Unity as JSON, while partial results carry only the text. Both are
   * delivered by name to the "[KeenASRListener]" GameObject, so that object must exist in the
   * scene to receive them.
   */
  public void onFinalResult(KASRRecognizer kasrRecognizer, KASRResult finalResult)
  {
    // Send final result as JSON back to Unity.
    UnityPlayer.UnitySendMessage("[KeenASRListener]", "FinalASRResult", finalResult.toJSON());
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // Private methods
  //////////////////////////////////////////////////////////////////////////////////////

  // Private ASync task used in the background to initialize KASRRecognizer. If no bundle
  // path is given, the bundle with the given name is installed at
  // context.getApplicationInfo().dataDir + "/name-of-the-bundle" and used from there.
  private static class ASyncASRInitializerTask extends AsyncTask<String, Integer, Long> {

    /**
     * At most one of the name and the path is set by the static init methods. A null path selects
     * the install-from-assets branch.
     */
    private String asrBundleName;
    private String asrBundlePath;
    private Context context;

    // Initializer that takes in application context.
    public ASyncASRInitializerTask(Context context) {
      this.context = context;
      asrBundleName = null;
      asrBundlePath = null;
    }


    /**
     * The varargs params are not used. All inputs arrive through the fields set before execute().
     */
    @Override
    protected Long doInBackground(String... params) {
      // At this point, installation of files might need to take place. We therefore use
      // KASRBundle installation utility to install the selected bundle at the given location.
      if (asrBundlePath == null) {
        // Install bundle to get the concrete path for initialization
        Log.i(TAG, "Installing ASR Bundle " + asrBundleName);

        KASRBundle bundleInstaller = new KASRBundle(context);
        // Install base bundles files from the default location
        ArrayList<String> bundleFiles = new ArrayList<String>();
        // Every entry is prefixed with the bundle name, so the relative layout is kept when the
        // files are installed under baseBundleDir. Files not listed here are not installed.
        bundleFiles.add(asrBundleName + "/decode.conf");
        bundleFiles.add(asrBundleName + "/final.dubm");
        bundleFiles.add(asrBundleName + "/final.ie");
        bundleFiles.add(asrBundleName + "/final.mat");
        bundleFiles.add(asrBundleName + "/final.mdl");
        bundleFiles.add(asrBundleName + "/global_cmvn.stats");
        bundleFiles.add(asrBundleName + "/ivector_extractor.conf");
        bundleFiles.add(asrBundleName + "/mfcc.conf");
        bundleFiles.add(asrBundleName + "/online_cmvn.conf");
        bundleFiles.add(asrBundleName + "/splice.conf");
        bundleFiles.add(asrBundleName + "/splice_opts");
        bundleFiles.add(asrBundleName + "/wordBoundaries.int");
        bundleFiles.add(asrBundleName + "/words.txt");
        bundleFiles.add(asrBundleName + "/lang/lexicon.txt");
        bundleFiles.add(asrBundleName + "/lang/phones.txt");
        bundleFiles.add(asrBundleName + "/lang/tree");

        // Define base directory at which files should be installed
        String baseBundleDir = context.getApplicationInfo().dataDir;

        // The path is derived the same way the installer lays out files. For example, dataDir
        // "/data/data/app" and bundle "myBundle" give "/data/data/app/myBundle", and
        // "myBundle/decode.conf" lands at "/data/data/app/myBundle/decode.conf".
        asrBundlePath = baseBundleDir + "/" + asrBundleName;

        try {
          // Install files
          bundleInstaller.installASRBundle(bundleFiles, baseBundleDir);
        } catch (IOException e) {
          Log.e(TAG, "Error occurred when installing ASR bundle " + asrBundleName + " (" + e + ")");
          // Returning early skips recognizer initialization, so sharedInstance() stays null and
          // onPostExecute reports failure to Unity with "0".
          return 0L;
        }
      }

      // Now since we have determined our file location, attempt to initialize recognizer at this concrete
      // location (using KASRRecognizer's class level method).
      Log.i(TAG, "Initializing with bundle at path: " + asrBundlePath);
      // No return value is checked here. Success is judged later in onPostExecute by whether
      // sharedInstance() is non-null.
      KASRRecognizer.initWithASRBundleAtPath(asrBundlePath, context);
      // The value 1 only means initialization was attempted. onPostExecute never reads the result,
      // so 0 and 1 are reported the same way.
      return 1L;
    }

    protected void onProgressUpdate(Integer... progress) {
      super.onProgressUpdate(progress);
    }

    protected void onPostExecute(Long result) {
      super.onPostExecute(result);

      // onPostExecute runs on the main thread. The binding instance is created whether
      // initialization succeeded or failed, but only becomes a listener on success.
      instance = new KeenASRUnityBinding();

      // Check that KASRRecognizer is initialized
      KASRRecognizer sharedInstance = KASRRecognizer.sharedInstance();
      if (sharedInstance == null) {
        Log.e(TAG, "Unable to initialized KASRRecognizer.");
        // Send message to Unity indicating the failure
        UnityPlayer.UnitySendMessage("[KeenASRListener]", "Initialized", "0");
      } else {
        Log.i(TAG, "Initialized KeenASR in the background");
        // Add a listener to shared instance
        Log.i(TAG, "Adding listener");
        // The listener is attached before "Initialized" is sent. If Unity starts listening as soon
        // as it gets that message, results still reach this instance.
        sharedInstance.addListener(instance);
        UnityPlayer.UnitySendMessage("[KeenASRListener]", "Initialized", "1");
      }
    }
  }

}
