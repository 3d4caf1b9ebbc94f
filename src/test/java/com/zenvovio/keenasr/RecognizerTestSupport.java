package com.zenvovio.keenasr;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Helpers for tests that run the recognizer on the test bundle with the engine's stand-in. */
public final class RecognizerTestSupport {
    public static final String BUNDLE = "asr-bundle-en";

    private RecognizerTestSupport() {
    }

    /** Sets a static field back, since statics outlive a test in Robolectric's sandbox. */
    public static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Leaves KASRRecognizer and its engine uninitialized, as in a new process. */
    public static void resetRecognizer() throws ReflectiveOperationException {
        ShadowKASRRecognizer.reset();
        setStatic(KASRRecognizer.class, "sharedInstance", null);
        setStatic(KASRRecognizer.class, "appContext", null);
    }

    /** Installs the test bundle's model files from assets and returns the bundle's path. */
    public static String installBundle(Context context) throws IOException {
        String dataDir = context.getApplicationInfo().dataDir;
        new KASRBundle(context).installASRBundle(new ArrayList<String>(Arrays.asList(
                BUNDLE + "/decode.conf", BUNDLE + "/final.mdl")), dataDir);
        return dataDir + "/" + BUNDLE;
    }

    /** seconds of 16 kHz audio, a square wave of the given peak (0 for silence). */
    public static short[] audio(float seconds, int peak) {
        short[] samples = new short[Math.round(seconds * 16000)];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i % 40 < 20 ? peak : -peak);
        }
        return samples;
    }
}
