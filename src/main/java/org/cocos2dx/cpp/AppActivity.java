package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.cpp.SpeakingPractice.SpeakingPractice;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It creates the SpeakingPractice that the game drives through
 * getSpeakingPractice().
 */
public class AppActivity extends Cocos2dxActivity {
    private static SpeakingPractice sSpeakingPractice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sSpeakingPractice = new SpeakingPractice(this);
    }

    public static SpeakingPractice getSpeakingPractice() {
        return sSpeakingPractice;
    }
}
