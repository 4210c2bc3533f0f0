/*
 * Compiles the two shader sources into one program in the constructor, which needs a current GL
 * context. Callers make it current with use, read its two attribute locations by name, and bind an
 * image with setUniformImage; GlShape.enable drives the first two.
 */
package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.textures.GlTexture;

/**
 * Draws a shape with an image texture: position and texture coordinate pass through, the
 * fragment samples the image.
 */
public class GlProgramShapeDraw {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoord;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "  gl_Position = a_position;\n"
            + "  v_texCoord = a_texCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "uniform sampler2D u_image;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_image, v_texCoord);\n"
            + "}\n";

    private final int programHandle;

    public GlProgramShapeDraw() {
        programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(programHandle, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(programHandle);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(programHandle);
    }

    public int getPositionAttribute() {
        // Looked up from GL on every call; -1 means the name is not an active attribute of the
        // linked program.
        return GLES20.glGetAttribLocation(programHandle, "a_position");
    }

    public int getTextureCoordinateAttribute() {
        return GLES20.glGetAttribLocation(programHandle, "a_texCoord");
    }

    /**
     * Binds the texture to unit 0 and points the sampler at that unit; glUniform1i writes to the
     * program in use, so use must have been called first.
     */
    public void setUniformImage(GlTexture texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        texture.bindTexture();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "u_image"), 0);
    }
}
