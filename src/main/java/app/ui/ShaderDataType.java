/*
 * GLSL type names for shader code. toString returns the GLSL spelling, so float_gl prints as
 * "float".
 */
package app.ui;

public enum ShaderDataType {
    float_gl("float"),
    vec2("vec2"),
    vec3("vec3"),
    vec4("vec4"),
    mat4("mat4"),
    mat2("mat2"),
    sampler2D("sampler2D");

    private final String glslName;

    ShaderDataType(String glslName) {
        this.glslName = glslName;
    }

    @Override
    public String toString() {
        return this.glslName;
    }


}
