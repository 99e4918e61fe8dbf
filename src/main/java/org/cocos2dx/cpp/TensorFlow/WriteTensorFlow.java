/*
 * Loads a TensorFlow Lite model from a file path or an APK asset and runs it on bitmaps to produce
 * a result string. Callers configure the shared instance with setupData, then call initialize or
 * initializeInterpreter before classify or classifyAsync. classify throws until isInitialized is
 * set. classify shrinks the bitmap and packs its pixels into a float buffer sized from the model's
 * input tensor shape. It runs the interpreter, and getOutputString decodes the output row either
 * into a digit string or into the top labels with scores. Background work runs on a cached thread
 * pool, and every call shares the interpreter and shape fields.
 */
package org.cocos2dx.cpp.TensorFlow;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tensorflow.lite.Interpreter;

public class WriteTensorFlow {

    /**
     * Created lazily by getInstance on its first call and returned on every later call.
     */
    private static WriteTensorFlow myInstance;
    private Interpreter interpreter;
    /**
     * Byte size of one input image: 4 bytes per float times width, height and channels, set in
     * initializeInterpreter.
     */
    private int modelInputSize;
    private int inputImageWidth;
    private int inputImageHeight;
    /**
     * Channel count from the model's input shape. A value of 1 selects grayscale packing, and any
     * other value packs r, g and b separately.
     */
    private int inputImagePixel;
    String mModelFile = "";
    private static final int PIXEL_SIZE = 1;
    private static final int FLOAT_TYPE_SIZE = 4;
    /**
     * In multi-digit mode the output row holds mGetLength blocks of this many floats. With
     * mGetLength 3 the row has 45 values, and position i's block starts at i*15.
     */
    private static final int DIGIT_COL_COUNT = 15; // 자리 하나당 출력값 개수 (4번: 클래스가 있는지, 5~14번: 0~9)
    /**
     * Number of digit positions decoded in multi-digit mode.
     */
    private int mGetLength;
    private boolean mMultidigit;
    /**
     * Labels for single-label mode. The output array length equals this list's size, and output
     * index i maps to label i.
     */
    ArrayList<String> mLabels;
    /**
     * Becomes true only after an interpreter is built and its input shape read; classify checks
     * it.
     */
    boolean isInitialized = false;
    /**
     * Runs the work for initialize and classifyAsync, so these calls can overlap and share the
     * interpreter and fields.
     */
    ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * When null, loadModelFile treats mModelFile as a filesystem path; otherwise it treats it as
     * an asset name.
     */
    AssetManager mAssetMangeer = null; //apk일때는 이방법을 사용
    /**
     * Pairs a label with its score so getOutputString can sort them.
     */
    class Data {
        String mWord;
        Float mRslt;

        public Data(String word, float rslt) {
            mWord = word;
            mRslt = rslt;
        }
    }


    public static WriteTensorFlow getInstance() {
        if (myInstance == null) {
            myInstance = new WriteTensorFlow();
        }
        return myInstance;
    }
    // 이 코드에선 모델과 라벨을 외부에서 받아와야한다.
    boolean mIsDebug;
    public void setDebugMode(boolean isDebug) {
        mIsDebug = isDebug;
    }
    /**
     * Only stores the values. They take effect at the next initializeInterpreter, which reads the
     * model file and asset manager.
     */
    public void setupData(String modelFilename, ArrayList<String> labels, AssetManager assetMangeer, boolean multiDigit, int getLength) {
        mModelFile = modelFilename;
        mLabels = labels;
        mAssetMangeer = assetMangeer;
        mMultidigit = multiDigit;
        mGetLength = getLength;
    }
    /**
     * Builds the interpreter off the calling thread. The task completes with null, or fails with
     * the thrown exception, including the RuntimeException from loadModelFile.
     */
    public Task<Void> initialize() {
        final TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    initializeInterpreter();
                    task.setResult(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    task.setException(e);
                }
            }
        });
        return task.getTask();
    }

    public void initializeInterpreter() {

        // Re-initializing closes the old interpreter first and clears isInitialized, so a failed
        // reload leaves classify refusing to run.
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
            isInitialized = false;
        }

        Interpreter.Options options = new Interpreter.Options();
        options.setUseNNAPI(false);
        interpreter = new Interpreter(loadModelFile(mAssetMangeer), options);

        // The shape is read as [batch, height, width, channels].
        int[] inputShape = interpreter.getInputTensor(0).shape();
        // For a shape of [1, 32, 32, 1] this yields height 32, width 32 and one channel.
        inputImageHeight = inputShape[1];
        inputImageWidth = inputShape[2];
        inputImagePixel = inputShape[3];
        if(mIsDebug) {
            Log.d("Tensor","width : " + inputImageWidth + ", height : " + inputImageHeight + ", inputPixel : " + inputImagePixel);
        }
        // With a 32x32x1 input this is 4*32*32*1 = 4096 bytes.
        modelInputSize = FLOAT_TYPE_SIZE * inputImageWidth * inputImageHeight * inputImagePixel;

        isInitialized = true;

    }

    /**
     * Any exception while opening or mapping the model is thrown on, as the cause of the failure.
     */
    private ByteBuffer loadModelFile(AssetManager assetMangeer) {
        try {
            // assetMEnager 사용하는 경우는 apk로 빌드된 경우만 (asset폴더로 있을 경우만)
            if(assetMangeer == null) {
                File file = new File(mModelFile);
                FileInputStream inputStream = new FileInputStream(file);
                FileChannel fileChannel = inputStream.getChannel();
                // Maps the whole file read-only from offset 0.
                MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
                // Closing the stream is possible here because a mapped buffer stays valid after
                // its channel is closed.
                inputStream.close();
                return mappedByteBuffer;
            }
            else {
                // APK로 빌드된 경우
                AssetFileDescriptor assetFileDescriptor = assetMangeer.openFd(mModelFile);
                FileInputStream inputStream = new FileInputStream(assetFileDescriptor.getFileDescriptor());
                FileChannel fileChannel = inputStream.getChannel();
                // The asset sits inside the APK at an offset, so mapping from startOffset for
                // declaredLength covers just the model bytes. openFd works only for assets stored
                // uncompressed.
                long startOffset = assetFileDescriptor.getStartOffset();
                long declaredLength = assetFileDescriptor.getDeclaredLength();
                MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
                inputStream.close();
                assetFileDescriptor.close();
                return mappedByteBuffer;
            }
        }
        catch (Exception aE) {
            throw new RuntimeException(aE);
        }
    }

    public void debugPng(Bitmap bitmap,  Context context, String tag) {
        // Does nothing unless debug mode is on, so it costs nothing in normal runs.
        if(!mIsDebug) return;
        try {
            // The timestamp has one-second resolution, so two calls with the same tag in the same
            // second write to the same file.
            String timeStampFormat = "yyyyMMdd_HHmmss";
            SimpleDateFormat formatter = new SimpleDateFormat(timeStampFormat);
            Date myDate = new Date();
            String fileName = formatter.format(myDate);
            File file = new File(context.getFilesDir() + File.separator + tag + "test_" + fileName + ".png");
            try {
                file.createNewFile();
                FileOutputStream ostream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                ostream.close();
            }
            catch(Exception aE) {
                // Failures are only printed, so debug output never interrupts classification.
                aE.printStackTrace();
            }

        }
        catch (Exception aE) {
            aE.printStackTrace();
        }
    }

    public String classify(Bitmap rawBitmap, Context context) {
        if (!isInitialized)
            throw new IllegalStateException("TF Lite Interpreter is not initialized yet.");

        // 사이즈 체크!
        int bitmapWidth = rawBitmap.getWidth();

        Bitmap resizedBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f);
        // Halves the bitmap while it is wider than the model input, then switches to one exact
        // scale once the width is under twice the target. Example with a target of 32 and a width
        // of 200: 200 becomes 100, then 50, then 50*0.64 = 32.
        while(bitmapWidth > this.inputImageWidth) {
            if(bitmapWidth < this.inputImageWidth * 2) {
                matrix.reset();
                float scaleValue = this.inputImageWidth / (float)rawBitmap.getWidth();
                Log.d("Tensor", "last scale : " + scaleValue);
                matrix.postScale(scaleValue, scaleValue);
            }

            resizedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);
            // Recycles the bitmap passed in whenever it is wider than the input, so callers must
            // not use it after classify.
            rawBitmap.recycle();
            rawBitmap = resizedBitmap;
            bitmapWidth = rawBitmap.getWidth();
        }

        // Stretches to exactly the input width and height, ignoring aspect ratio. Bitmaps already
        // narrower than the input are upscaled here.
        Bitmap bitmap = Bitmap.createScaledBitmap(rawBitmap, inputImageWidth, inputImageHeight, true);
        ByteBuffer byteBuffer = convertBitmapToByteBuffer(bitmap, context);
        Log.d("Tensor","width : " + bitmap.getWidth());
        debugPng(bitmap, context,"re");

        Object[] inputs = {byteBuffer};
        Map<Integer, Object> output = new HashMap<>();

        // The output array must match the model's output: 1 x (mGetLength*15) in multi-digit mode
        // or 1 x label count otherwise.
        if(mMultidigit) {
            float[][] result = new float[1][mGetLength * DIGIT_COL_COUNT];
            output.put(0, result);
        }
        else {
            float[][] result = new float[1][mLabels.size()];
            output.put(0, result);
        }
        // Run inference using input and output arrays.
        interpreter.runForMultipleInputsOutputs(inputs, output);
        // Only the first batch row is decoded.
        return getOutputString(((float[][]) output.get(0))[0]);
    }


    /**
     * Runs classify on the pool and resolves with its string, or fails with its exception.
     */
    public Task<String> classifyAsync(final Bitmap bitmap, final Context aContext) {
        final TaskCompletionSource<String> task = new TaskCompletionSource<>();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String ret = classify(bitmap, aContext);
                    task.setResult(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                    task.setException(e);
                }
            }
        });
        return task.getTask();
    }

    private ByteBuffer convertBitmapToByteBuffer(Bitmap bitmap, Context context) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(modelInputSize);
        // Native byte order is used because the interpreter reads the floats in that order.
        byteBuffer.order(ByteOrder.nativeOrder());
        // Sized to the input dimensions; classify has already scaled the bitmap to exactly these.
        int[] intValues = new int[inputImageWidth * inputImageHeight];
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Rebuilt from the pixel array only so debugPng can save what the model receives.
        Bitmap loadedBitmap = Bitmap.createBitmap(intValues, 0, inputImageWidth, inputImageWidth, inputImageHeight, Bitmap.Config.ARGB_8888);
        debugPng(loadedBitmap, context, "loadTo");

        int pixel = 0;
        String touchStirng = "";
        for (int i = 0; i < inputImageWidth * inputImageHeight; ++i) {
            final int val = intValues[pixel++];

            int r = Color.red(val);
            int g = Color.green(val);
            int b = Color.blue(val);
            if (inputImagePixel == 1) {
                // Averages r, g and b and scales to 0..1, so white (255, 255, 255) becomes 1.0.
                // The three-channel branch passes raw 0..255 values unscaled.
                float gray = (r + g + b) / 3.f / 255.0f;
                // Builds a debug text row of '-' for pure black and 'O' for any other pixel, and
                // logs it when the next row begins.
                if(i > 1 && i % inputImageWidth == 0) {
                    if(mIsDebug)
                        Log.d("Tensor","Index [" + i%32 +"]" + touchStirng);
                    touchStirng = "";
                }
                touchStirng += (gray == 0)?"-":"O";
                byteBuffer.putFloat(gray);
            } else {
                // 3 channels
                byteBuffer.putFloat(r);
                byteBuffer.putFloat(g);
                byteBuffer.putFloat(b);
            }
        }
        // Logs the final row, which the loop never reaches.
        if(mIsDebug)
            Log.d("Tensor","Index [2]" + touchStirng);

        return byteBuffer;
    }

    private String getOutputString(float[] percentBuffer) {
        String output = "";
        if(mMultidigit) {
            String result = "";
            // For each position, index 4 is a presence logit. A sigmoid below 0.5 skips the
            // position, otherwise the argmax over indices 5..14 gives digit k-5. Example: position
            // 1 reads presence at 19 and digits at 20..29; a maximum at 27 is k=12, giving digit
            // 7.
            for (int i = 0; i < mGetLength; i++) {
                float max_value = -Float.MAX_VALUE;
                int answer_index = -1;
                for (int k = 4; k < DIGIT_COL_COUNT; k++) {
                    if(k == 4) {
                        // 클래스가 있는지 판단
                        // 시그모이드 함수사용하기!
                        double sigmoid = 1.f / (1.f + Math.exp(-percentBuffer[i*DIGIT_COL_COUNT+ k])); // DIGIT_COL_COUNT개중에 k번째임.
                        Log.d("Tensor", sigmoid + ", " + percentBuffer[i*DIGIT_COL_COUNT+ k]);
                        if(sigmoid < 0.5) {
                            break;
                        }
                        continue;
                    }
                    if(max_value < percentBuffer[i*DIGIT_COL_COUNT+k]) {
                        max_value = percentBuffer[i*DIGIT_COL_COUNT+k];
                        answer_index = k - 5;
                    }
                }
                if(answer_index != -1) {
                    result += answer_index;
                }
            }
            Log.d("Tensor", "result : " + result);
            // If every position is judged absent, the result is ",1.00;".
            output = result + ",1.00" + ";"; //임시로 정확도를 1.00으로!
        }
        else {
            ArrayList<Data> data_list = new ArrayList<Data>();
            // percentBuffer length equals the label count, because classify sized the output that
            // way.
            for (int i=0; i<percentBuffer.length; i++) {
                if(i < 10) {
                    Log.d("Tensor", "[" + i + "]" + mLabels.get(i));
                }
                data_list.add(new Data(mLabels.get(i), percentBuffer[i]));
            }

            // 정렬하자.
            Collections.sort(data_list, new Comparator<Data>() {
                @Override
                public int compare(Data t0, Data t1) {
                    // Sorts in descending order of score, so the highest-scoring label comes
                    // first.
                    return Float.compare(t1.mRslt, t0.mRslt);
                }
            });

            // 상위 0 ~ 10까지를 리턴해준다!
            for(int i=0; i<data_list.size() && i < 11; i++) {
                // Each entry looks like "cat,0.87;" with two decimals, and entries are
                // concatenated.
                output += String.format("%s,%1.2f;", data_list.get(i).mWord, data_list.get(i).mRslt);
            }
            Log.d("Tensor", output);
        }
        return output;
    }

}
