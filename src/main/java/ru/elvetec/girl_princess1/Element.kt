/*
 * Groups an optional texture, a program and optional mask textures together.
 */
package ru.elvetec.girl_princess1

import ru.elvetec.gamelib.AnyProgram
import ru.elvetec.gamelib.TexturesCash

data class Element(val texture: TexturesCash.Texture?, val program: AnyProgram, val maskTexture: Array<TexturesCash.Texture>?)
