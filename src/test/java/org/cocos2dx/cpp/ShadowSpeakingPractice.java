/*
 * Replaces SpeakingPractice's native callback under Robolectric so that tests see what the game
 * would receive. Each call becomes an Event in one static queue, together with the name of the
 * calling thread. Because the queue is static, it persists from test to test, so
 * SpeakingPracticeTest clears it in setUp.
 */
package org.cocos2dx.cpp;

import org.cocos2dx.cpp.SpeakingPractice.SpeakingPractice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the game's native (C++) side: records each event that SpeakingPractice sends to
 * nativeExecuteSpeakingPracticeCallback.
 */
@Implements(SpeakingPractice.class)
public class ShadowSpeakingPractice {
    /**
     * The queue is unbounded and thread-safe, so callbacks from any thread add to it without
     * blocking while a test polls with a timeout.
     */
    public static final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    public static class Event {
        public final int type;
        public final float value;
        public final String message;
        public final String orgString;
        /**
         * This is read while the Event is built, which happens inside the callback, so it names
         * the thread that made the call.
         */
        public final String thread = Thread.currentThread().getName();

        Event(int type, float value, String message, String orgString) {
            this.type = type;
            this.value = value;
            this.message = message;
            this.orgString = orgString;
        }

        @Override
        public String toString() {
            return type + "(" + value + ", \"" + message + "\", \"" + orgString + "\")";
        }
    }

    @Implementation
    protected static void nativeExecuteSpeakingPracticeCallback(int type, float volume, String message, String orgString) {
        events.add(new Event(type, volume, message, orgString));
    }
}
