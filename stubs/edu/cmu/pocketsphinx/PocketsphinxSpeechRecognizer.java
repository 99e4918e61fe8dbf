/*
 * Stand-in for PocketSphinx's speech recognizer: a decoder of Debian's libpocketsphinx fed with
 * pushed 16-bit mono PCM. It reports the start and end of speech from the decoder's in-speech
 * state, partial hypotheses while decoding, the result at each end of speech, and a decoding
 * failure as an error.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class PocketsphinxSpeechRecognizer {
    private final Decoder decoder;
    private final List<PocketsphinxRecognitionListener> listeners = new ArrayList<>();
    private boolean listening;
    private boolean inSpeech;

    PocketsphinxSpeechRecognizer(Config config) throws IOException {
        try {
            decoder = new Decoder(config);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void addListener(PocketsphinxRecognitionListener listener) {
        listeners.add(listener);
    }

    public void addNgramSearch(String name, File file) {
        decoder.setLmFile(name, file.getPath());
    }

    public void addAllphoneSearch(String name, File file) {
        decoder.setAllphoneFile(name, file.getPath());
    }

    public synchronized void startListening(String searchName) {
        decoder.setSearch(searchName);
        decoder.startUtt();
        inSpeech = false;
        listening = true;
    }

    /** Stops listening without a result and frees the decoder. */
    public synchronized void cancel() {
        if (listening) {
            listening = false;
            decoder.endUtt();
        }
        decoder.delete();
    }

    /**
     * Decodes the first length bytes of data (little-endian 16-bit samples). A listener may cancel
     * this recognizer from a callback; nothing is decoded or reported after that.
     */
    public synchronized void pushSpeechStream(byte[] data, int length) {
        if (!listening) {
            return;
        }
        short[] samples = new short[length / 2];
        ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        try {
            decoder.processRaw(samples, samples.length, false, false);
        } catch (RuntimeException e) {
            report(listener -> listener.onError(e));
            return;
        }

        boolean speech = decoder.getInSpeech();
        if (speech && !inSpeech) {
            inSpeech = true;
            report(PocketsphinxRecognitionListener::onBeginningOfSpeech);
        } else if (!speech && inSpeech) {
            inSpeech = false;
            report(PocketsphinxRecognitionListener::onEndOfSpeech);
            if (!listening) {
                return;
            }
            decoder.endUtt();
            Hypothesis result = decoder.hyp();
            decoder.startUtt();
            report(listener -> listener.onResult(result));
            return;
        }
        if (!listening) {
            return;
        }
        Hypothesis partial = decoder.hyp();
        if (partial != null) {
            report(listener -> listener.onPartialResult(partial));
        }
    }

    /** Hands an event to each listener, stopping once one of them cancels. */
    private void report(Consumer<PocketsphinxRecognitionListener> event) {
        for (PocketsphinxRecognitionListener listener : new ArrayList<>(listeners)) {
            if (listening) {
                event.accept(listener);
            }
        }
    }
}
