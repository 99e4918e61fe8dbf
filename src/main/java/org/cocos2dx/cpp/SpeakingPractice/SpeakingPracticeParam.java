package org.cocos2dx.cpp.SpeakingPractice;

import android.media.MediaRecorder;

/**
 * What one speech practice session runs with. The caller sets the public fields; SpeakingPractice
 * reads them through the getters.
 */
public class SpeakingPracticeParam {
    public SpeakingPractice.SREngineType srEngineType = SpeakingPractice.SREngineType.None;
    public SpeakingPractice.SREngineMethod srEngineMethod = SpeakingPractice.SREngineMethod.None;
    public SpeakingPractice.SREngineLang srEngineLang = SpeakingPractice.SREngineLang.None;
    public SpeakingPractice.SREngineUnit srEngineUnit = SpeakingPractice.SREngineUnit.None;
    /** The text the speaker is asked to say. */
    public String content = "";
    public String wavFilePath = "";
    /** Folder that holds the acoustic model folders (en-us, ko-kr). */
    public String srEngineAMPath = "";
    /** Folder that holds the dictionaries (output.dict, cmudict-en-us.dict). */
    public String srEngineLMPath = "";
    /** Language model file, relative to the app's files directory. */
    public String lmPath = "";
    public String srEngineRegion = "";
    public String srEngineKeyStr = "";
    /** Time limit in seconds. */
    public float epdTime = 0;
    public int audioSource = MediaRecorder.AudioSource.MIC;

    public SpeakingPractice.SREngineType getSREngineType() { return srEngineType; }
    public SpeakingPractice.SREngineMethod getSREngineMethod() { return srEngineMethod; }
    public SpeakingPractice.SREngineLang getSREngineLang() { return srEngineLang; }
    public SpeakingPractice.SREngineUnit getSREngineUnit() { return srEngineUnit; }
    public String getContent() { return content; }
    public String getWavFilePath() { return wavFilePath; }
    public String getSREngineAMPath() { return srEngineAMPath; }
    public String getSREngineLMPath() { return srEngineLMPath; }
    public String getLMPath() { return lmPath; }
    public String getSREngineRegion() { return srEngineRegion; }
    public String getSREngineKeyStr() { return srEngineKeyStr; }
    public float getEpdTime() { return epdTime; }
    public int getAudioSource() { return audioSource; }
}
