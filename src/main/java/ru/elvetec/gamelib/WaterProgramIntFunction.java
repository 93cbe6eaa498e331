package ru.elvetec.gamelib;

import kotlin.jvm.functions.Function1;

/**
 * The (int) cast unboxes an Integer, so null throws NullPointerException. Any nonzero kind
 * declares the drop uniform.
 */
public final class WaterProgramIntFunction implements Function1 {public final int kind; public WaterProgramIntFunction(int kind) { this.kind = kind; }
    @Override
    public final Object invoke(Object o) {
        switch (kind) {
            case 0: {
                return "+wave(vPosition.xy,drop_xy_power" + (int) o + ")";
            }
            default: {// 1
                return " uniform  vec3 drop_xy_power" + (int) o + ";\n";
            }
        }
    }
}
