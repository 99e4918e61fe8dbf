/*
 * Stand-in for TensorFlow Lite's Interpreter, whose served build runs only on Android's native
 * libraries. It runs a stand-in model instead of a .tflite file, laid out little-endian as: the
 * input shape (four int32: 1, height, width, channels), the output count N (int32), then one dense
 * layer: N rows of float32 weights, one per input float, and N float32 biases. Each output is its
 * bias plus the weighted sum of the input floats.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    private final int[] inputShape = new int[4];
    private final float[][] weights;
    private final float[] biases;
    private int inputCount;

    public static class Options {
        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null) {
            throw new IllegalArgumentException("Model ByteBuffer should be a MappedByteBuffer or a direct ByteBuffer");
        }
        ByteBuffer buffer = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        try {
            inputCount = 1;
            for (int i = 0; i < 4; i++) {
                inputShape[i] = buffer.getInt();
                inputCount *= inputShape[i];
            }
            int outputCount = buffer.getInt();
            weights = new float[outputCount][inputCount];
            biases = new float[outputCount];
            FloatBuffer floats = buffer.asFloatBuffer();
            for (float[] row : weights) {
                floats.get(row);
            }
            floats.get(biases);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The model is not a valid stand-in model", e);
        }
    }

    public Tensor getInputTensor(int inputIndex) {
        if (inputIndex != 0) {
            throw new IllegalArgumentException("Invalid input Tensor index: " + inputIndex);
        }
        return new Tensor(inputShape);
    }

    /** inputs[0] is a ByteBuffer of floats; outputs holds the float[1][N] to fill at index 0. */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Input error: Outputs should not be null or empty.");
        }
        ByteBuffer input = ((ByteBuffer) inputs[0]).duplicate().order(((ByteBuffer) inputs[0]).order());
        input.rewind();
        FloatBuffer values = input.asFloatBuffer();
        float[] output = ((float[][]) outputs.get(0))[0];
        if (output.length != biases.length || values.remaining() != inputCount) {
            throw new IllegalArgumentException("Cannot copy between a TensorFlowLite tensor and a Java object of another shape");
        }
        for (int j = 0; j < biases.length; j++) {
            float sum = biases[j];
            for (int i = 0; i < weights[j].length; i++) {
                sum += weights[j][i] * values.get(i);
            }
            output[j] = sum;
        }
    }

    @Override
    public void close() {
    }
}
