/*
 * Checks KeenASRUnityBinding, the static layer a Unity game calls, against the shared recognizer.
 * It covers background initialization with its outcome sent to Unity as a message, graph building
 * and preparation, and results forwarded as messages. It also covers settings passed by number,
 * recordings and speaker profiles. setUp resets the recognizer and the binding's instance, sets
 * microphone permission as granted and clears the captured UnityPlayer messages, so each test sees
 * only its own. Each message is the [KeenASRListener] prefix, then the callback name and its
 * argument.
 */
package com.zenvovio.keenasr.unity;

import static com.zenvovio.keenasr.RecognizerTestSupport.audio;
import static com.zenvovio.keenasr.ShadowKASRRecognizer.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenvovio.keenasr.RecognizerTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeenASRUnityBindingTest {
    /**
     * Every message the binding sends starts with this prefix.
     */
    private static final String LISTENER = "[KeenASRListener] ";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        RecognizerTestSupport.resetRecognizer();
        RecognizerTestSupport.setStatic(KeenASRUnityBinding.class, "instance", null);
        // Permission starts as granted, so tests that never call MicGranted can still initialize.
        RecognizerTestSupport.setStatic(KeenASRUnityBinding.class, "micPermissionGranted", true);
        UnityPlayer.messages.clear();
    }

    /** Waits for the background initialization, then runs its result on the main looper. */
    private String initialized() throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds in all, and idles the main looper
        // each round so that posted results are delivered. It stops at the first message.
        for (int i = 0; i < 1000 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return UnityPlayer.messages.remove(0);
    }

    private void initWithGraph() throws InterruptedException {
        KeenASRUnityBinding.MicGranted(true);
        KeenASRUnityBinding.init(RecognizerTestSupport.BUNDLE, context);
        // Initialized 1 reports success and Initialized 0 reports failure.
        assertEquals(LISTENER + "Initialized 1", initialized());
        assertTrue(KeenASRUnityBinding.createCustomDecodingGraphFromSentences("menu", new String[] {"call mom"}));
        assertTrue(KeenASRUnityBinding.prepareForListeningWithCustomDecodingGraph("menu"));
    }

    @Test
    public void initInstallsTheBundleFromAssets() throws Exception {
        KeenASRUnityBinding.init(RecognizerTestSupport.BUNDLE, context);
        assertEquals(LISTENER + "Initialized 1", initialized());
        // Init by bundle name copies the bundle's assets, including files such as lang/tree that
        // RecognizerTestSupport does not install.
        assertTrue(new File(context.getApplicationInfo().dataDir, "asr-bundle-en/lang/tree").isFile());
        // The recognizer is initialized but has no prepared graph, so listening is refused.
        assertFalse(KeenASRUnityBinding.startListening());
    }

    @Test
    public void initFromABundlePath() throws Exception {
        // A directory that is not a bundle and an unknown bundle name each report Initialized 0. A
        // later init with a real bundle still succeeds.
        KeenASRUnityBinding.initFromASRBundlePath(context.getFilesDir().getPath(), context);
        assertEquals(LISTENER + "Initialized 0", initialized());
        KeenASRUnityBinding.init("no-such-bundle", context);
        assertEquals(LISTENER + "Initialized 0", initialized());

        KeenASRUnityBinding.initFromASRBundlePath(RecognizerTestSupport.installBundle(context), context);
        assertEquals(LISTENER + "Initialized 1", initialized());
    }

    @Test
    public void callsBeforeInitializationAnswerAsUninitialized() {
        // Before init every call fails or returns a neutral value: false, empty strings, -200 for
        // the input level and 0 for the state. No message is sent.
        assertFalse(KeenASRUnityBinding.startListening());
        KeenASRUnityBinding.stopListening();
        assertFalse(KeenASRUnityBinding.createCustomDecodingGraphFromSentences("menu", new String[] {"yes"}));
        assertFalse(KeenASRUnityBinding.customDecodingGraphWithNameExists("menu"));
        assertFalse(KeenASRUnityBinding.prepareForListeningWithCustomDecodingGraph("menu"));
        assertFalse(KeenASRUnityBinding.setVADParameter(0, 1f));
        assertFalse(KeenASRUnityBinding.removeAllSpeakerAdaptationProfiles());
        assertFalse(KeenASRUnityBinding.removeSpeakerAdaptationProfiles("ann"));
        assertEquals("", KeenASRUnityBinding.getRecordingsDir());
        assertEquals("", KeenASRUnityBinding.getLastRecordingFilename());
        assertEquals(-200f, KeenASRUnityBinding.getInputLevel(), 0);
        assertEquals(0, KeenASRUnityBinding.getRecognizerState());
        assertFalse(KeenASRUnityBinding.isEchoCancellationAvaialable());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void createsFindsAndPreparesGraphs() throws Exception {
        initWithGraph();
        assertTrue(KeenASRUnityBinding.customDecodingGraphWithNameExists("menu"));
        assertFalse(KeenASRUnityBinding.customDecodingGraphWithNameExists("other"));
        assertFalse(KeenASRUnityBinding.prepareForListeningWithCustomDecodingGraph("other"));
        // The state number is 1 here, when ready to listen, and 2 while listening. A failed
        // prepare keeps the ready state of the graph prepared earlier.
        assertEquals(1, KeenASRUnityBinding.getRecognizerState());
    }

    @Test
    public void listensAndSendsResultsToUnity() throws Exception {
        initWithGraph();
        assertTrue(KeenASRUnityBinding.startListening());
        assertEquals(2, KeenASRUnityBinding.getRecognizerState());
        hear(audio(0.5f, 8000), "call");
        hear(audio(0.5f, 8000), "mom");
        KeenASRUnityBinding.stopListening();

        // Each chunk adds to the partial text. The final result follows as JSON after the
        // FinalASRResult name.
        assertEquals(Arrays.asList(LISTENER + "PartialASRResult call", LISTENER + "PartialASRResult call mom"),
                UnityPlayer.messages.subList(0, 2));
        String last = UnityPlayer.messages.get(2);
        assertTrue(last.startsWith(LISTENER + "FinalASRResult {"));
        JSONObject json = new JSONObject(last.substring(last.indexOf('{')));
        assertEquals("call mom", json.getString("text"));
        assertEquals(2, json.getJSONArray("words").length());
    }

    @Test
    public void setsVADParametersByIndexAndLogLevelsByNumber() throws Exception {
        initWithGraph();
        // Indexes 4 and -1 are out of range and rejected. With the default settings, 1 s of
        // silence therefore does not end listening.
        assertFalse(KeenASRUnityBinding.setVADParameter(4, 0.5f));
        assertFalse(KeenASRUnityBinding.setVADParameter(-1, 0.5f));
        KeenASRUnityBinding.startListening();
        hear(audio(1, 0), "");
        assertEquals(2, KeenASRUnityBinding.getRecognizerState());
        KeenASRUnityBinding.stopListening();

        // Index 0 with 0.5 is accepted, and after that 1 s of silence ends listening on its own
        // with a final result.
        assertTrue(KeenASRUnityBinding.setVADParameter(0, 0.5f));
        KeenASRUnityBinding.startListening();
        hear(audio(1, 0), "");
        assertEquals(1, KeenASRUnityBinding.getRecognizerState());
        assertTrue(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1).startsWith(LISTENER + "FinalASRResult"));

        ShadowLog.clear();
        // At level 3 the start logs nothing, at 2 the stop's final result line is logged, and at 0
        // the audio fed while not listening is logged too.
        KeenASRUnityBinding.setLogLevel(3);
        KeenASRUnityBinding.startListening();
        KeenASRUnityBinding.setLogLevel(2);
        KeenASRUnityBinding.stopListening();
        KeenASRUnityBinding.setLogLevel(0);
        hear(audio(1, 0), "");
        assertEquals(Arrays.asList("Final result: ", "Not listening, ignoring audio"), engineLog());
    }

    private static List<String> engineLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KeenASR.engine")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void adaptsRecordsAndReportsTheInput() throws Exception {
        initWithGraph();
        KeenASRUnityBinding.setCreateAudioRecordings(true);
        KeenASRUnityBinding.adaptToSpeakerWithName("ann");
        KeenASRUnityBinding.startListening();
        // A square wave at the full peak of 32767 gives 20·log10(32767/32768), which is within
        // 0.001 of 0 dB.
        hear(audio(0.5f, 32767), "call mom");
        assertEquals(0, KeenASRUnityBinding.getInputLevel(), 1e-3);
        KeenASRUnityBinding.stopListening();
        KeenASRUnityBinding.saveSpeakerAdaptationProfile();

        File recording = new File(KeenASRUnityBinding.getRecordingsDir(), KeenASRUnityBinding.getLastRecordingFilename());
        // Half a second of 16 kHz 16-bit audio is 16000 bytes after the 44-byte header.
        assertEquals(44 + 16000, recording.length());
        File profiles = new File(context.getFilesDir(), "keenasr-speaker-profiles");
        assertTrue(new File(profiles, "ann-asr-bundle-en.profile").isFile());
        // After a reset, saving writes no profile. Removing the unknown name anna still returns
        // true and leaves ann's file.
        KeenASRUnityBinding.resetSpeakerAdaptation();
        KeenASRUnityBinding.saveSpeakerAdaptationProfile();
        assertTrue(KeenASRUnityBinding.removeSpeakerAdaptationProfiles("anna"));
        assertEquals(1, profiles.list().length);
        assertTrue(KeenASRUnityBinding.removeSpeakerAdaptationProfiles("ann"));
        assertTrue(KeenASRUnityBinding.removeAllSpeakerAdaptationProfiles());
        assertEquals(0, profiles.list().length);

        // Asking for echo cancellation does not make it available here.
        KeenASRUnityBinding.setEchoCancellation(true);
        assertFalse(KeenASRUnityBinding.isEchoCancellationAvaialable());
    }
}
