/*
 * Flashes a line of text that grows from the screen centre to full screen over time milliseconds.
 * The HTML is flattened to plain text on the calling thread. Everything else runs on the UI
 * thread, where a full-screen single-line view is added to the main frame, animated, and removed
 * once the animation ends. Failures are sent to analytics rather than thrown.
 */
package velravan.alexey.princess;

import a.a.a.a_2;
import a.a.a.c.i;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

class TextOnScreen {

    TextOnScreen(final a_2 activity, String html, final int time, final int color) {
        // time - время появления-жизни текста
        final String convertedText = fromHtml(html).toString();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // начальные и конечные размеры текста:
                    final float startW = a_2.getScreenW() / 20;
                    final float startH = a_2.getScreenH() / 20;
                    final float endW = a_2.getScreenW();
                    final float endH = a_2.getScreenH();

                    // true makes the set's linear interpolator apply to both child animations.
                    final AnimationSet set = new AnimationSet(true);
                    set.setInterpolator(new LinearInterpolator());
                    set.setDuration(time);
                    final i textView = new i(activity);
                    textView.setText(convertedText);
                    textView.a();
                    textView.setTextColor(color);
                    textView.setGravity(Gravity.CENTER);
                    textView.setSingleLine(true);

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            a_2.getScreenW(), a_2.getScreenH());

                    // Scale runs from about 1/20 to 1 about the view's top-left corner, the
                    // default pivot of this constructor.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(
                            startW / a_2.getScreenW(), endW / a_2.getScreenW(),
                            startH / a_2.getScreenH(), endH / a_2.getScreenH());
                    scaleAnimation.setDuration(time);
                    set.addAnimation(scaleAnimation);

                    // The shift keeps the shrunken view centred: on 1080x1920 it starts at
                    // 540-27=513 and 960-48=912 and ends at 0,0 when the view reaches full size.
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            a_2.getScreenW() / 2 - (startW / 2f), a_2.getScreenW() / 2 - (endW / 2f),
                            a_2.getScreenH() / 2 - (startH / 2f), a_2.getScreenH() / 2 - (endH / 2f));
                    translateAnimation.setDuration(time);
                    set.addAnimation(translateAnimation);

                    set.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                // Removal is posted so it runs on a later UI pass instead of
                                // inside the animation callback.
                                textView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            a_2.getMainFrame().removeView(textView);
                                        } catch (Throwable e) {
                                            a_2.getMyAnalitics().a(e);
                                        }
                                    }
                                });
                            } catch (Throwable e) {
                                a_2.getMyAnalitics().a(e);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    a_2.getMainFrame().addView(textView, layoutParams);
                    textView.startAnimation(set);
                } catch (Exception e) {
                    a_2.getMyAnalitics().a(e, "TextOnScreen");
                }
            }
        });
    }

    /**
     * FROM_HTML_MODE_LEGACY gives the same result as the older one-argument call, which is used
     * below N.
     */
    private Spanned fromHtml(String html) {
        // для Android 7 и выше:
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }
}
