/*
 * Stand-in for PocketSphinx's recognizer setup: builds the decoder configuration of Debian's
 * libpocketsphinx, then the recognizer.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

/**
 * Each setter writes one option straight into the shared native configuration and returns this
 * setup, so calls chain until getRecognizer builds the decoder.
 */
public class PocketsphinxSpeechRecognizerSetup {
    private final Config config;

    private PocketsphinxSpeechRecognizerSetup(Config config) {
        this.config = config;
    }

    public static PocketsphinxSpeechRecognizerSetup defaultSetup() {
        return new PocketsphinxSpeechRecognizerSetup(Decoder.defaultConfig());
    }

    public PocketsphinxSpeechRecognizerSetup setAcousticModel(File model) {
        config.setString("-hmm", model.getPath());
        return this;
    }

    public PocketsphinxSpeechRecognizerSetup setDictionary(File dictionary) {
        config.setString("-dict", dictionary.getPath());
        return this;
    }

    public PocketsphinxSpeechRecognizerSetup setRawLogDir(File dir) {
        config.setString("-rawlogdir", dir.getPath());
        return this;
    }

    public PocketsphinxSpeechRecognizerSetup setInteger(String key, int value) {
        config.setInt(key, value);
        return this;
    }

    public PocketsphinxSpeechRecognizerSetup setFloat(String key, double value) {
        config.setFloat(key, value);
        return this;
    }

    /** Throws IOException when the library can't set up a decoder from this configuration. */
    public PocketsphinxSpeechRecognizer getRecognizer() throws IOException {
        return new PocketsphinxSpeechRecognizer(config);
    }
}
