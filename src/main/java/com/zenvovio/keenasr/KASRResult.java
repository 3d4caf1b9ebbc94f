package com.zenvovio.keenasr;

/**
 * The KASRResult class gathers the result from an ASR operation.
 *
 * KASRResult has a per-word structure as well as utterance level values,
 * such as confidence.
 *
 * @see KASRRecognizer
 */
public class KASRResult {

    /**
     * Reported words
     */
    private KASRWord[] words;

    /**
     * Reported words, as text string
     */
    private String text;

    /**
     * Reported words, as a clean text string
     */
    private String cleanText;

    /**
     * Recognition confidence
     */
    private float confidence;

    /**
     * JSON result string
     */
    private String json;

    /**
     * words stays null until setWords is called. isEmpty and toString read words.length.
     */
    protected KASRResult() {
    }

    protected KASRResult(KASRWord[] words, String text, String cleanText, float confidence, String json) {
        this.words = words;
        this.text = text;
        this.cleanText = cleanText;
        this.confidence = confidence;
        this.json = json;
    }

    /**
     * Words are supplied later through setWords.
     */
    protected KASRResult(String text, String cleanText, float confidence, String json) {
        this.text = text;
        this.cleanText = cleanText;
        this.confidence = confidence;
        this.json = json;
    }

    protected void setWords(KASRWord[] words) {
        this.words = words;
    }

    /**
     * @return Reported words, as a single text string
     */
    final public String getText() {
        return text;
    }

    /**
     * @return Reported words, as a single clean text string
     */
    final public String getCleanText() {
        return cleanText;
    }

    /**
     * @return confidence level for that result
     */
    public float getConfidence() {
        return confidence;
    }

    /**
     * @return word-level results
     */
    public KASRWord[] getWords() { return words; }

    /**
     * @return true if the result is empty
     */
    public boolean isEmpty() {
        // Either condition alone is enough, e.g. words present but cleanText "" gives true.
        if (words.length == 0) {
            return true;
        }
        if (cleanText == null || cleanText.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * @return a string representation for the result
     */
    public String toString() {
        // Each word uses KASRWord.toString, e.g. two words give "WORDS: [[a ...][b ...]]".
        String out = "overall conf: " + confidence + ". Num words: " + words.length + " WORDS: [";
        for (int i = 0; i < words.length; ++i) {
            out += "[" + words[i] + "]";
        }
        out += "]";
        return out;
    }

    /**
     * @return JSON string for the result
     */
    public String toJSON() {
        return json;
    }

    /**
     * @return the ASRBundle name used to produce the result
     */
    public String getASRBundleName() {
        return "";
    }
    
    /**
     * @return the decoding graph name used to produce the result
     */
    public String getDecodingGraphName() {
        return "";
    }
}
