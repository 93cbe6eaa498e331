/*
 * Shows a modal box over the main frame offering a restart or an ad to continue. create() builds a
 * dimmed overlay and a centred box with a background image and message, then pushes this object
 * onto the active view stack. The button constructors then add into that box, so they must run
 * after create(). Restart and back pass 0 to c.a under "save" before closing, while the ad button
 * closes first. Closing always rebuilds the menu and restarts the current level.
 */
package velravan.alexey.princess;

import a.a.a.a_2;
import a.a.a.c.b;
import a.a.a.c.h;
import a.a.a.c.i;
import a.a.a.e.c;
import a.a.a.e.d;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

public class AdsOrRestart implements a_2.a_3 {

    /**
     * w is the shorter screen side and h is half of it; on a 1080x1920 screen w=1080, h=540,
     * top=690 and left=0, which centres the box.
     */
    protected int w, h;
    public FrameLayout frame;
    private FrameLayout ramka;
    private int frameColor = Color.parseColor("#88000000");
    public String TAG = "AdsOrRestart";
    private int top, left;

    public AdsOrRestart(int girlY0) {
        girlY = girlY0;
        w = (int) (Math.min(a_2.getScreenW(), a_2.getScreenH()));
        h = (int) (w / 2);
        top = (a_2.getScreenH() - h) / 2;
        left = (a_2.getScreenW() - w) / 2;

        // The message starts 20% down the box and takes half its height, e.g. textTop=108 and
        // textH=270 for h=540, leaving the bottom 162 pixels for the buttons.
        textTop = (int) (h * 0.2f);
        textH = (int) (h / 2);

        create();
        new ShowAds();
        new Restart();
    }

    int girlY;


    private void createFrame() {
        frame = new FrameLayout(a_2.getActivity());
        frame.setBackgroundColor(frameColor);
        // Returning true consumes every touch, so nothing under the dimmed overlay reacts while
        // the box is open.
        frame.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        a_2.getMainFrame().addView(frame);
    }

    @SuppressLint("RtlHardcoded")
    private void createRamka() {
        ramka = new FrameLayout(a_2.getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.topMargin = top;
        layoutParams.leftMargin = left;
        frame.addView(ramka, layoutParams);

        ImageView imageView = new ImageView(a_2.getActivity());
        // Both size values given to d.a are capped at 512; FIT_XY below stretches the result to
        // fill the w by h box.
        imageView.setImageBitmap(d.a(a_2.getActivity(),
                R.drawable.rates_fon, Math.min(512, w), Math.min(512, h), 0));

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ramka.addView(imageView);
    }

    int textTop, textH;

    public void backPressed() {
        c.a("save", a_2.getActivity(), 0);
        remove();
    }

    public void create() {
        createFrame();
        createRamka();
        createText();
        a_2.getActiveViewStack().add(this);
    }

    /**
     * The views are detached only if still attached, but the stack removal, the new Menu and
     * createGame run on every call.
     */
    public void remove() {
        ViewGroup parent = (ViewGroup) (frame.getParent());
        if (parent != null) {
            parent.removeView(frame);
            frame.removeAllViews();
        }
        a_2.getActiveViewStack().remove(this);
        a_2.menuAbstract = new Menu();
        a_2.getActivity().createGame(a_2.getCurrentLevel());
    }

    private void createText() {
        i textView = new i(a_2.getActivity());
        textView.setTextColor(Color.YELLOW);
        textView.setText(a_2.getActivity().getString(R.string.adsForSave));
        textView.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int) (w * 0.8f), textH);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.topMargin = textTop;
        layoutParams.leftMargin = (int) (w * 0.1f);

        ramka.addView(textView, layoutParams);
    }

    class Restart extends a.a.a.c.d {

        public Restart() {
            // With w=1080 and h=540 the values passed are 486, 162, 378 and 54; the ads button
            // below uses the same first three and 540 instead of 54.
            super(new h(
                            (int) (w * 0.45f),
                            h - textH - textTop,
                            textTop + textH,
                            (int) (w * 0.05f)),

                    R.drawable.button_1_fon,
                    R.drawable.button_1_decor,
                    a_2.getActivity().getString(R.string.restart), null, -1,
                    a_2.getActivity(),
                    Color.argb(180, 255, 100, 100),
                    b.buttonPressedColor
            );

            ramka.addView(controlledView, viewParams);

        }

        @Override
        public void click() {
            c.a("save", a_2.getActivity(), 0);
            remove();
        }
    }

    class ShowAds extends a.a.a.c.d {

        public ShowAds() {
            super(new h(
                            (int) (w * 0.45f),
                            h - textH - textTop,
                            textTop + textH,
                            (int) (w / 2)),

                    R.drawable.button_1_fon,
                    R.drawable.button_1_decor,
                    a_2.getActivity().getString(R.string.adsAndContinue), null, -1,
                    a_2.getActivity(),
                    Color.argb(180, 0, 255, 0),
                    b.buttonPressedColor
            );

            ramka.addView(controlledView, viewParams);

        }

        @Override
        public void click() {
            // remove() runs first, so the level is already recreated before either ad call or the
            // fallback toast.
            remove();
            try {
                // Tries h() then j(); the first that returns true gets girlY passed to c.a and
                // then its matching i() or k() call. If neither does, 0 is passed instead and a
                // toast is shown.
                if (a_2.getAdsControl().h()) {
                    c.a("save", a_2.getActivity(), girlY);
                    a_2.getAdsControl().i();

                } else if (a_2.getAdsControl().j()) {
                    c.a("save", a_2.getActivity(), girlY);
                    a_2.getAdsControl().k();

                } else {
                    c.a("save", a_2.getActivity(), 0);
                    Toast.makeText(a_2.getActivity(),
                            "ADS not loaded. Check internet connection.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception | Error e) {
                a_2.getMyAnalitics().a(e);
            }
        }
    }
}
