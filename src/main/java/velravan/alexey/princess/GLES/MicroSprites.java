/*
 * Keeps a shared list of particles: each MicroSprite adds itself when built, and step() advances
 * every one, each removing itself from the list after 100 steps.
 */
package velravan.alexey.princess.GLES;

import a.a.a.d.d;

import java.util.ArrayList;
import java.util.Random;

public class MicroSprites {

    Random random = new Random();
    final ArrayList<MicroSprite> allMicrosprites = new ArrayList<>();

    public void step() {
        synchronized (allMicrosprites) {
            // Walking from the end means a particle removing itself at index i does not shift the
            // ones still to be stepped.
            for (int i = allMicrosprites.size() - 1; i >= 0; --i) {
                allMicrosprites.get(i).step();
            }
        }
    }

    public class MicroSprite {
        d position;
        d direction;
        float[] color;
        int lifeTimer = 100;
        float speed;

        public MicroSprite(float x, float y, float z, float[] color) {
            this.color = color;
            // Speed is drawn from 0.02 up to 0.05.
            speed = 0.02f + random.nextFloat() * 0.03f;
            position = new d(x, y, z);
            direction = new d(-0.5f + random.nextFloat(), -0.5f + random.nextFloat(), 10f);
            direction.a();
            synchronized (allMicrosprites) {
                allMicrosprites.add(MicroSprite.this);
            }
        }

        public void step() {
            direction.d(direction.d() - 0.001f);
            direction.a();
            direction.a(speed);
            position.a(direction);

            lifeTimer--;
            if (lifeTimer <= 0) {
                allMicrosprites.remove(MicroSprite.this);
            }
        }
    }
}
