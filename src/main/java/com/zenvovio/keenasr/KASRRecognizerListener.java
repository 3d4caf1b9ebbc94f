package com.zenvovio.keenasr;

/**
 * The KASRRecognizerListener interface receives the results of a KASRRecognizer.
 *
 * Register an instance with KASRRecognizer's addListener() method.
 *
 * @see KASRRecognizer
 */
public interface KASRRecognizerListener {

    /**
     * Called while listening, each time the partial result changes.
     *
     * @param recognizer the recognizer that produced the result
     * @param result the words recognized so far
     */
    void onPartialResult(KASRRecognizer recognizer, KASRResult result);

    /**
     * Called once when listening ends, with the final result.
     *
     * @param recognizer the recognizer that produced the result
     * @param result the final result
     */
    void onFinalResult(KASRRecognizer recognizer, KASRResult result);
}
