/*
 * Manages short-lived particle effects: each effect holds one set of 3D point positions that is
 * uploaded once to a GPU vertex buffer and drawn with the shared particle program and spark
 * texture. Every Iskri adds itself to allIskri when constructed and takes itself off when its
 * lifetime runs out or its buffer fails a size check. Point positions come from random fills
 * (cube, sphere, half-sphere or half-circle) or from the lit pixels of text drawn into a bitmap.
 * Finish and bonus effects reuse a small pool of GPU buffers instead of uploading one per
 * instance. Screen-space text is drawn with an identity projection; the others use the camera's
 * view-projection matrix.
 */
package velravan.alexey.princess.GLES;

import engine.core.base.App;
import engine.core.base.gl.GLTools;
import engine.core.base.gl.TexturesCache;
import engine.core.base.util.BitmapUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import velravan.alexey.princess.Level;
import velravan.alexey.princess.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

public class PointIskri {
    private TexturesCache.Texture iskriTexture; // Текстура. Подключается всего 1 раз на все частицы
    private GLTools.ParticleProgram program_animatedText; // частицы одного типа используют эту программу
    /**
     * Every add and remove in this file locks on this list itself, because effects are created and
     * expire from different call sites.
     */
    final ArrayList<Iskri> allIskri = new ArrayList<Iskri>();
    private MyRenderer myRenderer;
    private ArrayList<Integer> finishIskriBuffer = new ArrayList<Integer>(); // все линии финиша - одинаковые, поэтому - переиспользуем буферы  с GPU
    private ArrayList<Integer> bonusIskriBuffer = new ArrayList<Integer>(); // все бонусные (взрывающиеся частицы) - одинаковые, поэтому - переиспользуем буферы  с GPU

    /**
     * The texture and the particle program are created once here and shared by every effect that
     * this instance creates.
     */
    PointIskri(MyRenderer myRenderer) {
        this.myRenderer = myRenderer;
        iskriTexture = myRenderer.texturesCash.new Texture(R.drawable.iskra);
        program_animatedText = new GLTools.ParticleProgram();
    }

    /**
     * One particle effect. particlesCount, floatsCount (three floats per point) and bitesCount
     * (four bytes per float) must be set before a loader runs, because createBuffer and
     * loadFloatBufferToGL reject any buffer whose size differs from them. glbuf stays null until
     * the first draw uploads the points.
     */
    abstract class Iskri {
        int particlesCount;
        int floatsCount;
        int bitesCount;
        FloatBuffer floatBuf;
        float[] modelMatrix;
        float[] edentitiMatrix;
        float[] color;
        Integer glbuf;
        float pointSize;

        /**
         * Registers the effect as soon as it is built, so it is listed even before any points
         * exist.
         */
        Iskri() {
            synchronized (allIskri) {
                allIskri.add(this);
            }
        }

        /**
         * Sets the counts first, so a random loader called later sizes its array to match.
         */
        Iskri(int particlesCount) {
            this();
            setParticlesCount(particlesCount);
        }

        abstract void draw();


        /**
         * Uses an identity matrix in place of the camera matrix, so model coordinates go straight
         * to clip space; with x, y, z at zero the effect is centred on screen. The identity matrix
         * is built on first use and then kept.
         */
        void drawInScreenPosition() {
            if (program_animatedText == null) {
                program_animatedText = new GLTools.ParticleProgram();
            }
            program_animatedText.use();
            if (glbuf == null) loadFloatBufferToGL();
            if (edentitiMatrix == null) {
                edentitiMatrix = new float[16];
                GLTools.setIdentity(edentitiMatrix);
            }
            program_animatedText.draw(particlesCount, glbuf, iskriTexture, color, modelMatrix, edentitiMatrix, false, pointSize);
        }

        /**
         * The second null check matters because the upload can fail and remove the effect; in that
         * case this frame draws nothing.
         */
        void drawInWorldPosition() {
            if (program_animatedText == null) {
                program_animatedText = new GLTools.ParticleProgram();
            }

            program_animatedText.use();

            if (glbuf == null) loadFloatBufferToGL();
            if (glbuf != null) {
                program_animatedText.draw(particlesCount, glbuf, iskriTexture, color, modelMatrix, GLTools.Camera.viewProjectionMatrix, true, pointSize);
            }
        }

        /**
         * Draws white, centred, multi-line text on black so that loadPixels can pick out the lit
         * pixels. Returns null if the bitmap cannot be allocated.
         */
        Bitmap generateBitmap(String message, int biki_w, int biki_h){
            Bitmap bitmap = BitmapUtils.createBitmap(biki_w, biki_h, Bitmap.Config.ARGB_4444);
            if (bitmap==null) return null;
            Canvas c = new Canvas(bitmap);
            bitmap.eraseColor(Color.BLACK);
            Paint paint = new Paint();

            int bikki_font_size = 0;

            String[] lines = message.split("\n");
            int[] lineHeights = new int[lines.length];
            float max_text_w = 0;
            int max_text_h = 0;
            // подбираем размер шрифта, пока текст не заполнит ширину или 60% высоты
            while (max_text_w<biki_w && max_text_h<biki_h*0.6f) {
                bikki_font_size++;
                paint.setTextSize(bikki_font_size+1);
                max_text_h = 0;
                for (int i=0; i<lines.length; i++){
                    String line = lines[i];
                    max_text_w = Math.max(paint.measureText(line), max_text_w);
                    Rect rect = new Rect();
                    paint.getTextBounds(line, 0, line.length(), rect);
                    lineHeights[i] = rect.height();
                    max_text_h+=lineHeights[i];
                }
                // Nothing to measure (no text, or line breaks only): no size would ever fill it.
                if (max_text_w == 0 && max_text_h == 0) break;
            }

            paint.setTextSize(bikki_font_size);
            paint.setAntiAlias(false);
            paint.setARGB(255, 255, 255, 255);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.SANS_SERIF);

            // Centres the block of lines vertically. The 0.7 factor moves each baseline down into
            // its line slot, because drawText takes a baseline and not a top edge.
            int y = (biki_h - max_text_h)/2;
            for (int i=0; i<lines.length; i++){
                c. drawText(lines[i], biki_w/2, y + lineHeights[i]*0.7f, paint);
                y+=lineHeights[i];
            }
            return bitmap;
        }

        /**
         * Recycles the bitmap after copying it, so the caller may read only its width and height
         * afterwards.
         */
        int[] getPixels(Bitmap texterBitmap) {
            int[] texterPixels = new int[texterBitmap.getWidth() * texterBitmap.getHeight()];
            texterBitmap.getPixels(texterPixels, 0, texterBitmap.getWidth(), 0, 0, texterBitmap.getWidth(), texterBitmap.getHeight());
            texterBitmap.recycle();
            return texterPixels;
        }

        /**
         * Coordinates are not normalised, so the points fill a unit cube centred on the origin.
         * particlesCount must match the count already set, or createBuffer drops the effect.
         */
        void loadCubeRandomPixels(int particlesCount) {
            float[] buffer = new float[particlesCount * 3];
            Random rr = new Random();

            for (int i = 0; i < particlesCount * 3; i++) {
                buffer[i] = rr.nextFloat() - 0.5f;
            }
            createBuffer(buffer);
        }

        /**
         * If the array length does not match floatsCount, the effect removes itself from allIskri
         * and returns null. Example: 30 particles need 90 floats in a 360-byte direct buffer in
         * native byte order, as GL expects.
         */
        FloatBuffer createBuffer(float[] buffer) {
            if (buffer == null || buffer.length != floatsCount) {
                synchronized (allIskri) {
                    allIskri.remove(this);
                }
                return null;
            }
            try {
                floatBuf = ByteBuffer.allocateDirect(bitesCount)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                floatBuf.put(buffer);
                ((Buffer) floatBuf).position(0);
            }
            catch (Exception e) {
                App.getMyAnalitics().reportException(e, "createBuffer(float[] buffer)");
            }
            return floatBuf;
        }


        /**
         * Uploads once with GL_STATIC_DRAW and then drops the CPU-side buffer, so a second call
         * with no new fill fails the null check and removes the effect.
         */
        void loadFloatBufferToGL() {
            if (floatBuf==null || floatBuf.capacity()!=floatsCount) {
                synchronized (allIskri) {
                    allIskri.remove(this);
                }
                return;
            }
            Log.e("Iskri", "loadFloatBufferToGL");
            final int[] buffers = new int[1];
            GLES20.glGenBuffers(1, buffers, 0);
            glbuf = buffers[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glbuf);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bitesCount, floatBuf, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            ((Buffer) floatBuf).clear();
            floatBuf = null;
        }

        /**
         * Y stays 0 and z is always positive, so after normalisation each point lies on the upper
         * half of a unit circle in the XZ plane. The product of two randoms keeps z between 0.25
         * and 0.5 before scaling.
         */
        void loadHalfCirclePixels() {
            float[] buffer = new float[floatsCount];
            Random rr = new Random();

            for (int i = 0; i+2 < floatsCount; i += 3) {
                buffer[i] = rr.nextFloat() - 0.5f;

                buffer[i+2] = (0.5f - (rr.nextFloat() * rr.nextFloat() * 0.5f));

                float length = (float) Math.hypot(buffer[i], buffer[i+2]);
                // Guards the division below against a zero vector.
                if (length == 0) length = 0.000001f;
                buffer[i] /= length; //x
                buffer[i+2] /= length; //z
            }
            createBuffer(buffer);
        }

        /**
         * Z is never negative, so after normalising each point lies on the z >= 0 half of a unit
         * sphere.
         */
        void loadHalfSfereRandomPixels(int particlesCount) {
            float[] buffer = new float[particlesCount * 3];
            Random rr = new Random();

            for (int i = 0; i < particlesCount*3; i+=3) {

                buffer[i] = rr.nextFloat() - 0.5f;
                buffer[i+1] = rr.nextFloat() - 0.5f;
                buffer[i+2] = rr.nextFloat() * 0.5f;

                float length = (float) Math.hypot(Math.hypot(buffer[i], buffer[i+1]), buffer[i+2]);
                if (length == 0) length = 0.000001f;
                buffer[i] /= length; //x
                buffer[i+1] /= length; //y
                buffer[i+2] /= length; //z
            }
            createBuffer(buffer);
        }

        /**
         * Each pixel with non-black RGB becomes one point at z = 0, mapped to -1..1 across and
         * 1..-1 down. Example with width 100: column 0 gives -1, 50 gives 0 and 99 gives 0.98; row
         * 0 gives 1. The particle count is derived from the hits, so it is set before createBuffer
         * checks the size.
         */
        void loadPixels(Bitmap bitmap) {
            int[] pixels = getPixels(bitmap);
            ArrayList<Float> buffer = new ArrayList<Float>();
            int wi = 0;
            int x = 0;
            int y = 0;
            while (true) {
                if (y >= bitmap.getHeight()) break;

                while (wi < bitmap.getWidth()) {
                    if ((pixels[x] & 0xFFFFFF) != 0) {
                        buffer.add(wi * 1.f / bitmap.getWidth() * 2 - 1);//need: -1 .... 1
                        buffer.add(-y * 1.f / bitmap.getHeight() * 2 + 1);//need: 1 .... -1
                        buffer.add(0.f);
                    }
                    wi++;
                    x++;
                }
                wi=0;
                y++;
            }
            particlesCount = buffer.size() / 3;
            setParticlesCount(particlesCount);

            float[] bufferArray = new float[buffer.size()];
            for (int i = 0; i < buffer.size(); i++) {
                bufferArray[i] = buffer.get(i);
            }
            createBuffer(bufferArray);
        }

        /**
         * Fills a full cube and then normalises, so every point lands on the unit sphere.
         */
        FloatBuffer loadSfereRandomPixels() {
            float[] buffer = new float[floatsCount];
            Random rr = new Random();

            for (int i = 0; i < floatsCount; i += 3) {

                buffer[i] = rr.nextFloat() - 0.5f;
                buffer[i+1] = rr.nextFloat() - 0.5f;
                buffer[i+2] = rr.nextFloat() - 0.5f;

                float length = (float) Math.hypot(Math.hypot(buffer[i], buffer[i+1]), buffer[i+2]);
                if (length == 0) length = 0.000001f;
                buffer[i] /= length; //x
                buffer[i+1] /= length; //y
                buffer[i+2] /= length; //z
            }
            return createBuffer(buffer);
        }

        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }

        /**
         * Example: 100 particles give 300 floats and 1200 bytes.
         */
        void setParticlesCount(int particlesCount) {
            this.particlesCount = particlesCount;
            floatsCount = particlesCount * 3;
            bitesCount = floatsCount * 4;
        }
    }

    /**
     * Falls from the z of the level's last step with growing speed (0.002 more per frame), shrinks
     * its point size linearly and takes a random colour from the level's palette.
     */
    class FinishIskri extends Iskri {
        int lifeTime = 100;
        float size = 8;
        float zSpeed = 0.f;
        float x, y, z;

        FinishIskri(float x, float y) {
            super(30);
            this.x = x;
            this.y = y;
            this.z = myRenderer.levelToDraw.allSteps.get(myRenderer.levelToDraw.levelSize - 1)[2];
            modelMatrix = new float[16];
            color = myRenderer.levelToDraw.myColors[new Random().nextInt(myRenderer.levelToDraw.myColors.length)];
            pointSize = (App.getScreenH() + App.getScreenW()) / 10;
        }

        @Override
        void draw() {
            zSpeed -= 0.002f;
            z += zSpeed;
            // The post-decrement makes the first frame draw at full size; after 100 draws lifeTime
            // reaches 0 and the effect is removed.
            pointSize = ((App.getScreenH() + App.getScreenW()) / 3) * lifeTime-- / 100f;
            GLTools.setIdentity(modelMatrix);
            GLTools.translate(x, y, z, modelMatrix);
            GLTools.scale(size, size, size, modelMatrix);
            drawInWorldPosition();
            if (lifeTime <= 0) remove();
        }

        @Override
        void loadFloatBufferToGL() {
            // The first ten finish effects each generate and upload their own half-circle. Later
            // ones reuse one of those ten, picked by frame number modulo the pool size.
            if (finishIskriBuffer.size()<10) {
                loadHalfCirclePixels();
                super.loadFloatBufferToGL();
                if (glbuf != null) finishIskriBuffer.add(glbuf);
            }
            else {
                glbuf = finishIskriBuffer.get(MyRenderer.frame % finishIskriBuffer.size());
            }
        }

        @Override
        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }
    }

    /**
     * Rises first and then falls: zSpeed starts at 0.05, loses 0.002 per frame and hits 0 after 25
     * frames. Meanwhile the scale grows 0.02 per frame, from 0.1 to about 2.1 over its 100-frame
     * life.
     */
    public class BonusIskri extends Iskri {
        int lifeTime = 100;
        float size = 0.1f;
        float zSpeed = 0.05f;
        float x, y, z;

        public BonusIskri(float x, float y, float z, float[] color) {
            super(100);
            this.x = x;
            this.y = y;
            this.z = z;
            modelMatrix = new float[16];
            this.color = color;
            pointSize = (App.getScreenH() + App.getScreenW()) / 10;
        }

        public BonusIskri(Level.Bonus bonus) {
            // Takes x and y from the bonus road step; z comes from the renderer's bonus height
            // calculation.
            this(bonus.roadStep[0], bonus.roadStep[1], myRenderer.calculateBonusZ(bonus), bonus.color);
        }

        @Override
        void draw() {
            size += 0.02f;
            zSpeed -= 0.002f;
            z += zSpeed;
            pointSize = ((App.getScreenH() + App.getScreenW()) / 10) * lifeTime-- / 100f;
            GLTools.setIdentity(modelMatrix);
            GLTools.translate(x, y, z, modelMatrix);
            GLTools.scale(size, size, size, modelMatrix);
            drawInWorldPosition();

            if (lifeTime <= 0) remove();
        }

        @Override
        void loadFloatBufferToGL() {
            // Up to three sphere buffers are uploaded; later bonuses pick one by the whole part of
            // |y| modulo the pool size. Example: y = -7.6 gives 7 % 3 = 1.
            if (bonusIskriBuffer.size()<3) {
                loadSfereRandomPixels();
                super.loadFloatBufferToGL();
                if (glbuf != null) bonusIskriBuffer.add(glbuf);
            }
            else {
                glbuf = bonusIskriBuffer.get((int)Math.abs(y) % bonusIskriBuffer.size());
            }
        }

        @Override
        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }
    }

    /**
     * Text made of particles that grows from the centre of the screen. The instance can be shown
     * again through show() without rebuilding its points.
     */
    public class TextOnScreenIskri extends Iskri {
        float x, y, z;
        float size = 0.1f;
        int lifeTime;
        int timeToShow;

        TextOnScreenIskri(String text, int timeMilliSec, float[] color) {
            super();
            timeToShow = timeMilliSec;
            long l= System.currentTimeMillis();
            // Rasterises the text at 100x100 pixels, so the number of particles equals the number
            // of lit pixels at that resolution.
            loadPixels(generateBitmap(text, 100,100));
            modelMatrix = new float[16];
            this.color = color;
            pointSize = (App.getScreenH() + App.getScreenW()) / 50;
            Log.e("TMP", text + "  TextOnScreenIskri = " + (System.currentTimeMillis() - l));
        }

        @Override
        void draw() {
            size += 0.01f;
            // The point size follows the growing scale, so the dots stay dense as the text
            // expands.
            pointSize = ((App.getScreenH() + App.getScreenW()) / 60f) * size;
            GLTools.setIdentity(modelMatrix);
            GLTools.translate(x, y, z, modelMatrix);
            GLTools.scale(size, size, size, modelMatrix);
            drawInScreenPosition();
            // The check runs on the old value, so a lifeTime of N gives N+1 draws. Before show()
            // is called, lifeTime is 0, so the effect is removed after its first draw.
            if (lifeTime-- <= 0) remove();
        }

        @Override
        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }

        /**
         * Lists the text again only if it is not listed already.
         */
        public void show() {
            // Resets the growth and re-registers the effect. Example: timeToShow 1500 gives a
            // lifeTime of 50.
            size = 0.1f;
            synchronized (allIskri) {
                if (!allIskri.contains(this)) allIskri.add(this);
            }
            lifeTime = (timeToShow / 30);
        }
    }

    /**
     * Text fixed in world space. Its no-argument draw is empty, so it appears only when
     * draw(float) is called with a y position.
     */
    private class TextInWorldPositionIskri extends Iskri {
        float x, y, z;
        float size = 0.5f;

        TextInWorldPositionIskri(String text, float[] color, float x, float y, float z) {
            super();
            this.x = x;
            this.y = y;
            this.z = z;
            loadPixels(generateBitmap(text, 100,100));
            modelMatrix = new float[16];
            this.color = color;
            pointSize = (App.getScreenH() + App.getScreenW()) / 50;
        }

        @Override
        void draw() {
        }

        /**
         * The y comes from the caller on every frame, while x and z stay as built. The model is
         * translated, then scaled, then rotated by GLTools.rotate with 90 as its first argument.
         */
        void draw(float yForDraw) {
            pointSize = ((App.getScreenH() + App.getScreenW()) / 20f) * size;
            GLTools.setIdentity(modelMatrix);
            GLTools.translate(x, yForDraw, z, modelMatrix);
            GLTools.scale(size, size, size, modelMatrix);
            GLTools.rotate(90, 0, 0, modelMatrix);
            drawInWorldPosition();
        }

        @Override
        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }
    }
}
