/*
 * Drives SpeakingPractice end to end under Robolectric. Once per class, espeak-ng says "hello
 * world", sox turns it into headerless 16000 Hz mono 16-bit PCM, and a two-word dictionary is cut
 * from the pocketsphinx model's. Each test installs a paced microphone with feed and starts a
 * session built by param. It then waits with eventsUntil for the callbacks that
 * ShadowSpeakingPractice captures, and checks the saved WAV with wavDataLength. The host needs
 * espeak-ng, sox and the pocketsphinx en-us model at MODEL.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.cpp.ShadowSpeakingPractice.Event;
import org.cocos2dx.cpp.SpeakingPractice.SpeakingPractice;
import org.cocos2dx.cpp.SpeakingPractice.SpeakingPractice.SREngineMethod;
import org.cocos2dx.cpp.SpeakingPractice.SpeakingPractice.SREngineType;
import org.cocos2dx.cpp.SpeakingPractice.SpeakingPractice.SREngineUnit;
import org.cocos2dx.cpp.SpeakingPractice.SpeakingPracticeParam;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Speech practice sessions of AppActivity's SpeakingPractice, fed with speech that espeak-ng says
 * ("hello world") through Robolectric's AudioRecord, paced like a microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakingPracticeTest {
    /**
     * This host folder is the acoustic model, the source of the dictionary lines, and, in the EPD
     * test, the source of the phone language model and its dictionary.
     */
    private static final String MODEL = "/usr/share/pocketsphinx/model/en-us";
    /**
     * These are the callback type codes that the game receives in Event.type; only these ones are
     * checked here.
     */
    private static final int VOLUME = 1, SPEECH_START = 2, SPEECH_END = 3, RECOGNIZED = 4,
            MAX_SILENCE = 7, SPEECH_CANCELED = 10, SPEECH_STOPPED = 11;

    /**
     * It is class-wide, so the speech and dictionary made once in makeSpeechAndDictionary last for
     * every test.
     */
    @ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
    private static byte[] speech;
    private static File dictDir;

    private AppActivity activity;
    private SpeakingPractice practice;

    @BeforeClass
    public static void makeSpeechAndDictionary() throws Exception {
        File wav = tmp.newFile("speech.wav"), raw = tmp.newFile("speech.raw");
        run("espeak-ng", "-v", "en-us", "-w", wav.getPath(), "hello world");
        // The output is 16000 samples per second, one channel, two bytes per sample and no header,
        // which is 32000 bytes per second or 32 per millisecond, the rate that feed and
        // wavDataLength assume.
        run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.getPath());
        speech = Files.readAllBytes(raw.toPath());

        dictDir = tmp.newFolder("dict");
        // This keeps only the hello and world entries, including alternates written as hello(2).
        // The full-match pattern needs a space or parenthesis after the word, so longer words that
        // begin the same way are left out.
        List<String> words = Files.readAllLines(Path.of(MODEL, "cmudict-en-us.dict")).stream()
                .filter(line -> line.matches("(hello|world)[ (].*")).collect(Collectors.toList());
        Files.write(new File(dictDir, "output.dict").toPath(), words);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A nonzero exit fails the class setup with the command in the message; a tool that is not
        // installed makes start throw instead.
        assertEquals(Arrays.toString(command), 0, process.waitFor());
    }

    @Before
    public void setUp() throws Exception {
        // The shadow's queue is static; without clearing it, events left over from an earlier test
        // would be read here.
        ShadowSpeakingPractice.events.clear();
        // A fresh activity replaces AppActivity's static SpeakingPractice, so practice belongs to
        // this test alone.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        practice = AppActivity.getSpeakingPractice();
        // This is a unigram ARPA model over hello and world, which param names as lmPath relative
        // to the files directory. -0.6021 is log10 of 1/4, and <s> gets -99 so it is effectively
        // never chosen as a word.
        Files.writeString(new File(activity.getFilesDir(), "words.arpa").toPath(), String.join("\n",
                "\\data\\", "ngram 1=4", "", "\\1-grams:", "-0.6021 </s>", "-99 <s>",
                "-0.6021 hello", "-0.6021 world", "", "\\end\\", ""));
    }

    @After
    public void tearDown() {
        // The source is static in Robolectric's AudioRecord shadow; clearing it keeps one test's
        // microphone from feeding the next test.
        ShadowAudioRecord.clearSource();
    }

    /**
     * The microphone: silenceMs of silence, then the speech, then silence for good. Each read
     * takes as long as the audio it gives, on the wall clock and on Robolectric's clock, which is
     * the one SpeakingPractice reads.
     */
    private void feed(int silenceMs) {
        // At 32 bytes per millisecond, feed(500) puts 16000 zero bytes ahead of the speech.
        byte[] audio = new byte[silenceMs * 32 + speech.length];
        System.arraycopy(speech, 0, audio, silenceMs * 32, speech.length);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // size / 32 turns bytes into milliseconds, so an 8000-byte read takes 250 ms.
                    // Advancing Robolectric's clock too keeps SpeakingPractice's timing in step
                    // with the audio it has been given.
                    Thread.sleep(size / 32);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(size / 32));
                } catch (InterruptedException e) {
                    // This restores the interrupt flag so a stopping session still sees it; the
                    // read then carries on and returns data.
                    Thread.currentThread().interrupt();
                }
                // The request is zeroed first, so reads past the end, and the tail of the last
                // partial read, give silence.
                Arrays.fill(data, offset, offset + size, (byte) 0);
                if (position < audio.length) {
                    System.arraycopy(audio, position, data, offset, Math.min(size, audio.length - position));
                }
                // position advances by the full request even past the end, so once it passes
                // audio.length every later read is silence; each read reports all size bytes as
                // delivered.
                position += size;
                return size;
            }
        });
    }

    /**
     * Builds an English hello-world session: the model folder as acoustic model, the two-word
     * dictionary folder, words.arpa as language model, and practice.wav in the files directory as
     * the recording. epdTime is the time limit in seconds.
     */
    private SpeakingPracticeParam param(SREngineType type, SREngineMethod method, float epdTime) {
        SpeakingPracticeParam param = new SpeakingPracticeParam();
        param.srEngineType = type;
        param.srEngineMethod = method;
        param.srEngineLang = SpeakingPractice.SREngineLang.ENG;
        param.srEngineAMPath = MODEL;
        param.srEngineLMPath = dictDir.getPath();
        param.lmPath = "words.arpa";
        param.content = "hello world";
        param.wavFilePath = new File(activity.getFilesDir(), "practice.wav").getPath();
        param.epdTime = epdTime;
        // Azure's: any key; the service can't be reached from here.
        param.srEngineKeyStr = "test-key";
        param.srEngineRegion = "westus";
        return param;
    }

    /** The events other than VOLUME that the game receives up to the first of the given type. */
    private static List<Event> eventsUntil(int type) throws InterruptedException {
        List<Event> seen = new ArrayList<>();
        while (true) {
            // Each event is waited for up to 20 seconds, so a session that never reports fails
            // with the events seen so far instead of hanging.
            Event event = ShadowSpeakingPractice.events.poll(20, TimeUnit.SECONDS);
            if (event == null) throw new AssertionError("no event " + type + " after " + seen);
            // Every callback, VOLUME included, must arrive on the thread named GL.
            assertEquals("GL", event.thread);
            // VOLUME events are skipped so the assertions compare only the session's other events.
            if (event.type != VOLUME) seen.add(event);
            if (event.type == type) return seen;
        }
    }

    private static List<Integer> types(List<Event> events) {
        return events.stream().map(e -> e.type).collect(Collectors.toList());
    }

    /** The WAV's PCM length, after checking its 44-byte header. */
    private static int wavDataLength(String path) throws Exception {
        byte[] wav = Files.readAllBytes(Path.of(path));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is the file length minus the 8 bytes of the RIFF id and size fields.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Format 1 is PCM, followed by one channel.
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        // The byte rate is 16000 samples x 1 channel x 2 bytes = 32000.
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        // The data chunk must start at byte 44 and run to the end of the file.
        assertEquals(wav.length - 44, header.getInt(40));
        return wav.length - 44;
    }

    @Test
    public void pocketSphinxStreamRecognizesSpeechAndSavesWav() throws Exception {
        // There is half a second of silence first, so the speech begins after the session is
        // already listening.
        feed(500);
        SpeakingPracticeParam param = param(SREngineType.PocketSphinx, SREngineMethod.Stream, 10);
        practice.startSpeakingPractice(param);
        List<Event> events = eventsUntil(RECOGNIZED);
        assertEquals(Arrays.asList(SPEECH_START, SPEECH_END, RECOGNIZED), types(events));
        Event result = events.get(2);
        assertEquals("hello world", result.message);
        assertEquals("hello world", result.orgString);
        // The WAV holds the leading silence as well as the speech, so its PCM is longer than the
        // speech alone.
        assertTrue(wavDataLength(param.wavFilePath) > speech.length);
    }

    @Test
    public void pocketSphinxTimeLimitGivesPartialHypothesisOrDecodesTheFile() throws Exception {
        // With 200 ms of silence, the one-second limit falls 800 ms after the speech begins; the
        // RECOGNIZED result must at least begin with hello.
        feed(200);
        practice.startSpeakingPractice(param(SREngineType.PocketSphinx, SREngineMethod.Stream, 1));
        Event partial = eventsUntil(RECOGNIZED).stream().filter(e -> e.type == RECOGNIZED).findFirst().get();
        assertTrue(partial.orgString, partial.orgString.startsWith("hello"));

        // A minute of silence means nothing is heard by the one-second limit. The session then
        // reports MAX_SILENCE alone with value -1 and still saves at least one second, 32000
        // bytes, of audio.
        feed(60000);
        SpeakingPracticeParam param = param(SREngineType.PocketSphinx, SREngineMethod.Stream, 1);
        practice.startSpeakingPractice(param);
        List<Event> events = eventsUntil(MAX_SILENCE);
        assertEquals(Arrays.asList(MAX_SILENCE), types(events));
        assertEquals(-1, events.get(0).value, 0);
        assertTrue(wavDataLength(param.wavFilePath) >= 32000);
    }

    @Test
    public void recordingForTheTimeLimitSavesWav() throws Exception {
        // There is no leading silence. The Time method records up to the one-second limit, so the
        // PCM is at least 32000 bytes, and the 3 x 32000 bound allows slack past the limit.
        feed(0);
        SpeakingPracticeParam param = param(SREngineType.Recording, SREngineMethod.Time, 1);
        practice.startSpeakingPractice(param);
        List<Event> events = eventsUntil(RECOGNIZED);
        assertEquals(Arrays.asList(RECOGNIZED), types(events));
        int length = wavDataLength(param.wavFilePath);
        assertTrue(length >= 32000 && length < 3 * 32000);
    }

    @Test
    public void recordingWithEpdEndsAtTheEndOfSpeech() throws Exception {
        // lmPath is resolved against the files directory, so the model's phone language model is
        // copied there. srEngineLMPath is then switched to the model folder, which holds
        // cmudict-en-us.dict.
        Files.copy(Path.of(MODEL, "en-us-phone.lm.bin"), new File(activity.getFilesDir(), "phone.lm.bin").toPath());
        feed(500);
        SpeakingPracticeParam param = param(SREngineType.Recording, SREngineMethod.EPD, 10);
        param.srEngineLMPath = MODEL;
        param.lmPath = "phone.lm.bin";
        practice.startSpeakingPractice(param);
        List<Event> events = eventsUntil(RECOGNIZED);
        assertEquals(Arrays.asList(SPEECH_START, SPEECH_END, RECOGNIZED), types(events));
        // This session ends at the end of speech with a result of value 0 and no text.
        assertEquals(0, events.get(2).value, 0);
        assertEquals("", events.get(2).message + events.get(2).orgString);
        assertTrue(wavDataLength(param.wavFilePath) > speech.length);
    }

    @Test
    public void pauseKeepsRecordingWithoutRecognizing() throws Exception {
        feed(300);
        practice.startSpeakingPractice(param(SREngineType.PocketSphinx, SREngineMethod.Stream, 4));
        // The session is paused straight after start, before any of the 300 ms of silence has been
        // read.
        practice.pauseSpeakingPractice();
        // Ten reads of 0.25 s: the speech has been captured by then.
        for (int i = 0; i < 100 && ShadowSpeakingPractice.events.size() < 10; i++) Thread.sleep(100);
        // While paused, only VOLUME events may arrive, and at least one must, so recording went
        // on.
        assertTrue(ShadowSpeakingPractice.events.stream().allMatch(e -> e.type == VOLUME));
        assertFalse(ShadowSpeakingPractice.events.isEmpty());
        practice.resumeSpeakingPractice();
        // The recognizer heard only silence; at the time limit the saved WAV, speech included, is decoded.
        List<Event> events = eventsUntil(RECOGNIZED);
        assertEquals(Arrays.asList(RECOGNIZED), types(events));
        assertEquals("hello world", events.get(0).orgString);
    }

    @Test
    public void forceStopSavesWavAndTellsTheGame() throws Exception {
        feed(0);
        SpeakingPracticeParam param = param(SREngineType.PocketSphinx, SREngineMethod.Stream, 10);
        practice.startSpeakingPractice(param);
        // This lets about 0.7 s of audio reach the session before the stop.
        Thread.sleep(700);
        practice.forceStopSpeakingPractice();
        List<Event> events = eventsUntil(SPEECH_STOPPED);
        assertEquals(SPEECH_STOPPED, events.get(events.size() - 1).type);
        assertTrue(wavDataLength(param.wavFilePath) > 0);
    }

    @Test
    public void aModelThatCannotBeLoadedLeavesARecordingOnly() throws Exception {
        feed(0);
        SpeakingPracticeParam param = param(SREngineType.PocketSphinx, SREngineMethod.Stream, 1);
        // The temporary root holds no model, so loading fails. The session still records, and it
        // reports nothing but SPEECH_STOPPED even though the one-second limit has passed.
        param.srEngineAMPath = tmp.getRoot().getPath();
        practice.startSpeakingPractice(param);
        Thread.sleep(1500);
        practice.forceStopSpeakingPractice();
        assertEquals(Arrays.asList(SPEECH_STOPPED), types(eventsUntil(SPEECH_STOPPED)));
        assertTrue(wavDataLength(param.wavFilePath) >= 32000);
    }

    @Test
    public void decodesAWavFileAndReportsAMissingOneAsSilence() throws Exception {
        File raw = tmp.newFile(), wav = new File(tmp.getRoot(), "file.wav");
        Files.write(raw.toPath(), speech);
        // Builds a real WAV of the speech with half a second of silence padded on each side.
        run("sox", "-t", "raw", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", raw.getPath(), wav.getPath(), "pad", "0.5", "0.5");
        SpeakingPracticeParam param = param(SREngineType.PocketSphinx, SREngineMethod.File, 10);
        param.wavFilePath = wav.getPath();
        // The File method starts the session and trySpeakingPracticeBasedonFile decodes the WAV
        // that param names. The second call uses the missing path set on this same param.
        practice.startSpeakingPractice(param);
        practice.trySpeakingPracticeBasedonFile();
        assertEquals("hello world", eventsUntil(RECOGNIZED).get(0).orgString);

        param.wavFilePath = new File(tmp.getRoot(), "missing.wav").getPath();
        practice.trySpeakingPracticeBasedonFile();
        List<Event> events = eventsUntil(MAX_SILENCE);
        // A missing file reports MAX_SILENCE with value 0, unlike the -1 of a live session that
        // hears nothing.
        assertEquals(0, events.get(0).value, 0);
    }

    @Test
    public void azurePhonemeReportsTheConnectionFailureThenMaxSilence() throws Exception {
        feed(500);
        // With the Phoneme unit, the failed connection arrives as SPEECH_CANCELED, then the
        // three-second limit ends the session with MAX_SILENCE; the WAV still holds at least three
        // seconds.
        SpeakingPracticeParam param = param(SREngineType.MSAzure, SREngineMethod.Stream, 3);
        param.srEngineUnit = SREngineUnit.Phoneme;
        practice.startSpeakingPractice(param);
        List<Event> events = eventsUntil(MAX_SILENCE);
        assertEquals(Arrays.asList(SPEECH_CANCELED, MAX_SILENCE), types(events));
        assertTrue(wavDataLength(param.wavFilePath) >= 3 * 32000);
    }

    @Test
    public void azureWordHandsOverToPocketSphinxAfterTheConnectionFailure() throws Exception {
        // With the Word unit, the failed connection is not passed to the game. The local
        // recognizer hears the speech after two seconds of silence and reports it as in the
        // pocketsphinx test.
        feed(2000);
        SpeakingPracticeParam param = param(SREngineType.MSAzure, SREngineMethod.Stream, 10);
        param.srEngineUnit = SREngineUnit.Word;
        practice.startSpeakingPractice(param);
        List<Event> events = eventsUntil(RECOGNIZED);
        assertEquals(Arrays.asList(SPEECH_START, SPEECH_END, RECOGNIZED), types(events));
        assertEquals("hello world", events.get(2).orgString);
    }
}
