/*
 * Callable that, when executed, runs one of three stored operations chosen by kind, with the two
 * captured objects cast to the arguments that operation expects.
 */
package ru.elvetec.gamelib;

import java.util.concurrent.Callable;

public final class CallableTask implements Callable {
    public final int kind;
    public final Object first, second;
    public CallableTask(Object first, Object second, int kind) { this.kind = kind; this.first = first; this.second = second; }
    @Override
    public final Object call() {
        // Any kind other than 0 or 1 runs the NetServices init task, and a mismatched first or
        // second throws ClassCastException here.
        switch (kind) {
            case 0: {
                return TexturesCash$FBORenderer$emptyBuffers$1.deleteBuffers((int[]) first, (Long) second);
            }
            case 1: {
                return TexturesCash.Texture.deleteTexture((int[]) first, (Long) second);
            }
            default: {// 2
                return NetServices.GameRatesDawnloader.runInitTask((NetServices) first, (NetServices.GameRatesDawnloader) second);
            }
        }
    }
}
