package com.zenvovio.keenasr.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenvovio.keenasr.ShadowKASRRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a game's script does with the binding, run under Robolectric with the stand-ins for Unity
 * and the native engine: mvn test -Dtest=UnityBindingExample. The UnityPlayer stand-in prints
 * each message that Unity gets, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBindingExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeenASRUnityBinding.MicGranted(true);
        KeenASRUnityBinding.init("asr-bundle-en", context);
        // Unity's main loop: until the binding answers "Initialized".
        while (UnityPlayer.messages.isEmpty()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        KeenASRUnityBinding.createCustomDecodingGraphFromSentences("commands",
                new String[] {"jump", "run left", "run right", "stop"});
        KeenASRUnityBinding.prepareForListeningWithCustomDecodingGraph("commands");
        KeenASRUnityBinding.startListening();
        // In the device's place: one second of a 300 Hz tone, and what was said in it.
        short[] audio = new short[16000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (short) (6000 * Math.sin(2 * Math.PI * 300 * i / 16000));
        }
        ShadowKASRRecognizer.hear(audio, "run left");
        KeenASRUnityBinding.stopListening();
    }
}
