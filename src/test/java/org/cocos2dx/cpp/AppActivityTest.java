package org.cocos2dx.cpp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the game's activity launches and sets up what the game and its callers use. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launchesWithContextAndSpeakingPractice() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, Cocos2dxActivity.getContext());
        assertNotNull(AppActivity.getSpeakingPractice());
        System.out.println("AppActivity started: " + activity.getPackageName());
    }
}
