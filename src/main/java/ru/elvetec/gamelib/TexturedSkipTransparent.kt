/*
 * A textured program whose fragment shader discards pixels with alpha below alphaLimit, which is
 * pasted into the shader source as text.
 */
package ru.elvetec.gamelib

class TexturedSkipTransparent(myRenderer: MyRenderer,alphaLimit:Float): Textured(myRenderer) {
    override val fs="""#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying  vec2 v_TexCoordinate0;
void main(){

 mediump vec2 textureCoordinate0=v_TexCoordinate0;
  vec4 pixelColor=texture2D(texture0, textureCoordinate0);
if(pixelColor.a<"""+alphaLimit+"""){discard;};gl_FragColor = pixelColor;
}
"""
}
