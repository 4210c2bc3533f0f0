/*
 * Holds interleaved vertex data in a GL array buffer and binds it to a GlProgramShapeDraw's
 * attributes. The constructor creates the buffer and uploads the data through updateVerticesData,
 * which can also replace it later. enable makes the program current and points its position and
 * texture-coordinate attributes into the buffer. disable turns those attributes off using the
 * program stored by enable, so enable must come first. The constructor and every method need a
 * current GL context.
 */
package ly.img.android.opengl.canvas;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import ly.img.android.opengl.programs.GlProgramShapeDraw;

/**
 * A vertex buffer of x, y, u, v a vertex, drawn as a triangle strip.
 */
public class GlShape {
    // Bottom-left, bottom-right, top-left, top-right; the sets differ only in u, v and are named
    // by their counter-clockwise turn.
    public static final float[] FILL_VIEWPORT_VERTICES_DATA = {
            -1, -1, 0, 1,
            1, -1, 1, 1,
            -1, 1, 0, 0,
            1, 1, 1, 0
    };
    /**
     * For example, the plain set gives top-left the pair (0, 0) and this set gives that pair to
     * bottom-left, so each pair moves one corner on.
     */
    public static final float[] FILL_VIEWPORT_VERTICES_DATA_90_DEG_CORRECTION = {
            -1, -1, 0, 0,
            1, -1, 0, 1,
            -1, 1, 1, 0,
            1, 1, 1, 1
    };
    public static final float[] FILL_VIEWPORT_VERTICES_DATA_180_DEG_CORRECTION = {
            -1, -1, 1, 0,
            1, -1, 0, 0,
            -1, 1, 1, 1,
            1, 1, 0, 1
    };
    public static final float[] FILL_VIEWPORT_VERTICES_DATA_270_DEG_CORRECTION = {
            -1, -1, 1, 1,
            1, -1, 1, 0,
            -1, 1, 0, 1,
            1, 1, 0, 0
    };

    /**
     * Four floats of four bytes each make 16 bytes per vertex, and the texture coordinate starts 8
     * bytes in.
     */
    private static final int BYTES_PER_VERTEX = 4 * 4;

    private final FloatBuffer verticesBuffer;
    private final int bufferHandle;
    private final int usage;
    private GlProgramShapeDraw program;

    public GlShape(float[] verticesData, boolean isStatic) {
        // Direct, native-order storage sized to the first array, so a later update must not be
        // longer or put overflows.
        verticesBuffer = ByteBuffer.allocateDirect(verticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        usage = isStatic ? GLES20.GL_STATIC_DRAW : GLES20.GL_DYNAMIC_DRAW;
        int[] handles = new int[1];
        GLES20.glGenBuffers(1, handles, 0);
        bufferHandle = handles[0];
        updateVerticesData(verticesData);
    }

    public void updateVerticesData(float[] verticesData) {
        verticesBuffer.clear();
        // Rewinding after put lets glBufferData read from the first float.
        verticesBuffer.put(verticesData).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, verticesData.length * 4, verticesBuffer, usage);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void enable(GlProgramShapeDraw program) {
        this.program = program;
        program.use();
        // The buffer is bound while the pointers are set, so offsets 0 and 8 are byte offsets into
        // it rather than client memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle);
        GLES20.glVertexAttribPointer(program.getPositionAttribute(), 2, GLES20.GL_FLOAT, false, BYTES_PER_VERTEX, 0);
        GLES20.glEnableVertexAttribArray(program.getPositionAttribute());
        GLES20.glVertexAttribPointer(program.getTextureCoordinateAttribute(), 2, GLES20.GL_FLOAT, false, BYTES_PER_VERTEX, 8);
        GLES20.glEnableVertexAttribArray(program.getTextureCoordinateAttribute());
    }

    public void disable() {
        GLES20.glDisableVertexAttribArray(program.getPositionAttribute());
        GLES20.glDisableVertexAttribArray(program.getTextureCoordinateAttribute());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
