/*
 * One-argument Kotlin function that picks one of 29 static helpers by kind and passes the
 * argument, cast to that helper's parameter type, straight through, returning the helper's result.
 * Since kind is its only state, one instance per kind can be reused. The helpers fall into groups:
 * selection callbacks taking Boolean, LevelResult node helpers, Model3D.normalizeNormals on a
 * float array, ParsedMesh list-to-array conversions, paired spot-light helpers of the textured
 * lighting classes, and an IntBuffer action.
 */
package ru.elvetec.gamelib;

import java.nio.IntBuffer;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * kind is fixed at construction and never changes, so all behaviour of an instance comes from it.
 */
public final class SwitchFunction1 implements Function1 {public final int kind; public SwitchFunction1(int kind) { this.kind = kind; }
    @Override
    public final Object invoke(Object o) {
        // Cases 0 and 3 take a Boolean, 1 and 2 a Node, 4 a float array, 5 to 13 a List of Float,
        // 14 to 27 an Integer, and the default an IntBuffer.
        switch (kind) {
            case 0: {
                return ExitApp.TryNewGame.ignoreSelection((Boolean) o);
            }
            case 1: {
                return LevelResult.getIskraBrightness((Node) o);
            }
            case 2: {
                return LevelResult.moveIskraNode((Node) o);
            }
            case 3: {
                return Menu.Rates.InputNameText.onSelectedChanged((Boolean) o);
            }
            case 4: {
                return Model3D.normalizeNormals((float[]) o);
            }
            case 5: {
                // The nine ParsedMesh.Companion converters in cases 5 to 13 share the same cast,
                // so choosing the wrong kind within this group does not fail at the cast and only
                // changes which converter runs.
                return ParsedMesh.Companion.toFloatArrayPaddedOne((List<Float>) o);
            }
            case 6: {
                return ParsedMesh.Companion.toFloatArrayMakeItem((List<Float>) o);
            }
            case 7: {
                return ParsedMesh.Companion.toFloatArrayMakeItemAlt((List<Float>) o);
            }
            case 8: {
                return ParsedMesh.Companion.toFloatArrayMake2Padded((List<Float>) o);
            }
            case 9: {
                return ParsedMesh.Companion.toFloatArrayMake2((List<Float>) o);
            }
            case 10: {
                return ParsedMesh.Companion.toFloatArrayMake2Copy((List<Float>) o);
            }
            case 11: {
                return ParsedMesh.Companion.toFloatArrayMakePadded((List<Float>) o);
            }
            case 12: {
                return ParsedMesh.Companion.toFloatArrayMake((List<Float>) o);
            }
            case 13: {
                return ParsedMesh.Companion.toFloatArray((List<Float>) o);
            }
            case 14: {
                // Cases 14 to 27 pair up per lighting class: the even case calls the declaration
                // helper and the odd case the calculation or colour helper, each receiving an
                // Integer.
                return TexturedColoredAmbilightByNormalNSpotLights.spotLightUniformDeclaration((Integer) o);
            }
            case 15: {
                return TexturedColoredAmbilightByNormalNSpotLights.spotLightColorContribution((Integer) o);
            }
            case 16: {
                return TexturedColoredAmbilightByNormalPelenaNSpotLight.vertexSpotLightUniformDecl((Integer) o);
            }
            case 17: {
                return TexturedColoredAmbilightByNormalPelenaNSpotLight.vertexSpotLightCalcSegment((Integer) o);
            }
            case 18: {
                return TexturedColoredAmbilightByNormalSubposSubNormals1SpotLight.vertexSpotLightUniformDecl((Integer) o);
            }
            case 19: {
                return TexturedColoredAmbilightByNormalSubposSubNormals1SpotLight.vertexSpotLightCalcSegment((Integer) o);
            }
            case 20: {
                return TexturedColoredAmbilightByNormalSubposSubNormalsNSpotLight.spotLightUniforms((Integer) o);
            }
            case 21: {
                return TexturedColoredAmbilightByNormalSubposSubNormalsNSpotLight.spotLightColorCalculation((Integer) o);
            }
            case 22: {
                return TexturedColoredAmbilightSpotLights.spotLightUniformDeclaration((Integer) o);
            }
            case 23: {
                return TexturedColoredAmbilightSpotLights.spotLightCalculation((Integer) o);
            }
            case 24: {
                return TexturedColoredAmbilightSubposSubNormalsNLights.declareSpotLightUniforms((Integer) o);
            }
            case 25: {
                return TexturedColoredAmbilightSubposSubNormalsNLights.accumulateSpotLightColor((Integer) o);
            }
            case 26: {
                return TexturedColoredSubposSpotLights.spotLightUniformDeclaration((Integer) o);
            }
            case 27: {
                return TexturedColoredSubposSpotLights.spotLightColorLine((Integer) o);
            }
            // Any kind outside 0 to 27, including negatives and values above 28, lands here and
            // casts the argument to IntBuffer.
            default: {// 28
                return TexturesCash.TextureRendered2Buffer.emptyAction((IntBuffer) o);
            }
        }
    }
}
