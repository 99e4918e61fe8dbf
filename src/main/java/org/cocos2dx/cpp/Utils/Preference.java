/*
 * Keeps a single private SharedPreferences store named "preference" behind one lazily created
 * shared instance, and reads and writes it through typed overloads. Each getter returns the
 * caller's default when the lookup throws, as well as when the key is absent. Each setter opens an
 * editor, writes one value and commits synchronously. Any exception in a setter or in clear is
 * swallowed, so callers get no signal that a write failed.
 */
package org.cocos2dx.cpp.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
    private Context context;
    private static  Preference preference = null;
    private SharedPreferences pref = null;

    private Preference(Context context){
        this.context = context;
        pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    /**
     * Only the context from the first call builds the store; later calls return that same instance
     * and ignore the context they pass.
     */
    public static Preference getInstance(Context context){
        if(preference == null){
            preference = new Preference(context);
        }
        return preference;
    }

    public String getConfig(String key, String def){
        try {
            // A key saved under another type makes the typed getter throw ClassCastException,
            // which this catch turns into def, as in the other getters.
            return pref.getString(key, def);
        }catch (Exception e){
            return  def;
        }
    }

    public int getConfig(String key, int def){
        try {
            return  pref.getInt(key, def);
        }catch (Exception e){
            return  def;
        }
    }


    public float getConfig(String key, float def){
        try {
            return  pref.getFloat(key, def);
        }catch (Exception e){
            return  def;
        }
    }

    public long getConfig(String key, long def){
        try {
            return  pref.getLong(key, def);
        }catch (Exception e){
            return  def;
        }
    }

    public boolean getConfig(String key, boolean def){
        try {
            return  pref.getBoolean(key, def);
        }catch (Exception e){
            return  def;
        }
    }

    public void setConfig(String key, String data){
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, data);
            // commit writes to disk before returning, so the value is stored once setConfig
            // returns; its boolean result is discarded.
            editor.commit();
        }catch (Exception ignore){
        }
    }

    public void setConfig(String key, boolean data){
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, data);
            editor.commit();
        }catch (Exception ignore){
        }
    }

    /**
     * The boxed Float is unboxed in putFloat, so a null data throws inside the try and the stored
     * value stays as it was; the Long overload behaves the same.
     */
    public void setConfig(String key, Float data){
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putFloat(key, data);
            editor.commit();
        }catch (Exception ignore){
        }
    }

    public void setConfig(String key, int data){
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, data);
            editor.commit();
        }catch (Exception ignore){

        }
    }

    public void setConfig(String key, Long data){
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, data);
            editor.commit();
        }catch (Exception ignore){

        }
    }

    /**
     * Removes every key in this store, including any written outside these setters, and commits at
     * once.
     */
    public void clear(){
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
        }catch (Exception ignore){

        }
    }
}
