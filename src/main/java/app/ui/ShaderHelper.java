package app.ui;

import android.opengl.GLES20;

class ShaderHelper {

 /**
  * Attribute i is bound to location i. Bindings take effect only at link time, so they must come
  * before checkLinkStatus. Returns 0 without throwing when glCreateProgram fails, and throws on a
  * link failure.
  */
 static int linkProgram(int vertexShaderHandle, int fragmentShaderHandle,
   String[] attributes) {
    int linkProgram = GLES20.glCreateProgram();
    if (linkProgram != 0) {
        GLES20.glAttachShader(linkProgram, vertexShaderHandle);
        GLES20.glAttachShader(linkProgram, fragmentShaderHandle);
        if (attributes != null) {
            final int size = attributes.length;
            for (int j = 0; j < size; j++) {
                GLES20.glBindAttribLocation(linkProgram, j, attributes[j]);
            }
        }
        checkLinkStatus(linkProgram);
    }

    return linkProgram;
}


    /**
     * On a compile failure the shader is deleted and a RuntimeException carries the info log. If
     * glCreateShader itself returns 0, the exception message is null.
     */
    static int compileShader(final int shaderType, final String shaderSource) {
        int shaderHandle = GLES20.glCreateShader(shaderType);
        String error = null;
        if (shaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(shaderHandle, shaderSource);
            // Compile the shader.
            GLES20.glCompileShader(shaderHandle);
            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0)
            {
                error = "Error compiling shader " + shaderType + ":" + GLES20.glGetShaderInfoLog(shaderHandle);
                Logger.logDebug("ShaderHelper", error);
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }

        if (shaderHandle == 0) {
            throw new RuntimeException(error);
        }
        return shaderHandle;
    }

    /**
	 * Links a program, throws if linking failed and otherwise makes it current.
	 *
	 * @param programHandle
	 *            The program handle.
	 */
	private static void checkLinkStatus(int programHandle) {
        String error = null;
		// Link the two shaders together into a program.
		GLES20.glLinkProgram(programHandle);
		// Get the link status.
		final int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// If the link failed, delete the program.
		if (linkStatus[0] == 0)
		{
            error = "Error creating program:" + GLES20.glGetProgramInfoLog(programHandle);
            Logger.logDebug("ShaderHelper", error);
			GLES20.glDeleteProgram(programHandle);
			programHandle = 0;
		}
        if (programHandle == 0) {
            throw new RuntimeException(error);
        }
		// Defines which program object to use when OpenGL ES draws graphics.
		GLES20.glUseProgram(programHandle);
	}
}
