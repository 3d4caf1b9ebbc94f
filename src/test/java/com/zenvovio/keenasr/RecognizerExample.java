/*
 * Runs the calls an app makes, in order. It installs the bundle's assets, initializes the shared
 * recognizer, builds and prepares a decoding graph, turns on recordings and registers a printing
 * listener. It then listens to fed audio and prints the final result as JSON together with the
 * recording's location. Return values are ignored here; the other tests check each step.
 */
package com.zenvovio.keenasr;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What an app does with the library, run under Robolectric with the native engine's stand-in:
 * mvn test -Dtest=RecognizerExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizerExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dataDir = context.getApplicationInfo().dataDir;
        // Only decode.conf and final.mdl are copied, into the app data directory.
        new KASRBundle(context).installASRBundle(new ArrayList<String>(Arrays.asList(
                "asr-bundle-en/decode.conf", "asr-bundle-en/final.mdl")), dataDir);
        // The bundle path is the install directory plus the bundle folder name.
        KASRRecognizer.initWithASRBundleAtPath(dataDir + "/asr-bundle-en", context);
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();

        String[] sentences = {"turn on the light", "turn off the light", "what time is it"};
        KASRDecodingGraph.createDecodingGraphFromSentences(sentences, recognizer, "home");
        recognizer.prepareForListeningWithCustomDecodingGraphWithName("home");
        recognizer.setCreateAudioRecordings(true);
        recognizer.addListener(new KASRRecognizerListener() {
            public void onPartialResult(KASRRecognizer recognizer, KASRResult result) {
                System.out.println("Partial result: " + result.getText());
            }

            public void onFinalResult(KASRRecognizer recognizer, KASRResult result) {
                System.out.println("Final result: " + result.getCleanText());
            }
        });

        recognizer.startListening();
        // In the device's place: one second of a 400 Hz tone per chunk, and what was said in it.
        short[] audio = new short[16000];
        for (int i = 0; i < audio.length; i++) {
            // Each sample is 8000·sin(2π·400·i/16000). At 16 kHz one 400 Hz cycle takes 40
            // samples, and the peak of 8000 stays well under the 16-bit limit of 32767.
            audio[i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 16000));
        }
        // The same second of tone is fed twice, and the words given with each chunk make up the
        // result.
        ShadowKASRRecognizer.hear(audio, "turn on");
        ShadowKASRRecognizer.hear(audio, "the light please");
        KASRResult result = recognizer.stopListeningAndReturnFinalResult();

        System.out.println("JSON: " + result.toJSON());
        System.out.println("Recording: " + recognizer.getRecordingsDir() + recognizer.getLastRecordingFilename());
    }
}
