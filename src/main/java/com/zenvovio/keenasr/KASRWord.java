package com.zenvovio.keenasr;

/**
 * A simple container class for a word reported by KASR
 *
 * It contains the word text, the start time, the duration,
 * and confidence.
 */
public class KASRWord {

    /**
     * Word text
     */
    private String text;


    /**
     * Word start time
     */
    private float startTime;

    /**
     * Word duration
     */
    private float duration;

    /**
     * Word recognition confidence
     */
    private float confidence;

    /**
     * A flag indicating whether this word is a tag
     */
    private boolean tag;

    /**
     * The argument order (text, confidence, startTime, duration) differs from the field order. tag
     * is not assigned here and stays false.
     */
    protected KASRWord(String text, float confidence, float startTime, float duration) {
        this.text = text;
        this.startTime = startTime;
        this.duration = duration;
        this.confidence = confidence;
    }


    /**
     * @return Word text
     */
    public String getText() { return text; }

    /**
     * @return Word start time
     */
    public float getStartTime() {
        return startTime;
    }

    /**
     * @return Word duration
     */
    public float getDuration() { return duration; }

    /**
     * @return Word recognition confidence
     */
    public float getConfidence() { return confidence; }

    /**
     * @return true if the word is a tag
     */
    public boolean isTag() { return tag; }

    /**
     * @return the word as a string
     */
    public String toString() {
        // Example: "hello s:0.5, dur:0.3, conf:0.9, tag:false".
        return text + " s:" + startTime + ", dur:" + duration + ", conf:" + confidence
                + ", tag:" + tag;
    }

}
