/*
 * Recognizes no speech from sound: hear() is handed the spoken words as text and uses the samples
 * only for timing, silence, peak level and recordings, whereas the native engine decodes the audio
 * itself.
 */
package com.zenvovio.keenasr;

import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native speech recognition engine (keenasr-jni), which can't be had here: a
 * Robolectric shadow of KASRRecognizer's native methods. It recognizes the words of the prepared
 * decoding graph in what its microphone, hear(), is told was spoken, and times them by the audio.
 */
@Implements(KASRRecognizer.class)
public class ShadowKASRRecognizer {
    private static final String TAG = "KeenASR.engine";
    private static final int SAMPLE_RATE = 16000;
    private static final float SILENCE_LEVEL = -200f;

    private static int logLevel;
    private static String packageName;
    private static String bundleName;
    private static String recordingsDir;
    private static String speakerProfilesDir;
    private static Object recognizer;
    private static int state;
    private static String graphName;
    private static Set<String> vocabulary;
    private static Set<String> sentences;
    private static List<String> triggerPhrase;
    private static Map<Integer, Float> vadTimeouts;
    private static boolean createRecordings;
    private static String lastRecording;
    private static String speaker;
    private static float speakerSeconds;

    // The current listening: words recognized, words heard before the trigger phrase, the audio.
    private static List<KASRWord> words;
    private static List<String> heardBeforeTrigger;
    private static boolean triggered;
    private static float audioSeconds;
    private static float silenceSeconds;
    private static ByteArrayOutputStream audio;
    private static float peakLevel;

    static {
        reset();
    }

    /** Brings the engine back to its state in a new process. */
    public static void reset() {
        logLevel = 3;
        packageName = null;
        bundleName = null;
        recordingsDir = null;
        speakerProfilesDir = null;
        recognizer = null;
        state = 0;
        graphName = "";
        vocabulary = new HashSet<String>();
        sentences = new HashSet<String>();
        triggerPhrase = null;
        vadTimeouts = new HashMap<Integer, Float>();
        createRecordings = false;
        lastRecording = "";
        speaker = null;
        speakerSeconds = 0;
        startAfresh();
    }

    /**
     * The microphone: 16 kHz mono 16-bit samples, and the words spoken in them ("" for silence).
     * Ignored unless listening.
     */
    public static void hear(short[] samples, String spokenWords) {
        if (state != 2) {
            log(2, "Not listening, ignoring audio");
            return;
        }
        float seconds = (float) samples.length / SAMPLE_RATE;
        float start = audioSeconds;
        audioSeconds += seconds;
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        for (short sample : samples) {
            buffer.putShort(sample);
            peak = Math.max(peak, Math.abs((int) sample));
        }
        audio.write(buffer.array(), 0, buffer.position());
        peakLevel = peak == 0 ? SILENCE_LEVEL : (float) (20 * Math.log10(peak / 32768.0));

        List<String> spoken = words(spokenWords);
        if (spoken.isEmpty()) {
            silenceSeconds += seconds;
        } else {
            silenceSeconds = 0;
            if (speaker != null) {
                speakerSeconds += seconds;
            }
        }
        int recognized = words.size();
        for (int i = 0; i < spoken.size(); i++) {
            String text = spoken.get(i);
            String word = text.toLowerCase(Locale.ROOT);
            if (triggerPhrase != null && !triggered) {
                heardBeforeTrigger.add(word);
                int from = heardBeforeTrigger.size() - triggerPhrase.size();
                if (from >= 0 && heardBeforeTrigger.subList(from, heardBeforeTrigger.size()).equals(triggerPhrase)) {
                    triggered = true;
                    log(3, "Heard the trigger phrase");
                    callback("onTriggerPhrase");
                }
                continue;
            }
            boolean known = vocabulary.contains(word);
            float duration = seconds / spoken.size();
            // Confidence in this stub is fixed at 1 for a word of the graph and 0 for any other,
            // and each word gets an equal share of the chunk's time, whereas the native engine
            // scores and times words from the audio.
            words.add(new KASRWord(known ? text : "<SPOKEN_NOISE>", known ? 1 : 0, start + i * duration, duration));
        }
        if (words.size() > recognized) {
            callback("onPartialResult", result());
        }
        if (timedOut(0, audioSeconds, words.isEmpty())
                || timedOut(1, silenceSeconds, sentences.contains(join(words, false).toLowerCase(Locale.ROOT)))
                || timedOut(2, silenceSeconds, !words.isEmpty())
                || timedOut(3, audioSeconds, true)) {
            finish();
        }
    }

    private static boolean timedOut(int parameter, float seconds, boolean applies) {
        Float timeout = vadTimeouts.get(parameter);
        if (timeout == null || !applies || seconds < timeout) {
            return false;
        }
        log(3, "VAD timeout " + parameter + " after " + seconds + "s, stopping listening");
        return true;
    }

    @Implementation
    protected static void jniSetStdErrLogger() {
    }

    @Implementation
    protected static void jniSetPackageName(String name) {
        packageName = name;
    }

    @Implementation
    protected static boolean jniSetTempDirPath(String dirPath) {
        File dir = new File(dirPath);
        dir.mkdirs();
        return dir.isDirectory();
    }

    @Implementation
    protected static boolean jniInitialize(String pathToASRBundle) {
        File bundle = new File(pathToASRBundle);
        if (!new File(bundle, "decode.conf").isFile() || !new File(bundle, "final.mdl").isFile()) {
            log(4, "Not an ASR bundle: " + pathToASRBundle);
            return false;
        }
        bundleName = bundle.getName();
        log(3, "Initialized with ASR bundle " + bundleName + " for " + packageName);
        return true;
    }

    @Implementation
    protected static void jniRegisterCallback(Object that) {
        recognizer = that;
    }

    @Implementation
    protected static int jniGetRecognizerState() {
        return state;
    }

    @Implementation
    protected static boolean jniPrepareForListening(String pathToDecodingFST) {
        if (state == 2 || state == 3) {
            log(4, "Can't prepare for listening while listening");
            return false;
        }
        if (!KASRDecodingGraph.decodingGraphExistsAtPath(pathToDecodingFST)) {
            return false;
        }
        File dir = new File(pathToDecodingFST);
        try {
            Set<String> symbols = new HashSet<String>();
            for (String line : read(new File(dir, "words.txt"))) {
                symbols.add(words(line).get(0));
            }
            symbols.remove("<eps>");
            File trigger = new File(dir, "TRIGGER");
            triggerPhrase = trigger.exists() ? words(read(trigger).get(0)) : null;
            sentences = new HashSet<String>(read(new File(dir, "HCLG.fst")));
            vocabulary = symbols;
        } catch (IOException e) {
            log(4, "Unable to load decoding graph " + pathToDecodingFST + ": " + e);
            return false;
        }
        String suffix = "-" + bundleName;
        graphName = dir.getName().endsWith(suffix)
                ? dir.getName().substring(0, dir.getName().length() - suffix.length()) : dir.getName();
        state = 1;
        log(3, "Prepared for listening with decoding graph " + graphName);
        return true;
    }

    @Implementation
    protected static String jniGetDecodingGraphName() {
        return graphName;
    }

    @Implementation
    protected static boolean jniStartListening() {
        if (state != 1) {
            log(4, "Can't start listening in state " + state);
            return false;
        }
        startAfresh();
        state = 2;
        log(3, "Started listening");
        return true;
    }

    @Implementation
    protected static void jniStopListening() {
        if (state == 2) {
            finish();
        }
    }

    @Implementation
    protected static KASRResult jniStopListeningAndReturnFinalResult() {
        return state == 2 ? finish() : null;
    }

    @Implementation
    protected static void jniSetCreateRecordings(boolean create) {
        createRecordings = create;
    }

    @Implementation
    protected static boolean jniGetCreateRecordings() {
        return createRecordings;
    }

    @Implementation
    protected static boolean jniSetDirectory(int directoryType, String path) {
        File dir = new File(path);
        dir.mkdirs();
        if (!dir.isDirectory()) {
            return false;
        }
        if (directoryType == 0) {
            recordingsDir = path;
        } else {
            speakerProfilesDir = path;
        }
        return true;
    }

    @Implementation
    protected static String jniGetRecordingsDirectory(int directoryType) {
        return directoryType == 0 ? recordingsDir : speakerProfilesDir;
    }

    @Implementation
    protected static String jniGetLastRecordingFilename() {
        return lastRecording;
    }

    @Implementation
    protected static void jniSetVADParameter(int parameter, float value) {
        vadTimeouts.put(parameter, value);
    }

    @Implementation
    protected static void jniAdaptToSpeakerWithName(String speakerName) {
        speaker = speakerName;
        speakerSeconds = 0;
        File profile = profile();
        if (profile.exists()) {
            try {
                speakerSeconds = Float.parseFloat(read(profile).get(0));
                log(3, "Loaded speaker profile " + profile.getName());
            } catch (IOException | RuntimeException e) {
                log(4, "Unable to read speaker profile " + profile + ": " + e);
            }
        }
    }

    @Implementation
    protected static void jniResetSpeakerAdaptation() {
        speaker = null;
        speakerSeconds = 0;
    }

    @Implementation
    protected static void jniSaveSpeakerAdaptation() {
        if (speaker == null) {
            log(4, "No speaker to save adaptation for");
            return;
        }
        try {
            // The profile in this stub holds only the seconds of speech heard from the speaker,
            // whereas the native engine's adaptation learns from the speaker's audio.
            ShadowKASRDecodingGraph.write(profile(), speakerSeconds + "\n");
        } catch (IOException e) {
            log(4, "Unable to save speaker profile: " + e);
        }
    }

    @Implementation
    protected static String jniGetSpeakerProfilesDir() {
        return speakerProfilesDir;
    }

    @Implementation
    protected static float jniGetInputPeakLevel() {
        return state == 2 ? peakLevel : SILENCE_LEVEL;
    }

    @Implementation
    protected static boolean jniPerformEchoCancellation(boolean enable) {
        return !enable || AcousticEchoCanceler.isAvailable();
    }

    @Implementation
    protected static void jniSetLogLevel(int level) {
        logLevel = level;
    }

    /** Writes the stand-in's own log line at level 2 (debug), 3 (info) or 4 (warning). */
    static void log(int level, String message) {
        if (level >= logLevel) {
            Log.println(level + 1, TAG, message);
        }
    }

    static List<String> words(String text) {
        String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(trimmed.split("\\s+"));
    }

    private static List<String> read(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    private static File profile() {
        return new File(speakerProfilesDir, speaker + "-" + bundleName + ".profile");
    }

    private static void startAfresh() {
        words = new ArrayList<KASRWord>();
        heardBeforeTrigger = new ArrayList<String>();
        triggered = false;
        audioSeconds = 0;
        silenceSeconds = 0;
        audio = new ByteArrayOutputStream();
        peakLevel = SILENCE_LEVEL;
    }

    private static KASRResult finish() {
        state = 3;
        KASRResult result = result();
        if (createRecordings) {
            writeRecording();
        }
        state = 1;
        log(3, "Final result: " + result.getText());
        callback("onFinalResult", result);
        return result;
    }

    private static String join(List<KASRWord> list, boolean clean) {
        StringBuilder text = new StringBuilder();
        for (KASRWord word : list) {
            if (clean && word.getText().matches("<.*>")) {
                continue;
            }
            text.append(text.length() == 0 ? "" : " ").append(word.getText());
        }
        return text.toString();
    }

    private static KASRResult result() {
        float confidence = 0;
        JSONArray jsonWords = new JSONArray();
        try {
            for (KASRWord word : words) {
                confidence += word.getConfidence();
                jsonWords.put(new JSONObject().put("text", word.getText())
                        .put("startTime", number(word.getStartTime()))
                        .put("duration", number(word.getDuration()))
                        .put("confidence", number(word.getConfidence())));
            }
            confidence = words.isEmpty() ? 0 : confidence / words.size();
            String text = join(words, false);
            String cleanText = join(words, true);
            String json = new JSONObject().put("text", text).put("cleanText", cleanText)
                    .put("confidence", number(confidence)).put("words", jsonWords).toString();
            return new KASRResult(words.toArray(new KASRWord[0]), text, cleanText, confidence, json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The float as JSON shows it: 0.8f as 0.8, not as the double 0.800000011920929. */
    private static double number(float value) {
        return Double.parseDouble(Float.toString(value));
    }

    private static void writeRecording() {
        if (recordingsDir == null) {
            log(4, "No recordings directory");
            return;
        }
        File file = new File(recordingsDir, "recording-" + bundleName + "-1.wav");
        for (int n = 2; file.exists(); n++) {
            file = new File(recordingsDir, "recording-" + bundleName + "-" + n + ".wav");
        }
        byte[] data = audio.toByteArray();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(data);
            lastRecording = file.getName();
            log(3, "Wrote recording " + lastRecording);
        } catch (IOException e) {
            log(4, "Unable to write recording " + file + ": " + e);
        }
    }

    /** Calls the recognizer's private callback that the native engine would call. */
    private static void callback(String name, KASRResult... result) {
        if (recognizer == null) {
            return;
        }
        try {
            Method method = result.length == 0 ? KASRRecognizer.class.getDeclaredMethod(name)
                    : KASRRecognizer.class.getDeclaredMethod(name, KASRResult.class);
            method.setAccessible(true);
            method.invoke(recognizer, (Object[]) result);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
