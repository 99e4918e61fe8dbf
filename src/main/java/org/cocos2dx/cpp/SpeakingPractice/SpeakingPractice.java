/*
 * Captures 16 kHz 16-bit mono microphone audio on a worker thread and routes it to a local
 * PocketSphinx decoder, a cloud pronunciation-assessment recognizer from the Speech SDK, or plain
 * recording, depending on the engine type and method in the parameter object.
 * startSpeakingPractice resets state, sets up the recognizers, then starts the AudioRecord loop,
 * which keeps every buffer in memory, reports volume, feeds the active recognizer and enforces the
 * time limit. Outcomes come from recognizer callbacks or from the loop's timeout; each path calls
 * stop(), writes the kept PCM as a WAV file and posts an event code to the GL thread for a native
 * callback. Flags such as mIsRecognized and mForceStop are shared by the recording thread, SDK
 * callback threads and the caller, so later callbacks are ignored once an outcome is reported.
 * When the local decoder has nothing by the timeout, the saved WAV file is decoded again from disk
 * as a fallback.
 */
package org.cocos2dx.cpp.SpeakingPractice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGradingSystem;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGranularity;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.PocketsphinxRecognitionListener;
import edu.cmu.pocketsphinx.PocketsphinxSpeechRecognizer;
import edu.cmu.pocketsphinx.PocketsphinxSpeechRecognizerSetup;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Future;

import org.cocos2dx.cpp.AppActivity;

public class SpeakingPractice
{
    /**
     * Capture format. The WAV header, the Speech SDK push-stream format and the file decoder's
     * sample rate are all derived from these values, so they must change together.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_PER_SAMPLE = 16;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCORDING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Event codes passed as the first argument of the native callback; the native side decides
     * what each one means.
     */
    private static final int EVENT_VOLUME = 1;
    private static final int EVENT_RECOGNIZED = 4;
    private static final int EVENT_NOMATCH = 5;
    private static final int EVENT_RECOGNIZED2 = 6;
    private static final int EVENT_RECOGNIZING = 0;
    private static final int EVENT_RECORDING = 7;
    private static final int EVENT_SPEECH_START = 2;
    private static final int EVENT_SPEECH_END = 3;
    private static final int EVENT_SPEECH_CANCELED = 10;
    private static final int EVENT_SPEECH_STOPPED = 11;
    private static final int EVENT_S3BUCKET = 13;
    private static final int EVENT_MAX_SILENCE = 7;
    private static final int EVENT_MAX_SPEECH = 8;
    private static final int EVENT_WRONG_SPEECH = 9;
    private static final int EVENT_LOG = 12;

    /**
     * Values of mRecognitionState. While paused, the recording loop keeps reading, storing and
     * reporting volume, but stops pushing audio to the recognizers and skips their time-limit
     * checks; the Recording/Time limit still applies.
     */
    private static final int SR_RECOGNITION_START               = 0;
    private static final int SR_RECOGNITION_PAUSE               = 1;

    /**
     * Selects the pipeline: PocketSphinx decodes locally, MSAzure streams to the cloud recognizer
     * (with PocketSphinx also running when the unit is Word), and Recording only captures audio,
     * using PocketSphinx for end-point detection when the method is EPD.
     */
    public enum SREngineType
    {
        None,
        PocketSphinx,
        MSAzure,
        Recording
    }

    public enum SREngineLang
    {
        None,
        KOR,
        ENG,
    }

    /**
     * Stream, EPD and Time start microphone capture in startSpeakingPractice; File starts no
     * capture and only logs.
     */
    public enum SREngineMethod
    {
        None,
        Stream,
        File,
        EPD, //Epd에 의한 녹음
        Time,
    }

    /**
     * Picks the pronunciation-assessment granularity for the cloud recognizer; Word together with
     * MSAzure also turns on the on/off mode with a local fallback.
     */
    public enum SREngineUnit
    {
        None,
        Phoneme,
        Word
    }
    public enum SREngineMode
    {
        None,
        WordShadowing,
        WordSelection,
        SentenceShadowing,
        SentenceSelection
    }

    private AppActivity mActivity;
    private AudioRecord mAudioRecorder;
    private Thread mThread;
    /**
     * Read buffer reused for every AudioRecord read; its size is the device's minimum buffer size
     * from initAudioRecord.
     */
    private byte[] mBuffer;
    /**
     * Every buffer read since the last initAudioRecord, each trimmed to its read length. initAll
     * leaves it intact, so the WAV file can still be written after stop().
     */
    private ArrayList<byte[]> mPcmData = new ArrayList<byte[]>();
    private SpeechRecognizer mMSAzureSpeechRecognizer = null;
    private PushAudioInputStream mMSAzurePushStream = null;
    private Future<Void> mMSAzureAsyncTask;
    private PocketsphinxSpeechRecognizer mPocketSphinxSpeechRecognizer = null;
    /**
     * Set only after capture has started; startSpeakingPractice does nothing while it is true, and
     * initAll clears it.
     */
    private boolean mIsRecoding = false;
    /**
     * Set once an outcome is taken; the recording loop exits and the local listener callbacks
     * return when it is true.
     */
    private boolean mIsRecognized = false;
    /**
     * True for MSAzure with the Word unit. PocketSphinx then runs beside the cloud recognizer, but
     * its callbacks and timeout are ignored until mIsOnLineFailed is set by a cloud connection
     * failure.
     */
    private boolean mIsOnOffMode = false;
    private boolean mIsOnLineFailed = false;
    private boolean mForceStop = false;
    /**
     * Wall-clock milliseconds when capture started; every time limit in the loop is measured from
     * it.
     */
    private long mStartTime;
    private long mSpeechEndTime;
    SpeakingPracticeParam mParam;
    /**
     * Latest local partial hypothesis and its score, read by the loop when the time limit ends a
     * local session.
     */
    private String partialResult = "";
    private int partialScore = 0;

    private int mRecognitionState = SR_RECOGNITION_START;

    /**
     * Only the recording loop reads this state; recognizers already running are not paused
     * themselves.
     */
    public void pauseSpeakingPractice()
    {
        mRecognitionState = SR_RECOGNITION_PAUSE;
    }
    public void resumeSpeakingPractice()
    {
        mRecognitionState   = SR_RECOGNITION_START;
    }

    public SpeakingPractice(AppActivity act)
    {
        mActivity = act;
    }

    /**
     * Callbacks from the local recognizer. Each result-related callback returns early after a
     * forced stop or a taken outcome, and in on/off mode until the cloud connection has failed.
     */
    PocketsphinxRecognitionListener mPocketSphinxListener = new PocketsphinxRecognitionListener()
    {
        @Override
        public void onBeginningOfSpeech()
        {
            Log.i("speakdev", "onBeginningSpeech");
            if(mForceStop == true || mIsRecognized == true)
            {
                return;
            }
            // In on/off mode the cloud recognizer reports speech start and end, so the local
            // events are dropped unless it has failed.
            if(mIsOnOffMode == true && mIsOnLineFailed == false)
            {
                return;
            }

            mSpeechEndTime = 0;

            if(mActivity != null)
                mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_SPEECH_START));
        }

        @Override
        public void onEndOfSpeech()
        {
            Log.i("speakdev", "onEndSpeech");
            if(mForceStop == true || mIsRecognized == true)
            {
                return;
            }
            if(mIsOnOffMode == true && mIsOnLineFailed == false)
            {
                return;
            }

            mSpeechEndTime = System.currentTimeMillis();

            if(mActivity != null)
                mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_SPEECH_END));
        }

        @Override
        public void onPartialResult(Hypothesis hypothesis)
        {
            // Not guarded by the mode flags: partial hypotheses are stored in every mode, so a
            // timeout after a cloud failure can still report them.
            if (hypothesis != null)
            {
                partialResult = hypothesis.getHypstr();
                partialScore = hypothesis.getBestScore();
                Log.i("speakdev", "onPartialResult:" + partialResult + ", score:" + partialScore);
            }
        }

        @Override
        public void onResult(Hypothesis hypothesis)
        {
            Log.i("speakdev", "onResult");
            if(mForceStop == true || mIsRecognized == true)
            {
                return;
            }

            if(mIsOnOffMode == true && mIsOnLineFailed == false)
            {
                return;
            }

            // onResult acts only while the recognizer field is set; initAll cancels and clears it,
            // so results arriving after a stop are dropped.
            if(mPocketSphinxSpeechRecognizer != null)
            {
                // stop() runs initAll, which clears mIsRecognized and the partial result, so the
                // flag is set again below and the text is taken from the callback argument.
                stop();

                // The WAV file is written before the event is posted, so it exists by the time the
                // native callback runs.
                saveToWavFile();
                mIsRecognized = true;

                // Time and EPD sessions only record, so the outcome carries score 0 and no text.
                if(mParam.getSREngineMethod() == SREngineMethod.Time ||
                        mParam.getSREngineMethod() == SREngineMethod.EPD)
                {
                    Log.i("speakdev", "onResult Time or EPD");
                    mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_RECOGNIZED, 0, "", ""));
                    return;
                }

                if (hypothesis != null)
                {
                    String recogResult = hypothesis.getHypstr();
                    int score = hypothesis.getBestScore();
                    Log.i("speakdev", "onResult RECOGNIZED" + recogResult + ", "  + score);
                    if(mActivity != null)
                        mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_RECOGNIZED, score, mParam.getContent(), recogResult));
                }
                else
                {
                    Log.i("speakdev", "onResult NOMATCH??");
                    if(mActivity != null)
                        mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_NOMATCH, -1, mParam.getContent(), ""));
                }
            }
        }

        @Override
        public void onError(Exception e)
        {
            Log.d("PocketSphinx", "onError:" + e.getMessage());
        }

        @Override
        public void onTimeout()
        {
            Log.d("PocketSphinx", "onTimeout");
        }
    };

    /**
     * Writes a 44-byte PCM WAV header followed by every buffer in mPcmData, in order, to the path
     * from mParam, which must therefore be set. Returns false on an IOException and true
     * otherwise. With no buffered audio the file holds only the header with a data size of 0.
     * Example: 2 s of audio is 64000 bytes, giving a RIFF size of 64036 and a data size of 64000.
     */
    public boolean saveToWavFile()
    {
        DataOutputStream dataOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fileOutputStream = null;

        long allAudioLength = 0;
        long sampleRate = SAMPLE_RATE;
        long channels = 1;
        // 16 bits × 16000 samples × 1 channel / 8 = 32000 bytes per second.
        long byteRate = BIT_PER_SAMPLE * SAMPLE_RATE * channels /8;
        long RIFFSize= 0;
        long FormatSize = 16;
        long format = 1;
        long BitPerSample = BIT_PER_SAMPLE;
        long dataSize = 0;
        try
        {
            for(int i=0;i<mPcmData.size(); i++)
            {
                allAudioLength += mPcmData.get(i).length;
            }

            // The 36 bytes are what follows the RIFF size field before the samples: "WAVE" (4),
            // the fmt chunk header and body (8 + 16), and the data chunk header (8).
            RIFFSize = 36 + allAudioLength;
            dataSize = allAudioLength;

            fileOutputStream = new FileOutputStream(new File(mParam.getWavFilePath()));
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            dataOutputStream = new DataOutputStream(bufferedOutputStream);

            dataOutputStream.writeBytes("RIFF");
            // Header fields are little-endian, so they go through the byte-array helpers rather
            // than DataOutputStream's big-endian writeInt/writeShort.
            dataOutputStream.write(intToByteArray((int) RIFFSize), 0, 4);
            dataOutputStream.writeBytes("WAVE");
            dataOutputStream.writeBytes("fmt ");
            dataOutputStream.write(intToByteArray((int) FormatSize), 0, 4);
            dataOutputStream.write(shortToByteArray((short) format), 0, 2);
            dataOutputStream.write(shortToByteArray((short) channels), 0, 2);
            dataOutputStream.write(intToByteArray((int) sampleRate), 0, 4);
            dataOutputStream.write(intToByteArray((int) byteRate), 0, 4);
            // Block align: 1 channel × 16 bits / 8 = 2 bytes per sample frame.
            dataOutputStream.write(shortToByteArray((short) (channels * BIT_PER_SAMPLE / 8)), 0, 2);
            dataOutputStream.write(shortToByteArray((short) BitPerSample), 0, 2);
            dataOutputStream.writeBytes("data");
            dataOutputStream.write(intToByteArray((int) dataSize), 0, 4);
            for (int i = 0; i < mPcmData.size(); i++)
            {
                dataOutputStream.write(mPcmData.get(i));
            }
            dataOutputStream.flush();
            // Closing the outer stream also closes the buffered and file streams it wraps; on an
            // exception only the file stream is closed.
            dataOutputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            try
            {
                if(fileOutputStream != null)
                    fileOutputStream.close();
            }
            catch (IOException closeException)
            {
                closeException.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Turns little-endian PCM bytes into 16-bit samples; bytesRead / 2 drops an odd trailing byte.
     * Example: bytes 0x34, 0x12 become the sample 0x1234.
     */
    private short[] encodeToSample(byte[] audioData, int bytesRead)
    {
        byte first, second;
        int length = bytesRead / 2;
        short[] encodedAudioData = new short[length];
        byte[] b = new byte[2];

        for (int i = 0; i < length; i++)
        {
            first = audioData[i * 2];
            second = audioData[i * 2 + 1];
            b[0] = first;
            b[1] = second;
            encodedAudioData[i] = bytesToShort(b);
        }
        return encodedAudioData;
    }

    /**
     * The first byte is the low byte, matching AudioRecord's 16-bit PCM layout.
     */
    private short bytesToShort(byte[] bytes)
    {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(bytes[0]);
        bb.put(bytes[1]);
        return bb.getShort(0);
    }

    /**
     * Holds the same class-wide lock the recording loop holds across each iteration, so another
     * thread cannot release the recorder in the middle of a read; calls from inside the loop
     * re-enter the lock. Clearing mThread makes the loop's next check fail, so it exits. Ends with
     * initAll, which also releases the recognizers.
     */
    private void stop()
    {
        Log.i("speakdev", "stop");
        synchronized (AudioRecord.class)
        {
            this.mIsRecoding = false;
            if( mThread != null)
            {
                mThread.interrupt();
                mThread = null;
            }

            if (mAudioRecorder != null)
            {
                mAudioRecorder.stop();
                mAudioRecorder.release();
                mAudioRecorder = null;
            }

            initAll();
        }
    }

    /**
     * Resets every session flag and releases both recognizers, leaving mParam and the buffered PCM
     * in place. Runs at the start of each session and from every stop().
     */
    private void initAll()
    {
        Log.i("speakdev2", "initAll");
        mIsRecoding = false;
        mIsRecognized = false;
        mForceStop = false;
        mIsOnOffMode = false;
        mIsOnLineFailed = false;
        mStartTime = 0;
        mSpeechEndTime = 0;
        partialResult = "";
        partialScore = 0;

        // The push stream is closed before recognition is stopped. References are dropped without
        // waiting for the async stop; the recognizer is closed on its own thread once the stop has
        // finished, since the SDK refuses to close it while a stop runs, and this may run inside
        // one of its event handlers.
        if(mMSAzurePushStream != null)
        {
            mMSAzurePushStream.close();
            mMSAzurePushStream = null;
        }
        if(mMSAzureSpeechRecognizer != null)
        {
            final SpeechRecognizer recognizer = mMSAzureSpeechRecognizer;
            final Future<Void> stopTask = recognizer.stopContinuousRecognitionAsync();
            new Thread(() -> {
                try
                {
                    stopTask.get();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                recognizer.close();
            }).start();
            mMSAzureSpeechRecognizer = null;
        }

        // Callbacks test this field for null before acting, so clearing it stops any further local
        // results from being reported.
        if(mPocketSphinxSpeechRecognizer != null)
        {
            mPocketSphinxSpeechRecognizer.cancel();
            mPocketSphinxSpeechRecognizer = null;
        }
        Log.i("speakdev", "initAll - fin");
    }

    /**
     * Builds the acoustic-model path from the base path plus a language folder (no folder for
     * None). Recording/EPD uses the full CMU dictionary with an allphone search; every other case
     * uses output.dict with an n-gram search. The language-model file comes from the app's files
     * directory. If setup throws, it logs and returns with the field null, so the loop pushes
     * nothing to it.
     */
    private void initPocketSphinxRecognition()
    {
        Log.i("speakdev", "initPocketSphinx");
        mIsRecognized = false;

        String model = mParam.getSREngineAMPath();

        if(mParam.getSREngineLang() == SREngineLang.ENG )
        {
            model += "/en-us";
        }
        else if(mParam.getSREngineLang() == SREngineLang.KOR)
        {
            model += "/ko-kr";
        }
        Log.i("speakdev", "initPocketSphinx:model : " + model);

        String dictionaryPath = "";
        if(mParam.getSREngineType() == SREngineType.Recording && mParam.getSREngineMethod() == SREngineMethod.EPD)
        {
            dictionaryPath = mParam.getSREngineLMPath() + "/cmudict-en-us.dict";
        }
        else
        {
            dictionaryPath = mParam.getSREngineLMPath() + "/output.dict";
        }
        Log.i("speakdev", "initPocketSphinx:dictPath : " + dictionaryPath);

        try
        {
            mPocketSphinxSpeechRecognizer = PocketsphinxSpeechRecognizerSetup.defaultSetup()
                    .setAcousticModel(new File(model))
                    .setDictionary(new File(dictionaryPath))
                    .setRawLogDir(mActivity.getFilesDir()).setInteger("-vad_postspeech", 50)
                    .setInteger("-vad_prespeech", 20)
                    .setInteger("-vad_startspeech", 20)
                    .setFloat("-vad_threshold", 3.0)
                    .getRecognizer();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("speakdev", "initPocketSphinx EXCEPTION : " +  e.getMessage());
            return;
        }

        // The listener must be attached before listening starts so no callback is missed.
        mPocketSphinxSpeechRecognizer.addListener(mPocketSphinxListener);

        String ngramPath = mActivity.getFilesDir() + File.separator + mParam.getLMPath();
        Log.i("speakdev", "initPocketSphinx:ngram : " + ngramPath);
        File ngramLM = new File(ngramPath);

        if(mParam.getSREngineType() == SREngineType.Recording && mParam.getSREngineMethod() == SREngineMethod.EPD)
        {
            Log.i("speakdev", "initPocketSphinx: addAllphoneSearch");
            // Both branches register the search under the name "menu", which startListening then
            // activates.
            mPocketSphinxSpeechRecognizer.addAllphoneSearch("menu", ngramLM);
        }
        else
        {
            Log.i("speakdev", "initPocketSphinx: addNgramSearch");
            mPocketSphinxSpeechRecognizer.addNgramSearch("menu", ngramLM);
        }

        Log.i("speakdev", "startListening");
        // Audio reaches this recognizer through pushSpeechStream calls from the recording loop.
        mPocketSphinxSpeechRecognizer.startListening("menu");
        Log.i("speakdev", "startListening-fin");
    }

    /**
     * Creates the cloud recognizer fed from a push stream, with pronunciation assessment against
     * mParam's content, and attaches its handlers before starting continuous recognition. The
     * end-silence timeout property is set from the same EPD value the loop uses for its time
     * limit.
     */
    private void initMSAzureRecognition()
    {
        Log.i("speakdev", "initMSAzureRecognition : region:" + mParam.getSREngineRegion() + ", timeout:" + mParam.getEpdTime());
        SpeechConfig speechConfig = SpeechConfig.fromSubscription(mParam.getSREngineKeyStr(), mParam.getSREngineRegion());
        speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, ""+mParam.getEpdTime());

        // Matches the capture format, so raw buffers from the loop can be written to the push
        // stream unchanged.
        AudioStreamFormat audioStreamFormat = AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE, (short)BIT_PER_SAMPLE, (short) 1);
        mMSAzurePushStream = AudioInputStream.createPushStream(audioStreamFormat);
        AudioConfig audioConfig = AudioConfig.fromStreamInput(mMSAzurePushStream);

        // Phoneme granularity unless the unit is Word; the grading is on a hundred-point scale,
        // and the final true turns on miscue detection.
        PronunciationAssessmentGranularity pronunciationGranularity = PronunciationAssessmentGranularity.Phoneme;
        if(mParam.getSREngineUnit() == SREngineUnit.Word)
        {
            pronunciationGranularity = PronunciationAssessmentGranularity.Word;
        }

        PronunciationAssessmentConfig pronunciationAssessmentConfig = new PronunciationAssessmentConfig(mParam.getContent(),
                PronunciationAssessmentGradingSystem.HundredMark,
                pronunciationGranularity,
                true);

        mMSAzureSpeechRecognizer = new SpeechRecognizer(speechConfig, audioConfig);

        pronunciationAssessmentConfig.setReferenceText(mParam.getContent());
        pronunciationAssessmentConfig.applyTo(mMSAzureSpeechRecognizer);
        // The recognizer keeps what it needs of the configs.
        speechConfig.close();
        audioConfig.close();
        pronunciationAssessmentConfig.close();

        mMSAzureSpeechRecognizer.recognizing.addEventListener(((o, event) -> {
            final String s = event.getResult().getText();
            Log.i("speakdev", "MSAzure recognizing : " + s);
        }));

        // Only the first recognized event that is not after a forced stop is reported; the outcome
        // is the accuracy score plus the recognized text and the service's JSON result.
        mMSAzureSpeechRecognizer.recognized.addEventListener((o, event) -> {
            Log.i("speakdev", "MSAzure recognized------");
            if(mIsRecognized == false && mForceStop == false)
            {
                mIsRecognized = true;
                stop();
                // Set again, because stop() runs initAll(), which clears it, and continuous
                // recognition stops asynchronously, so further recognized events can follow.
                mIsRecognized = true;

                saveToWavFile();

                // Any other reason, such as no match, is reported as EVENT_NOMATCH without text.
                if (event.getResult().getReason() == ResultReason.RecognizedSpeech)
                {
                    final String text = event.getResult().getText();
                    final String recognitionResultJsonString = event.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
                    Log.i("speakdev", "MSAzure recognized : " + text);
                    Log.i("speakdev", "MSAzure recognized : " + recognitionResultJsonString);

                    PronunciationAssessmentResult pronunciationAssessmentResult = PronunciationAssessmentResult.fromResult(event.getResult());
                    float score = pronunciationAssessmentResult.getAccuracyScore().floatValue();
                    if(mActivity != null)
                        mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_RECOGNIZED, score, text, recognitionResultJsonString));
                }
                else
                {
                    if(mActivity != null)
                        mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_NOMATCH));
                }
            }
        });

        mMSAzureSpeechRecognizer.speechStartDetected.addEventListener(((o, speechStartDetectedEventArgs) -> {
            if(mActivity != null)
                mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_SPEECH_START));

        }));
        // Speech end also asks the recognizer to stop continuous recognition; the null check
        // covers a recognizer already released by initAll.
        mMSAzureSpeechRecognizer.speechEndDetected.addEventListener(((o, speechEndDetectedEventArgs) -> {
            if(mActivity != null)
                mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_SPEECH_END));

            if(mMSAzureSpeechRecognizer != null)
                mMSAzureSpeechRecognizer.stopContinuousRecognitionAsync();
        }));

        // Only connection failures are acted on; other cancellations are just logged. In on/off
        // mode the failure sets mIsOnLineFailed, which stops writes to the push stream and lets
        // the local recognizer's callbacks and timeout take over; otherwise the game is told
        // through EVENT_SPEECH_CANCELED.
        mMSAzureSpeechRecognizer.canceled.addEventListener((o, event) -> {
            Log.i("speakdev", "MSAzure canceled");
            if(mActivity != null && event.getErrorCode() == CancellationErrorCode.ConnectionFailure)
            {
                Log.i("speakdev", "MSAzure canceled - Connection failure");
                if(mIsOnOffMode == true)
                {
                    mIsOnLineFailed = true;
                    Log.i("speakdev", "MSAzure canceled - Connection failure - mIsOnLineFailed = true");
                }
                else
                {
                    Log.i("speakdev", "MSAzure canceled - Connection failure - Notice to Game");
                    mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_SPEECH_CANCELED));
                }
            }
        });

        mIsRecognized = false;
        mMSAzureAsyncTask = mMSAzureSpeechRecognizer.startContinuousRecognitionAsync();
    }

    /**
     * Opens a 16 kHz mono 16-bit recorder, throwing a RuntimeException if the device cannot, and
     * starts the read loop thread. Only MIC, CAMCORDER and VOICE_RECOGNITION are accepted as
     * sources; any other value falls back to MIC. Clearing mPcmData here makes each WAV file hold
     * only its own session's audio.
     */
    private void initAudioRecord()
    {
        Log.i("speakdev", "initAudioRecord");
        int minbuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCORDING);
        if (minbuffer == AudioRecord.ERROR_BAD_VALUE)
        {
            throw new RuntimeException("This device doesn't support 16khz 16bit mono pcm format recording");
        }

        int audioSource = mParam.getAudioSource();
        if( mParam.getAudioSource() != MediaRecorder.AudioSource.MIC &&
            mParam.getAudioSource() != MediaRecorder.AudioSource.CAMCORDER &&
            mParam.getAudioSource() != MediaRecorder.AudioSource.VOICE_RECOGNITION)
        {
            audioSource = MediaRecorder.AudioSource.MIC;
        }
        mAudioRecorder = new AudioRecord(audioSource, SAMPLE_RATE, CHANNEL, ENCORDING, minbuffer);
        if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
        {
            mAudioRecorder.release();
            mAudioRecorder = null;
            throw new RuntimeException("This device doesn't support 16khz 16bit mono pcm format for recording");
        }
        // Each read fills at most this many bytes; for example 1280 bytes are 640 samples, or 40
        // ms at 16 kHz, and stop() called from another thread may wait that long for the lock.
        mBuffer = new byte[minbuffer];
        mPcmData.clear();
        mAudioRecorder.startRecording();
        // Reads audio until stopped or recognized, feeding the active recognizer and checking the time limit
        this.mThread = new Thread(() ->
         {
             while (true)
             {
                 synchronized (AudioRecord.class)
                 {
                     // The loop ends once stop() has cleared mThread or the thread has been
                     // interrupted.
                     if ((this.mThread != null) && !this.mThread.isInterrupted())
                     {
                         if(this.mIsRecognized == true)
                         {
                             break;
                         }

                         int datalength = this.mAudioRecorder.read(this.mBuffer, 0, this.mBuffer.length);

                         if (this.mBuffer != null && datalength > 0 && this.mBuffer.length > 0)
                         {
                             short[] encodeData = encodeToSample(this.mBuffer, datalength);

                             // Volume is the mean absolute amplitude scaled to 0..1. Example:
                             // samples 16384 and -16384 give 0.5 each, so the volume is 0.5.
                             float sum = 0;
                             for (int i = 0; i < encodeData.length; i++)
                             {
                                 sum += Math.abs(encodeData[i] / 32768f);
                             }
                             float volume = sum / encodeData.length;

                             long currentTime = System.currentTimeMillis();

                            if(mActivity != null)
                                this.mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_VOLUME, volume));

                            // A copy is kept because mBuffer is overwritten by the next read.
                            mPcmData.add(Arrays.copyOf(this.mBuffer, datalength));
                            // Local decoding (PocketSphinx, or Recording/EPD): when no callback
                            // has ended the session within the EPD time (in seconds, e.g. 5 gives
                            // 5000 ms), the last partial hypothesis decides the outcome.
                            if (this.mParam.getSREngineType() == SREngineType.PocketSphinx ||
                                (this.mParam.getSREngineType() == SREngineType.Recording && this.mParam.getSREngineMethod() == SREngineMethod.EPD) )
                            {
                                if (this.mPocketSphinxSpeechRecognizer != null && mIsRecognized == false && mRecognitionState != SR_RECOGNITION_PAUSE)
                                {
                                    mPocketSphinxSpeechRecognizer.pushSpeechStream(this.mBuffer, datalength);
                                    if(currentTime-mStartTime > (int)mParam.getEpdTime()*1000)
                                    {
                                        // Copied before stop(), because initAll clears
                                        // partialResult and partialScore.
                                        String localResult = partialResult;
                                        int localScore = partialScore;
                                        stop();

                                        saveToWavFile();

                                        Log.i("speakdev", "saveToWavFile" + localResult);
                                        if(mActivity != null)
                                        {
                                            if(localResult.length() >0)
                                            {
                                                this.mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_RECOGNIZED, localScore, mParam.getContent(), localResult));
                                                Log.i("speakdev", "runOnGLThread EVENT_RECOGNIZED");
                                            }
                                            else
                                            {
                                                // With no partial text, the saved WAV file is
                                                // decoded again on this thread; that call posts
                                                // EVENT_RECOGNIZED or EVENT_MAX_SILENCE itself.
                                                trySpeakingPracticeBasedonFile();
                                                Log.i("speakdev", "runOnGLThread EVENT_MAX_SILENCE");
                                            }
                                        }
                                        break;
                                    }

                                }
                            }

                            // On/off mode always feeds the local recognizer while not paused, but
                            // applies the local time limit only after the cloud connection has
                            // failed; until then the cloud recognizer decides.
                            if (this.mIsOnOffMode == true && this.mIsRecognized == false)
                            {
                                if(this.mPocketSphinxSpeechRecognizer != null && mIsRecognized == false && mRecognitionState != SR_RECOGNITION_PAUSE)
                                {
                                    this.mPocketSphinxSpeechRecognizer.pushSpeechStream(this.mBuffer, datalength);

                                    if(this.mIsOnLineFailed == true)
                                    {
                                        if (currentTime - this.mStartTime > (int) this.mParam.getEpdTime() * 1000)
                                        {
                                            String localResult = this.partialResult;
                                            int localScore = this.partialScore;
                                            stop();

                                            this.saveToWavFile();

                                            if (mActivity != null)
                                            {
                                                if(localResult.length() > 0)
                                                {
                                                    this.mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_RECOGNIZED, localScore, mParam.getContent(), localResult));
                                                }
                                                else
                                                {
                                                    this.mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_MAX_SILENCE));
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            // Cloud recognition: audio is written to the push stream until a
                            // connection failure; if no recognized event has ended the session
                            // within the EPD time, the session ends with EVENT_MAX_SILENCE.
                            if(this.mParam.getSREngineType() == SREngineType.MSAzure && mIsRecognized == false)
                            {
                                if (this.mMSAzurePushStream != null && mIsOnLineFailed == false && mRecognitionState != SR_RECOGNITION_PAUSE)
                                {
                                    this.mMSAzurePushStream.write(this.mBuffer);

                                    if((currentTime-mStartTime) > (mParam.getEpdTime()*1000))
                                    {
                                        stop();
                                        saveToWavFile();

                                        if(mActivity != null)
                                        {
                                            this.mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_MAX_SILENCE));
                                        }
                                        break;
                                    }
                                }
                            }

                            // Timed recording ends with EVENT_RECOGNIZED carrying no score or
                            // text. There is no break here; the loop exits on the next iteration
                            // because stop() cleared mThread.
                            if(this.mParam.getSREngineType() == SREngineType.Recording && this.mParam.getSREngineMethod() == SREngineMethod.Time)
                            {
                                if ( (currentTime-mStartTime) > (mParam.getEpdTime()*1000))
                                {
                                    stop();
                                    saveToWavFile();

                                    if(mActivity != null)
                                    {
                                        this.mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_RECOGNIZED));
                                    }
                                }
                            }
                         }
                     }
                     else
                     {
                         break;
                     }
                 }
             }
         }
        );
        this.mThread.start();
    }

    /**
     * Starts a session unless one is recording, replacing mParam before that check. Order: reset
     * state, decide on/off mode, set up the local recognizer (PocketSphinx, Recording/EPD or
     * on/off mode), set up the cloud recognizer (MSAzure), then start capture for Stream, EPD or
     * Time. mStartTime is set only after capture setup, so the time limit counts from then. If
     * initAudioRecord throws, the exception reaches the caller and mIsRecoding stays false.
     */
    public void startSpeakingPractice(SpeakingPracticeParam param)
    {
        Log.i("speakdev", "startSpeakingPractice");

        mParam = param;
        if(mIsRecoding == false && mActivity != null)
        {
            Log.i("speakdev", "startSpeakingPractice 1");
            initAll();

            if ( mParam.getSREngineType() == SREngineType.MSAzure &&
                    mParam.getSREngineUnit() == SREngineUnit.Word)
            {
                mIsOnOffMode = true;
                Log.i("speakdev", "startSpeakingPractice - isOnOffMode = true");
            }
            Log.i("speakdev", "startSpeakingPractice 2");

            if( this.mParam.getSREngineType() == SREngineType.PocketSphinx ||
                ( this.mParam.getSREngineType() == SREngineType.Recording && this.mParam.getSREngineMethod() == SREngineMethod.EPD) ||
                mIsOnOffMode == true)
            {
                long startTime = System.currentTimeMillis();
                Log.i("speakdev", "initPocketSphinx start:" + startTime);
                initPocketSphinxRecognition();
                Log.i("speakdev", "initPocketSphinx fin:" + (System.currentTimeMillis()-startTime));
            }

            Log.i("speakdev", "startSpeakingPractice 3");

            if(this.mParam.getSREngineType() == SREngineType.MSAzure)
            {
                initMSAzureRecognition();
            }

            Log.i("speakdev", "startSpeakingPractice 4 " + mParam.getSREngineMethod());
            if(mParam.getSREngineMethod() == SREngineMethod.Stream
                    || mParam.getSREngineMethod() == SREngineMethod.EPD //Slient 인식에 의한 녹음
                    || mParam.getSREngineMethod() == SREngineMethod.Time )
            {
                Log.i("speakdev", "startSpeakingPractice  - Method.Time?");
                long startTime = System.currentTimeMillis();
                Log.i("speakdev", "initAudioRecord start:" + startTime);
                initAudioRecord();
                Log.i("speakdev", "initAudioRecord fin:" + (System.currentTimeMillis()-startTime));

                mStartTime = System.currentTimeMillis();
                mIsRecoding = true;
            }
            else if(mParam.getSREngineMethod() == SREngineMethod.File)
            {
                Log.i("speakdev", "startSpeakingPractice  - Method. FILE??");
            }
            Log.i("speakdev", "startSpeakingPractice  - fin");
        }
    }

    /**
     * Ends the session at once from the caller's side, saves whatever audio was captured so far,
     * and posts EVENT_SPEECH_STOPPED.
     */
    public void forceStopSpeakingPractice()
    {
        mForceStop = true;
        stop();
        // Set again, because stop() runs initAll(), which clears it; events still pending are
        // then ignored until the next start.
        mForceStop = true;
        saveToWavFile();

        if(mActivity != null)
            mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_SPEECH_STOPPED));
    }

    /**
     * Decodes the saved WAV file with a fresh local decoder and posts the outcome. Model and
     * dictionary paths follow the same rules as initPocketSphinxRecognition, but the search is
     * always the n-gram model from the app's files directory. The file is read in 4096-byte chunks
     * as little-endian samples after its header. Text found gives EVENT_RECOGNIZED with the best
     * score; no text gives EVENT_MAX_SILENCE with -1, and a file error gives EVENT_MAX_SILENCE
     * with 0. The decoder is deleted on each of these paths.
     */
    public void trySpeakingPracticeBasedonFile()
    {
        Log.i("speakdev", "trySpeakingPracticeBasedOnFile ");
        String model = mParam.getSREngineAMPath();

        if(mParam.getSREngineLang() == SREngineLang.ENG )
        {
            model += "/en-us";
        }
        else if(mParam.getSREngineLang() == SREngineLang.KOR)
        {
            model += "/ko-kr";
        }
        Log.i("speakdev", "initPocketSphinx:model : " + model);

        String dictionaryPath = "";
        if(mParam.getSREngineType() == SREngineType.Recording && mParam.getSREngineMethod() == SREngineMethod.EPD)
        {
            dictionaryPath = mParam.getSREngineLMPath() + "/cmudict-en-us.dict";
        }
        else
        {
            dictionaryPath = mParam.getSREngineLMPath() + "/output.dict";
        }

        Config config = Decoder.defaultConfig();
        // The rate the audio was captured at.
        config.setFloat("-samprate", SAMPLE_RATE);
        config.setString("-hmm", model);
        config.setString("-dict", dictionaryPath);

        Decoder decoder = new Decoder(config);
        decoder.setLmFile("words", mActivity.getFilesDir() + File.separator + mParam.getLMPath());
        decoder.setSearch("words");

        decoder.startUtt();
        try (FileInputStream inputStream = new FileInputStream(mParam.getWavFilePath()))
        {
            byte[] buffer = new byte[4096];
            int bytesRead;

            inputStream.skip(44); // skip header

            // bytesRead / 2 drops an odd trailing byte of a chunk.
            while ((bytesRead = inputStream.read(buffer)) > 0)
            {
                ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bytesRead);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                short[] samples = new short[bytesRead / 2];
                bb.asShortBuffer().get(samples);

                // The two false flags mean the samples are not searched without the full utterance
                // and are not one complete utterance on their own; startUtt/endUtt bound the
                // utterance.
                decoder.processRaw(samples, bytesRead / 2, false, false);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            if(mActivity != null)
                mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_MAX_SILENCE, 0, mParam.getContent(), ""));
            decoder.delete();
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if(mActivity != null)
                mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_MAX_SILENCE, 0, mParam.getContent(), ""));
            decoder.delete();
            return;
        }

        decoder.endUtt();

        Hypothesis hypothesis = decoder.hyp();
        // A null hypothesis counts as empty text with score 0, which leads to the silence branch.
        String recogResult = hypothesis != null ? hypothesis.getHypstr() : "";
        int score = hypothesis != null ? hypothesis.getBestScore() : 0;

        Log.i("speakdev", "file recog result: " + recogResult);

        if(recogResult.length() > 0)
        {
            if(mActivity != null)
                mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_RECOGNIZED, score, mParam.getContent(), recogResult));
        }
        else
        {
            if(mActivity != null)
                mActivity.runOnGLThread(new SpeakingPracticeEventRunnable(EVENT_MAX_SILENCE, -1, mParam.getContent(), ""));
        }
        decoder.delete();
    }

    /**
     * Implemented in native code; every event runnable calls it with the event code, a float
     * (volume or score), and two strings whose meaning depends on the event.
     */
    public static native void nativeExecuteSpeakingPracticeCallback(int type, float volume, String message, String orgString);

    /**
     * Carries one event's data to the GL thread. Constructors that omit a value default the float
     * to 0 and the strings to "". Example: the volume event with 0.5 calls the native callback
     * with (1, 0.5, "", ""); an int score passed to the float constructor is widened to float.
     */
    private class SpeakingPracticeEventRunnable implements Runnable
    {
        private int what;
        private String str1, str2;
        private float farg;

        public SpeakingPracticeEventRunnable(int what, float arg1, String str1, String str2)
        {
            this.what = what;
            this.farg = arg1;
            this.str1 = str1;
            this.str2 = str2;
        }

        public SpeakingPracticeEventRunnable(int what, String str1, String str2)
        {
            this.what = what;
            this.farg = 0;
            this.str1 = str1;
            this.str2 = str2;
        }

        public SpeakingPracticeEventRunnable(int what, String msg)
        {
            this.what = what;
            this.farg = 0;
            this.str1 = msg;
            this.str2 = "";
        }

        public SpeakingPracticeEventRunnable(int what, float arg1)
        {
            this.what = what;
            this.farg = arg1;
            this.str1 = "";
            this.str2 = "";
        }

        public SpeakingPracticeEventRunnable(int what)
        {
            this.what = what;
            this.farg = 0;
            this.str1 = "";
            this.str2 = "";
        }

        @Override
        public void run()
        {
            nativeExecuteSpeakingPracticeCallback(what, farg, str1, str2);
        }
    }

    /**
     * Little-endian, low byte first. Example: 1 becomes {0x01, 0x00}.
     */
    private byte[] shortToByteArray(short value) {
        return new byte[]{(byte) (value & 0x00FF), (byte) ((value & 0xFF00) >> 8)};
    }

    /**
     * Little-endian, low byte first. Example: 16000 = 0x3E80 becomes {0x80, 0x3E, 0x00, 0x00}.
     */
    private byte[] intToByteArray(int values){
        return new byte[]{(byte) (values & 0x000000FF), (byte) ((values & 0x0000FF00) >> 8), (byte) ((values & 0x00FF0000) >> 16), (byte) ((values & 0xFF000000) >> 24)};
    }
}
