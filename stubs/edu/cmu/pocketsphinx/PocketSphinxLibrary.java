/*
 * Stand-in for PocketSphinx's Java bindings: Debian's libpocketsphinx (and the sphinxbase library
 * it links) reached through JNA. Only the C functions that the stand-in classes of this package
 * call.
 */
package edu.cmu.pocketsphinx;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

interface PocketSphinxLibrary extends Library {
    PocketSphinxLibrary INSTANCE = Native.load("libpocketsphinx.so.3", PocketSphinxLibrary.class);

    Pointer ps_args();
    Pointer cmd_ln_parse_r(Pointer cmdln, Pointer defn, int argc, String[] argv, int strict);
    void cmd_ln_set_str_r(Pointer cmdln, String name, String value);
    void cmd_ln_set_int_r(Pointer cmdln, String name, NativeLong value);
    void cmd_ln_set_float_r(Pointer cmdln, String name, double value);

    Pointer ps_init(Pointer config);
    int ps_set_lm_file(Pointer ps, String name, String path);
    int ps_set_allphone_file(Pointer ps, String name, String path);
    int ps_set_search(Pointer ps, String name);
    int ps_start_utt(Pointer ps);
    int ps_process_raw(Pointer ps, short[] data, NativeLong nSamples, int noSearch, int fullUtt);
    byte ps_get_in_speech(Pointer ps);
    int ps_end_utt(Pointer ps);
    String ps_get_hyp(Pointer ps, IntByReference outBestScore);
    int ps_free(Pointer ps);
}
