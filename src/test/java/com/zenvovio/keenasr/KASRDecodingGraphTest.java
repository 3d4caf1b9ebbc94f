/*
 * Exercises KASRDecodingGraph against a recognizer initialized from the installed test bundle. It
 * covers building a graph from sentences, looking it up by name, reading its creation date, and
 * listening with it, including trigger phrases. Each test starts from a reset shared recognizer,
 * so graphs and listeners from earlier tests do not carry over. Graphs are written under the app
 * data directory in folders named after the graph and the bundle.
 */
package com.zenvovio.keenasr;

import static com.zenvovio.keenasr.RecognizerTestSupport.audio;
import static com.zenvovio.keenasr.ShadowKASRRecognizer.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KASRDecodingGraphTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private KASRRecognizer recognizer;

    @Before
    public void setUp() throws Exception {
        // The reset must come before init, because init returns false and keeps the existing
        // instance once a shared recognizer exists.
        RecognizerTestSupport.resetRecognizer();
        assertTrue(KASRRecognizer.initWithASRBundleAtPath(RecognizerTestSupport.installBundle(context), context));
        recognizer = KASRRecognizer.sharedInstance();
    }

    @Test
    public void buildsFindsAndDatesAGraph() {
        assertFalse(KASRDecodingGraph.decodingGraphWithNameExists("menu", recognizer));
        assertNull(KASRDecodingGraph.getDecodingGraphCreationDate("menu", recognizer));

        // The two-second margin keeps the check from failing if the stored date falls slightly
        // below the current millisecond.
        long before = System.currentTimeMillis() - 2000;
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(
                new String[] {"Open the door", "close the door"}, recognizer, "menu"));

        assertTrue(KASRDecodingGraph.decodingGraphWithNameExists("menu", recognizer));
        assertTrue(KASRDecodingGraph.getDecodingGraphCreationDate("menu", recognizer).getTime() >= before);
        // The graph folder name is the graph name, a dash, then the bundle name, so menu with
        // asr-bundle-en gives menu-asr-bundle-en.
        assertTrue(new File(context.getApplicationInfo().dataDir, "menu-asr-bundle-en/words.txt").isFile());
    }

    @Test
    public void refusesMissingArgumentsAndIncompleteGraphs() {
        // An empty sentence list is refused and leaves no graph behind under that name.
        assertFalse(KASRDecodingGraph.createDecodingGraphFromSentences(new String[0], recognizer, "empty"));
        assertFalse(KASRDecodingGraph.decodingGraphWithNameExists("empty", recognizer));
        assertFalse(KASRDecodingGraph.createDecodingGraphFromSentences(new String[] {"yes"}, null, "menu"));
        assertFalse(KASRDecodingGraph.decodingGraphWithNameExists("", recognizer));
        assertNull(KASRDecodingGraph.getDecodingGraphCreationDate(null, recognizer));
        // An empty trigger phrase is refused, just like a null recognizer or an empty name.
        assertFalse(KASRDecodingGraph.createDecodingGraphFromSentencesWithTriggerPhrase(
                new String[] {"yes"}, "", recognizer, "trigger"));

        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(new String[] {"yes"}, recognizer, "menu"));
        File graph = new File(context.getApplicationInfo().dataDir, "menu-asr-bundle-en");
        // Deleting HCLG.fst leaves an incomplete graph: the existence check and preparation then
        // fail, while the creation date is still reported because the folder remains.
        assertTrue(new File(graph, "HCLG.fst").delete());
        assertFalse(KASRDecodingGraph.decodingGraphWithNameExists("menu", recognizer));
        assertNotNull(KASRDecodingGraph.getDecodingGraphCreationDate("menu", recognizer));
        assertFalse(recognizer.prepareForListeningWithCustomDecodingGraphWithName("menu"));
    }

    @Test
    public void rebuiltGraphReplacesTheOld() {
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(new String[] {"yes"}, recognizer, "menu"));
        // Building under an existing name replaces the old graph, so only no is in the vocabulary
        // and the spoken yes comes back as <SPOKEN_NOISE>.
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(new String[] {"no"}, recognizer, "menu"));
        assertTrue(recognizer.prepareForListeningWithCustomDecodingGraphWithName("menu"));

        recognizer.startListening();
        hear(audio(1, 8000), "yes no");
        assertEquals("<SPOKEN_NOISE> no", recognizer.stopListeningAndReturnFinalResult().getText());
    }

    @Test
    public void triggerPhraseListenersHearThePhrase() {
        final int[] triggers = {0};
        KASRRecognizerTriggerPhraseListener listener = new KASRRecognizerTriggerPhraseListener() {
            public void onTriggerPhrase(KASRRecognizer recognizer) {
                triggers[0]++;
            }
        };
        recognizer.addTriggerPhraseListener(listener);
        // A null listener is accepted without effect, and the count below still rises by exactly
        // one.
        recognizer.addTriggerPhraseListener(null);
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentencesWithTriggerPhrase(
                new String[] {"open the door"}, "Hey Computer", recognizer, "trigger"));
        assertTrue(recognizer.prepareForListeningWithCustomDecodingGraphWithName("trigger"));

        recognizer.startListening();
        // Hey and computer are heard here but not in order, so the trigger phrase does not fire.
        hear(audio(1, 8000), "computer open hey");
        assertEquals(0, triggers[0]);
        hear(audio(1, 8000), "computer open the");
        // The phrase heard in order fires the listener once, and the stray words heard earlier are
        // absent from the final text.
        hear(audio(1, 8000), "door hey computer");
        assertEquals(1, triggers[0]);
        assertEquals("open the door hey computer", recognizer.stopListeningAndReturnFinalResult().getText());

        // After removal, a fresh session that hears the phrase leaves the count at one.
        recognizer.removeTriggerPhraseListener(listener);
        recognizer.startListening();
        hear(audio(1, 8000), "hey computer");
        recognizer.stopListening();
        assertEquals(1, triggers[0]);
    }
}
