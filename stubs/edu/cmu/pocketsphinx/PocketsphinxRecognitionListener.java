/*
 * Stand-in for PocketSphinx's recognition listener: what PocketsphinxSpeechRecognizer reports.
 */
package edu.cmu.pocketsphinx;

public interface PocketsphinxRecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
