/*
 * Stand-in for PocketSphinx's Decoder: one decoder of Debian's libpocketsphinx, reached through
 * JNA.
 */
package edu.cmu.pocketsphinx;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class Decoder {
    private static final PocketSphinxLibrary LIB = PocketSphinxLibrary.INSTANCE;
    private Pointer ps;

    /** Throws RuntimeException when the library can't set up a decoder, e.g. a bad model path. */
    public Decoder(Config config) {
        ps = LIB.ps_init(config.cmdln);
        if (ps == null) {
            throw new RuntimeException("Decoder could not be set up: check the model and dictionary paths");
        }
    }

    public static Config defaultConfig() {
        return new Config(LIB.cmd_ln_parse_r(null, LIB.ps_args(), 0, null, 0));
    }

    public void setLmFile(String name, String path) {
        check(LIB.ps_set_lm_file(ps, name, path), "set LM " + path);
    }

    public void setAllphoneFile(String name, String path) {
        check(LIB.ps_set_allphone_file(ps, name, path), "set allphone LM " + path);
    }

    public void setSearch(String name) {
        check(LIB.ps_set_search(ps, name), "set search " + name);
    }

    public void startUtt() {
        check(LIB.ps_start_utt(ps), "start utterance");
    }

    public void processRaw(short[] data, long size, boolean noSearch, boolean fullUtt) {
        check(LIB.ps_process_raw(ps, data, new NativeLong(size), noSearch ? 1 : 0, fullUtt ? 1 : 0), "process audio");
    }

    public boolean getInSpeech() {
        return LIB.ps_get_in_speech(ps) != 0;
    }

    public void endUtt() {
        check(LIB.ps_end_utt(ps), "end utterance");
    }

    /** Null while the decoder has no hypothesis. */
    public Hypothesis hyp() {
        IntByReference score = new IntByReference();
        String hypstr = LIB.ps_get_hyp(ps, score);
        return hypstr == null ? null : new Hypothesis(hypstr, score.getValue());
    }

    /** Frees the native decoder; the object is unusable afterwards. */
    public void delete() {
        if (ps != null) {
            LIB.ps_free(ps);
            ps = null;
        }
    }

    private static void check(int result, String what) {
        if (result < 0) {
            throw new RuntimeException("Decoder failed to " + what);
        }
    }
}
