/*
 * Tests the shared WriteTensorFlow instance on models written by the model helper for 4x4 bitmaps.
 * Each file has five little-endian ints (1, 4, 4, 1, class count), then one row of 16 weights per
 * class, then one bias per class. A test configures the model with setupData, waits on
 * initialize's Task, and checks classify's string of label,score pairs with two decimals, highest
 * score first.
 */
package org.cocos2dx.cpp.TensorFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Handwriting recognition on 4x4 bitmaps, with stand-in models (see the Interpreter stand-in):
 * the labels model scores L0 with the left half's brightness, L1 with the right half's, and L2 to
 * L11 with their biases, 0.02 to 0.11. src/test/assets/labels.bin holds the same model.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteTensorFlowTest {
    /**
     * A white left half gives L0 8 pixels x 1/8 = 1.00, then the biased labels from 0.11 down to
     * 0.02. L1's black right half scores 0, and L1 does not appear.
     */
    private static final String LEFT_HALF_WHITE = "L0,1.00;L11,0.11;L10,0.10;L9,0.09;L8,0.08;L7,0.07;L6,0.06;L5,0.05;L4,0.04;L3,0.03;L2,0.02;";

    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private AppActivity activity;
    /**
     * There is one shared instance, so each test's setupData and initialize replace its model, and
     * setUp resets debug mode, which would otherwise carry over from the debugPng test.
     */
    private final WriteTensorFlow tensorFlow = WriteTensorFlow.getInstance();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        tensorFlow.setDebugMode(false);
    }

    private File model(float[][] weights, float[] biases) throws Exception {
        // The size is 20 header bytes, plus 16 weights and 1 bias of 4 bytes for each class: 4 x
        // classes x 17.
        ByteBuffer buffer = ByteBuffer.allocate(20 + 4 * biases.length * 17).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(1).putInt(4).putInt(4).putInt(1).putInt(biases.length);
        for (float[] row : weights) for (float w : row) buffer.putFloat(w);
        for (float b : biases) buffer.putFloat(b);
        File file = tmp.newFile();
        Files.write(file.toPath(), buffer.array());
        return file;
    }

    /** Weights of 1/8 on the left (or right) half's pixels, so a white half scores 1. */
    private static float[] half(boolean left) {
        float[] row = new float[16];
        // When i runs row by row, i % 4 < 2 picks columns 0 and 1; their 8 pixels at 1/8 each sum
        // to 1 when all are white.
        for (int i = 0; i < 16; i++) row[i] = (i % 4 < 2) == left ? 1 / 8f : 0;
        return row;
    }

    private static ArrayList<String> labels(int count) {
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++) labels.add("L" + i);
        return labels;
    }

    private File labelsModel() throws Exception {
        float[][] weights = new float[12][16];
        float[] biases = new float[12];
        weights[0] = half(true);
        weights[1] = half(false);
        for (int j = 2; j < 12; j++) biases[j] = j / 100f;
        return model(weights, biases);
    }

    private static Bitmap leftHalfWhite() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++) bitmap.setPixel(x, y, x < 2 ? Color.WHITE : Color.BLACK);
        return bitmap;
    }

    /** The task, once it has completed or five seconds have passed. */
    private static <T> Task<T> finished(Task<T> task) throws InterruptedException {
        // The helper polls every 10 ms, at most 500 times, and returns the task either way, so
        // callers check the outcome themselves.
        for (int i = 0; i < 500 && !task.isComplete(); i++) Thread.sleep(10);
        return task;
    }

    private static <T> T await(Task<T> task) throws Exception {
        // A failed task, or one that never finished, fails the test with the task's own exception
        // as the cause.
        if (!finished(task).isSuccessful()) throw new AssertionError("task failed", task.getException());
        return task.getResult();
    }

    @Test
    public void initializesFromAFileOrAnAssetAndFailsForAMissingModel() throws Exception {
        tensorFlow.setupData(labelsModel().getPath(), labels(12), null, false, 0);
        await(tensorFlow.initialize());
        assertEquals(LEFT_HALF_WHITE, tensorFlow.classify(leftHalfWhite(), activity));

        // With an AssetManager the path is taken as an asset name; labels.bin in the test assets
        // is the same model, so the ranking matches.
        tensorFlow.setupData("labels.bin", labels(12), activity.getAssets(), false, 0);
        await(tensorFlow.initialize());
        assertEquals(LEFT_HALF_WHITE, tensorFlow.classify(leftHalfWhite(), activity));

        tensorFlow.setupData(new File(tmp.getRoot(), "missing.bin").getPath(), labels(12), null, false, 0);
        // A missing file makes initialize's task end with an exception.
        assertNotNull(finished(tensorFlow.initialize()).getException());
    }

    @Test
    public void classifiesDigitsFromTheirBlocks() throws Exception {
        // With true and 4, the scores are read as four blocks of 15, one per digit. Score 4 of a
        // block, 5 or -5 here, marks the digit present or absent, and scores 5 to 14 rank digits 0
        // to 9. The third digit is dropped despite its 9 for 1, so the result is 739. In the
        // fourth block, 9 wins as the highest of negative scores.
        float[][] weights = new float[60][16];
        float[] biases = new float[60];
        biases[4] = 5;                    // digit 1 present: 7, from the left half
        weights[5 + 7] = half(true);
        biases[15 + 4] = 5;               // digit 2 present: 3, from its bias
        biases[15 + 5 + 3] = 0.5f;
        biases[30 + 4] = -5;              // digit 3 absent
        biases[30 + 5 + 1] = 9;
        biases[45 + 4] = 5;               // digit 4 present: 9, all of its scores negative
        for (int k = 0; k < 10; k++) biases[45 + 5 + k] = k == 9 ? -0.5f : -1;
        tensorFlow.setupData(model(weights, biases).getPath(), labels(1), null, true, 4);
        await(tensorFlow.initialize());
        assertEquals("739,1.00;", tensorFlow.classify(leftHalfWhite(), activity));

        float[] twoDigits = new float[30];
        twoDigits[4] = twoDigits[15 + 4] = 5;    // a model of two digits: 1 and 2, from their biases
        twoDigits[5 + 1] = twoDigits[15 + 5 + 2] = 1;
        tensorFlow.setupData(model(new float[30][16], twoDigits).getPath(), labels(1), null, true, 2);
        await(tensorFlow.initialize());
        assertEquals("12,1.00;", tensorFlow.classify(leftHalfWhite(), activity));
    }

    @Test
    public void classifyAsyncResolvesWithTheRankingOrFailsWithTheError() throws Exception {
        tensorFlow.setupData(labelsModel().getPath(), labels(12), null, false, 0);
        await(tensorFlow.initialize());
        assertEquals(LEFT_HALF_WHITE, await(tensorFlow.classifyAsync(leftHalfWhite(), activity)));

        // A new instance that was never initialized gives a task that fails with
        // IllegalStateException.
        assertTrue(finished(new WriteTensorFlow().classifyAsync(leftHalfWhite(), activity)).getException() instanceof IllegalStateException);
    }

    @Test
    public void debugPngWritesOnlyInDebugMode() {
        File dir = activity.getFilesDir();
        tensorFlow.debugPng(leftHalfWhite(), activity, "off");
        assertEquals(0, dir.list((d, name) -> name.startsWith("offtest_")).length);
        tensorFlow.setDebugMode(true);
        // In debug mode, exactly one non-empty PNG named with the prefix followed by test_ appears
        // in the files directory.
        tensorFlow.debugPng(leftHalfWhite(), activity, "on");
        String[] files = dir.list((d, name) -> name.startsWith("ontest_") && name.endsWith(".png"));
        assertEquals(1, files.length);
        assertTrue(new File(dir, files[0]).length() > 0);
    }
}
