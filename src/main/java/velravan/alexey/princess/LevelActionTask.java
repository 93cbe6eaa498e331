package velravan.alexey.princess;

/**
 * Plays one of two GameActivity sounds when run: index 0 plays WIN, and any other index plays
 * BONUS, each with fixed arguments.
 */
public final class LevelActionTask implements Runnable {

    public final int index;

    @Override
    public final void run() {
        switch (this.index) {
            case 0:
                // Nothing plays while the getter returns null; the getter is called again for the
                // play.
                if (GameActivity.Companion.getWIN() != null) GameActivity.Companion.getWIN().play(0.5f, 10, 0, 1f);
                return;
            default:
                if (GameActivity.Companion.getBONUS() != null) GameActivity.Companion.getBONUS().play(0.5f, 1, 0, 1f);
                return;
        }
    }

    public LevelActionTask(int i) {
        this.index = i;
    }
}
