/*
 * Builds each decoding graph as plain-text files in the graph's directory and ignores bundlePath,
 * unlike the native engine, which builds the graph from the sentences with the ASR bundle's model.
 */
package com.zenvovio.keenasr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the native engine's decoding graph builder (keenasr-jni), which can't be had here:
 * a Robolectric shadow of KASRDecodingGraph's native methods. A graph is its directory with
 * words.txt (a symbol table of the sentences' words), HCLG.fst (the sentences, one a line),
 * TRIGGER (the trigger phrase, where there is one) and CREATED.
 */
@Implements(KASRDecodingGraph.class)
public class ShadowKASRDecodingGraph {

    @Implementation
    protected static boolean jniCreateDecodingGraph(String dgPath, String[] sentences, String bundlePath) {
        return createGraph(dgPath, sentences, null);
    }

    @Implementation
    protected static boolean jniCreateDecodingGraphWithTriggerPhrase(String dgPath, String[] sentences,
                                                                     String triggerPhrase, String bundlePath) {
        return createGraph(dgPath, sentences, triggerPhrase);
    }

    private static boolean createGraph(String dgPath, String[] sentences, String triggerPhrase) {
        if (sentences == null || sentences.length == 0) {
            ShadowKASRRecognizer.log(4, "No sentences for decoding graph " + dgPath);
            return false;
        }
        File dir = new File(dgPath);
        dir.mkdirs();
        Set<String> vocabulary = new LinkedHashSet<String>();
        StringBuilder fst = new StringBuilder();
        for (String sentence : sentences) {
            String line = sentence.toLowerCase(Locale.ROOT).trim();
            vocabulary.addAll(ShadowKASRRecognizer.words(line));
            fst.append(line).append('\n');
        }
        StringBuilder symbols = new StringBuilder("<eps> 0\n");
        try {
            if (triggerPhrase != null) {
                String phrase = triggerPhrase.toLowerCase(Locale.ROOT).trim();
                vocabulary.addAll(ShadowKASRRecognizer.words(phrase));
                write(new File(dir, "TRIGGER"), phrase + "\n");
            }
            int id = 0;
            for (String word : vocabulary) {
                symbols.append(word).append(' ').append(++id).append('\n');
            }
            write(new File(dir, "words.txt"), symbols.toString());
            write(new File(dir, "HCLG.fst"), fst.toString());
            write(new File(dir, "CREATED"), System.currentTimeMillis() + "\n");
        } catch (IOException e) {
            ShadowKASRRecognizer.log(4, "Unable to write decoding graph " + dgPath + ": " + e);
            return false;
        }
        ShadowKASRRecognizer.log(3, "Created decoding graph " + dgPath + " with " + vocabulary.size() + " words");
        return true;
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
