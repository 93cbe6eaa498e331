/*
 * GLSL type names whose toString returns the shader keyword, so float_gl prints as float.
 */
package ru.elvetec.gamelib

enum class GLESType(private val text: String) {
    float_gl("float"),
    vec2("vec2"),
    vec3("vec3"),
    vec4("vec4"),
    mat4("mat4"),
    mat2("mat2"),
    sampler2D("sampler2D");

    override fun toString(): String {
        return text
    }
}
