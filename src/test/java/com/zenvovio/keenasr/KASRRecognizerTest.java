/*
 * Drives the shared KASRRecognizer through its lifecycle against the installed test bundle. It
 * covers initialization, preparing a decoding graph and listening to fed audio chunks, then the
 * results, recordings, speaker profiles, settings and input level that follow. setUp resets the
 * static recognizer and reinstalls the bundle before every test. prepared() then makes the calls
 * in the order listening needs. The shared listener appends each partial and final callback to
 * heard, so tests can compare the exact sequence of notifications.
 */
package com.zenvovio.keenasr;

import static com.zenvovio.keenasr.KASRRecognizer.KASRRecognizerState.KASRRecognizerStateListening;
import static com.zenvovio.keenasr.KASRRecognizer.KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph;
import static com.zenvovio.keenasr.KASRRecognizer.KASRRecognizerState.KASRRecognizerStateReadyToListen;
import static com.zenvovio.keenasr.RecognizerTestSupport.audio;
import static com.zenvovio.keenasr.ShadowKASRRecognizer.hear;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KASRRecognizerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds callbacks as "partial <text>" or "final <text>" in arrival order. The field is per
     * test instance, so it starts empty in each test.
     */
    private final List<String> heard = new ArrayList<String>();
    private String bundlePath;
    private KASRRecognizer recognizer;

    private final KASRRecognizerListener listener = new KASRRecognizerListener() {
        public void onPartialResult(KASRRecognizer recognizer, KASRResult result) {
            heard.add("partial " + result.getText());
        }

        public void onFinalResult(KASRRecognizer recognizer, KASRResult result) {
            heard.add("final " + result.getText());
        }
    };

    @Before
    public void setUp() throws Exception {
        RecognizerTestSupport.resetRecognizer();
        bundlePath = RecognizerTestSupport.installBundle(context);
    }

    /**
     * Runs init, listener registration, graph build and preparation in that order. startListening
     * fails until a graph has been prepared.
     */
    private KASRRecognizer prepared(String... sentences) {
        assertTrue(KASRRecognizer.initWithASRBundleAtPath(bundlePath, context));
        recognizer = KASRRecognizer.sharedInstance();
        recognizer.addListener(listener);
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(sentences, recognizer, "menu"));
        assertTrue(recognizer.prepareForListeningWithCustomDecodingGraphWithName("menu"));
        return recognizer;
    }

    @Test
    public void initializesTheSharedRecognizerFromABundle() {
        assertTrue(KASRRecognizer.initWithASRBundleAtPath(bundlePath, context));

        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        assertEquals("asr-bundle-en", recognizer.getASRBundleName());
        assertEquals(bundlePath, recognizer.getAsrBundlePath());
        assertEquals("0.91-fat(eb3123840c2fbddbac7890c825899870c0c498bd)", recognizer.version());
        // Right after init no graph is prepared, so the state asks for one and the graph name is
        // empty.
        assertEquals(KASRRecognizerStateNeedsDecodingGraph, recognizer.getRecognizerState());
        assertEquals("", recognizer.getDecodingGraphName());
    }

    @Test
    public void initRejectsBadArgumentsAndIgnoresASecondCall() {
        assertFalse(KASRRecognizer.initWithASRBundleAtPath(null, context));
        assertFalse(KASRRecognizer.initWithASRBundleAtPath("", context));
        assertFalse(KASRRecognizer.initWithASRBundleAtPath(bundlePath, null));
        // A path with no bundle and an existing directory that is not a bundle are both refused,
        // and no shared instance is created.
        assertFalse(KASRRecognizer.initWithASRBundleAtPath(context.getFilesDir() + "/missing", context));
        assertFalse(KASRRecognizer.initWithASRBundleAtPath(context.getFilesDir().getPath(), context));
        assertNull(KASRRecognizer.sharedInstance());

        assertTrue(KASRRecognizer.initWithASRBundleAtPath(bundlePath, context));
        KASRRecognizer first = KASRRecognizer.sharedInstance();
        // Once initialized, any later init returns false and keeps the first instance with its
        // original bundle path.
        assertFalse(KASRRecognizer.initWithASRBundleAtPath(context.getFilesDir().getPath(), context));
        assertSame(first, KASRRecognizer.sharedInstance());
        assertEquals(bundlePath, first.getAsrBundlePath());
    }

    @Test
    public void preparesForListeningByNameOrPath() {
        assertTrue(KASRRecognizer.initWithASRBundleAtPath(bundlePath, context));
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        assertFalse(recognizer.prepareForListeningWithCustomDecodingGraphWithName("never-built"));
        assertEquals(KASRRecognizerStateNeedsDecodingGraph, recognizer.getRecognizerState());

        String[] sentences = {"call mom"};
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(sentences, recognizer, "phone"));
        // The path form needs the full graph folder, built here from the data directory, the graph
        // name and the recognizer. The graph name is then read back from that folder.
        String path = KASRDecodingGraph.getDecodingGraphPath(
                context.getApplicationInfo().dataDir, "phone", recognizer);
        assertTrue(recognizer.prepareForListeningWithCustomDecodingGraphAtPath(path));
        assertEquals(KASRRecognizerStateReadyToListen, recognizer.getRecognizerState());
        assertEquals("phone", recognizer.getDecodingGraphName());

        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(sentences, recognizer, "phone2"));
        assertTrue(recognizer.prepareForListeningWithCustomDecodingGraphWithName("phone2"));
        assertEquals("phone2", recognizer.getDecodingGraphName());
    }

    @Test
    public void listensAndReportsResults() throws Exception {
        prepared("call mom", "call dad");
        // A null listener is ignored, so the recorded callbacks come only from the registered one.
        recognizer.addListener(null);

        assertTrue(recognizer.startListening());
        assertEquals(KASRRecognizerStateListening, recognizer.getRecognizerState());
        // The first chunk gives partial Call. In the second chunk the extra word please is out of
        // vocabulary and comes back as <SPOKEN_NOISE>. The silent third chunk changes nothing, so
        // no third partial appears.
        hear(audio(0.5f, 8000), "Call");
        hear(audio(0.5f, 8000), "Mom please");
        hear(audio(0.5f, 0), "");
        KASRResult result = recognizer.stopListeningAndReturnFinalResult();

        assertEquals(KASRRecognizerStateReadyToListen, recognizer.getRecognizerState());
        List<String> expected = new ArrayList<String>();
        expected.add("partial Call");
        expected.add("partial Call Mom <SPOKEN_NOISE>");
        expected.add("final Call Mom <SPOKEN_NOISE>");
        assertEquals(expected, heard);
        assertEquals("Call Mom <SPOKEN_NOISE>", result.getText());
        // Clean text drops <SPOKEN_NOISE>. The confidence averages the per-word values: (1 + 1 +
        // 0) / 3 = 2/3.
        assertEquals("Call Mom", result.getCleanText());
        assertEquals(2f / 3, result.getConfidence(), 1e-6);
        assertFalse(result.isEmpty());
        KASRWord[] words = result.getWords();
        assertEquals(3, words.length);
        // Call fills the first 0.5 s chunk. The second chunk is split between Mom and the noise
        // word at 0.25 s each, so the third word starts at 0.75.
        assertEquals(0.75f, words[2].getStartTime(), 1e-6);
        assertEquals(0.25f, words[2].getDuration(), 1e-6);
        assertEquals("overall conf: 0.6666667. Num words: 3 WORDS: [[Call s:0.0, dur:0.5, conf:1.0, tag:false]"
                + "[Mom s:0.5, dur:0.25, conf:1.0, tag:false][<SPOKEN_NOISE> s:0.75, dur:0.25, conf:0.0, tag:false]]",
                result.toString());
        JSONObject json = new JSONObject(result.toJSON());
        assertEquals("Call Mom", json.getString("cleanText"));
        assertEquals("Mom", json.getJSONArray("words").getJSONObject(1).getString("text"));
        assertEquals(0.5, json.getJSONArray("words").getJSONObject(1).getDouble("startTime"), 1e-6);

        // After the listener is removed no callbacks arrive. Once stopListening has ended the
        // session, asking for a final result returns null.
        heard.clear();
        recognizer.removeListener(listener);
        assertTrue(recognizer.startListening());
        hear(audio(0.5f, 8000), "dad");
        recognizer.stopListening();
        assertTrue(heard.isEmpty());
        assertNull(recognizer.stopListeningAndReturnFinalResult());
    }

    @Test
    public void holdsTheWakeLockOnlyWhileListening() {
        assertTrue(KASRRecognizer.initWithASRBundleAtPath(bundlePath, context));
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        // Stopping while idle does nothing and yields no result.
        recognizer.stopListening();
        assertNull(recognizer.stopListeningAndReturnFinalResult());

        // Without a prepared graph startListening fails, and no wake lock is held.
        assertFalse(recognizer.startListening());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(new String[] {"call mom"}, recognizer, "menu"));
        assertTrue(recognizer.prepareForListeningWithCustomDecodingGraphWithName("menu"));
        assertTrue(recognizer.startListening());
        // A second start while listening is refused. The wake lock is held only between a
        // successful start and the stop.
        assertFalse(recognizer.startListening());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        recognizer.stopListening();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void listenersMayRemoveThemselvesWhenCalled() {
        prepared("call mom");
        recognizer.removeListener(listener);
        // Two listeners each remove themselves during their first partial callback. Both still
        // receive that partial, so removal during dispatch does not skip the other listener.
        // Neither receives the second partial or the final result.
        for (int i = 0; i < 2; i++) {
            recognizer.addListener(new KASRRecognizerListener() {
                public void onPartialResult(KASRRecognizer recognizer, KASRResult result) {
                    heard.add("partial " + result.getText());
                    recognizer.removeListener(this);
                }

                public void onFinalResult(KASRRecognizer recognizer, KASRResult result) {
                    heard.add("final " + result.getText());
                }
            });
        }
        recognizer.startListening();
        hear(audio(0.5f, 8000), "call");
        hear(audio(0.5f, 8000), "mom");
        recognizer.stopListening();
        assertEquals(Arrays.asList("partial call", "partial call"), heard);
    }

    @Test
    public void resultWithoutWordsIsEmpty() {
        prepared("call mom");
        recognizer.startListening();
        // A chunk of pure silence gives no words, empty text and zero confidence.
        hear(audio(1, 0), "");
        KASRResult silence = recognizer.stopListeningAndReturnFinalResult();
        assertTrue(silence.isEmpty());
        assertEquals(0, silence.getWords().length);
        assertEquals("", silence.getText());
        assertEquals(0, silence.getConfidence(), 0);

        recognizer.startListening();
        // An out-of-vocabulary word comes back as <SPOKEN_NOISE>, and a result holding only that
        // word still counts as empty.
        hear(audio(1, 8000), "hello");
        KASRResult noise = recognizer.stopListeningAndReturnFinalResult();
        assertEquals("<SPOKEN_NOISE>", noise.getText());
        assertTrue(noise.isEmpty());
    }

    @Test
    public void recordsEachListeningAsAWavFile() throws Exception {
        prepared("call mom");
        assertFalse(recognizer.getCreateAudioRecordings());
        // Recording is off by default, and no file name exists until a session has been recorded.
        recognizer.setCreateAudioRecordings(true);
        assertTrue(recognizer.getCreateAudioRecordings());
        assertEquals("", recognizer.getLastRecordingFilename());

        recognizer.startListening();
        hear(audio(0.5f, 8000), "call mom");
        recognizer.stopListening();
        String name = recognizer.getLastRecordingFilename();
        File wav = new File(recognizer.getRecordingsDir(), name);
        assertEquals(new File(context.getFilesDir(), "keenasr-recordings"), wav.getParentFile());
        // Half a second at 16 kHz is 8000 16-bit samples, or 16000 bytes, after a 44-byte WAV
        // header that begins with RIFF.
        assertEquals(44 + 16000, wav.length());
        byte[] header = new byte[4];
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            file.readFully(header);
        }
        assertArrayEquals("RIFF".getBytes("US-ASCII"), header);

        // Even a session with no audio fed gets a new file name.
        recognizer.startListening();
        recognizer.stopListening();
        assertFalse(name.equals(recognizer.getLastRecordingFilename()));

        // With recording turned off, the last file name stays unchanged.
        recognizer.setCreateAudioRecordings(false);
        String last = recognizer.getLastRecordingFilename();
        recognizer.startListening();
        recognizer.stopListening();
        assertEquals(last, recognizer.getLastRecordingFilename());
    }

    @Test
    public void adaptsToSpeakersAndRemovesTheirProfiles() throws Exception {
        prepared("call mom");
        File profiles = new File(context.getFilesDir(), "keenasr-speaker-profiles");
        // The names ann and anna share a prefix, and removing ann later must leave anna's profile
        // in place.
        for (String speaker : new String[] {"ann", "anna"}) {
            recognizer.adaptToSpeakerWithName(speaker);
            recognizer.startListening();
            hear(audio(1, 8000), "call mom");
            recognizer.stopListening();
            recognizer.saveSpeakerAdaptation();
        }
        // Profiles are stored as the speaker name, a dash, the bundle name and .profile in
        // keenasr-speaker-profiles.
        File ann = new File(profiles, "ann-asr-bundle-en.profile");
        File anna = new File(profiles, "anna-asr-bundle-en.profile");
        assertTrue(ann.isFile());
        assertTrue(anna.isFile());

        // After a reset, an empty or null speaker name leaves no speaker adapted, so saving writes
        // no third profile.
        recognizer.resetSpeakerAdaptation();
        recognizer.adaptToSpeakerWithName("");
        recognizer.adaptToSpeakerWithName(null);
        recognizer.saveSpeakerAdaptation();
        assertEquals(2, profiles.list().length);

        // Profiles cannot be removed while listening: both calls fail and the files stay.
        recognizer.startListening();
        assertFalse(recognizer.removeSpeakerAdaptationProfiles("ann"));
        assertFalse(recognizer.removeAllSpeakerAdaptationProfiles());
        recognizer.stopListening();
        assertTrue(ann.isFile());

        // Removing ann deletes only that file, even though anna begins with the same letters.
        assertTrue(recognizer.removeSpeakerAdaptationProfiles("ann"));
        assertFalse(ann.exists());
        assertTrue(anna.isFile());
        assertTrue(recognizer.removeAllSpeakerAdaptationProfiles());
        assertEquals(0, profiles.list().length);
    }

    @Test
    public void appliesSettings() {
        prepared("call mom");
        recognizer.setRescore(true);
        assertTrue(recognizer.getRescore());

        // With a 1 s end-silence timeout, the first 0.5 s of silence keeps listening. The second
        // reaches 1 s and ends the session on its own with a final callback.
        recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForAnyMatch, 1f);
        recognizer.startListening();
        hear(audio(0.5f, 8000), "call");
        hear(audio(0.5f, 0), "");
        assertEquals(KASRRecognizerStateListening, recognizer.getRecognizerState());
        hear(audio(0.5f, 0), "");
        assertEquals(KASRRecognizerStateReadyToListen, recognizer.getRecognizerState());
        assertEquals("final call", heard.get(heard.size() - 1));

        ShadowLog.clear();
        // At Warning level the start logs nothing under KeenASR.engine. Back at Debug, the stop
        // logs an INFO line.
        KASRRecognizer.setLogLevel(KASRRecognizer.KASRRecognizerLogLevel.KASRRecognizerLogLevelWarning);
        recognizer.startListening();
        assertTrue(ShadowLog.getLogsForTag("KeenASR.engine").isEmpty());
        KASRRecognizer.setLogLevel(KASRRecognizer.KASRRecognizerLogLevel.KASRRecognizerLogLevelDebug);
        recognizer.stopListening();
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("KeenASR.engine").get(0).type);
    }

    @Test
    public void reportsTheInputLevelWhileListening() {
        prepared("call mom");
        assertEquals(-200, recognizer.getInputLevel(), 0);
        recognizer.startListening();
        // The input level is in dB of full scale. A square wave of peak 16384 gives
        // 20·log10(16384/32768) ≈ -6.0206, and silence reads as the floor of -200.
        hear(audio(0.1f, 16384), "call");
        assertEquals(-6.0206, recognizer.getInputLevel(), 1e-3);
        hear(audio(0.1f, 0), "");
        assertEquals(-200, recognizer.getInputLevel(), 0);
        // After the stop the level is back at -200, even though the last chunk was loud.
        hear(audio(0.1f, 32767), "");
        recognizer.stopListening();
        assertEquals(-200, recognizer.getInputLevel(), 0);
    }

    @Test
    public void echoCancellationDependsOnTheDevice() {
        prepared("call mom");
        // No echo cancellation is available here, so turning it off succeeds and turning it on
        // fails.
        assertFalse(recognizer.isEchoCancellationAvailable());
        assertTrue(recognizer.performEchoCancellation(false));
        assertFalse(recognizer.performEchoCancellation(true));
    }
}
