/*
 * Lays out two frames, the upper holding an a_2 view and the lower holding a Paint's paintFrame,
 * then computes one position and applies it at once.
 */
package velravan.alexey.princess;

import a.a.a.c.f;
import a.a.a.c.h;

public class PaintActiveView extends f {


    public Paint paint;

    PaintActiveView() {
        upFrame = new c();
        dawnFrame = new b();
        a_2 upView = new a_2();
        upFrame.d.addView(upView.controlledView);

        paint = new Paint(paintsAndChoiceW, paintsAndChoiceW / 2);
        dawnFrame.a_5.addView(paint.paintFrame);

        positions = new h[1];
        positions[0] = new h(
                paintsAndChoiceW, paintsAndChoiceW,
                a.a.a.a_2.getScreenH() - (paintsAndChoiceW / 2) - upFrame.b,
                paintsAndChoiceLeft);
        setPosition(positions[0]);
    }
}
