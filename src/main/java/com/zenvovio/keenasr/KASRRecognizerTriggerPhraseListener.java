package com.zenvovio.keenasr;

/**
 * The KASRRecognizerTriggerPhraseListener interface is notified when the trigger phrase of a
 * decoding graph has been recognized.
 *
 * Register an instance with KASRRecognizer's addTriggerPhraseListener() method.
 *
 * @see KASRRecognizer
 */
public interface KASRRecognizerTriggerPhraseListener {

    /**
     * Called once the trigger phrase has been heard.
     *
     * @param recognizer the recognizer that heard the trigger phrase
     */
    void onTriggerPhrase(KASRRecognizer recognizer);
}
