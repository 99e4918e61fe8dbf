/*
 * Stand-in for PocketSphinx's Config: a command-line configuration of Debian's libpocketsphinx,
 * set through JNA by each option's type.
 */
package edu.cmu.pocketsphinx;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public class Config {
    final Pointer cmdln;

    Config(Pointer cmdln) {
        this.cmdln = cmdln;
    }

    public void setString(String key, String value) {
        PocketSphinxLibrary.INSTANCE.cmd_ln_set_str_r(cmdln, key, value);
    }

    public void setInt(String key, int value) {
        PocketSphinxLibrary.INSTANCE.cmd_ln_set_int_r(cmdln, key, new NativeLong(value));
    }

    public void setFloat(String key, double value) {
        PocketSphinxLibrary.INSTANCE.cmd_ln_set_float_r(cmdln, key, value);
    }
}
