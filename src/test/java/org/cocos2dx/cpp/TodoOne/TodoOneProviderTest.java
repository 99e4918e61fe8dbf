package org.cocos2dx.cpp.TodoOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import sharedprovider.KeyValueProvider;
import sharedprovider.TimeStampProvider;

/** Both TodoOne classes, through AppActivity's context and the other apps' stand-in providers. */
@RunWith(RobolectricTestRunner.class)
public class TodoOneProviderTest {
    @Before
    public void setUp() throws Exception {
        // The activity must exist before the APIs are called, because they reach the providers
        // through its context.
        Robolectric.buildActivity(AppActivity.class).setup();
        // The authorities are the ones the classes name.
        Robolectric.setupContentProvider(KeyValueProvider.class,
                Uri.parse(constant(TodoOneHomeProviderApi.class, "PROVIDER_URI")).getAuthority());
        // This constant is used as the authority as it stands, while PROVIDER_URI above is parsed
        // for its authority.
        Robolectric.setupContentProvider(TimeStampProvider.class,
                constant(TodoOneProviderApi.class, "TODO_HANGEUL_PROVIDER_NAME"));
    }

    private static String constant(Class<?> type, String name) throws Exception {
        // setAccessible lets the test read constants that are not public; null is the receiver
        // because they are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    @Test
    public void homeProviderKeepsAndReplacesValues() {
        assertEquals("default", TodoOneHomeProviderApi.queryShareDB("LEVEL", "default"));
        TodoOneHomeProviderApi.replaceShareDB("LEVEL", "1");
        // The second write replaces the first value rather than adding another one.
        TodoOneHomeProviderApi.replaceShareDB("LEVEL", "2");
        assertEquals("2", TodoOneHomeProviderApi.queryShareDB("LEVEL", "default"));
    }

    @Test
    public void timerElapsedTimeJoinsTheTimerValues() {
        // With no timer keys stored, the result is null, not an empty string.
        assertNull(TodoOneHomeProviderApi.getTimerElapsedTime());
        TodoOneHomeProviderApi.replaceShareDB("TIMER_ELAPSED_TIME_1", "10");
        TodoOneHomeProviderApi.replaceShareDB("LEVEL", "3");
        TodoOneHomeProviderApi.replaceShareDB("TIMER_ELAPSED_TIME_2", "20");
        // LIKE matches this key regardless of case; the exact-case check leaves it out.
        TodoOneHomeProviderApi.replaceShareDB("timer_elapsed_time_3", "30");
        // Only the two exact-case timer keys count, joined by a comma; LEVEL is skipped.
        assertEquals("10,20", TodoOneHomeProviderApi.getTimerElapsedTime());
    }

    @Test
    public void timeStampsAreEmptyUntilSet() {
        // Stamps that were never set come back as empty strings, unlike getTimerElapsedTime's
        // null.
        assertEquals("", TodoOneProviderApi.getLastPlayTimeStamp());
        assertEquals("", TodoOneProviderApi.getOnDemandDownloadTimeStamp());
        TodoOneProviderApi.setLastPlayTimeStamp("1700000000");
        TodoOneProviderApi.setOnDemandDownloadTimeStamp("1700000500");
        assertEquals("1700000000", TodoOneProviderApi.getLastPlayTimeStamp());
        assertEquals("1700000500", TodoOneProviderApi.getOnDemandDownloadTimeStamp());
    }
}
