package velravan.alexey.princess;

public final class LevelActionTask implements Runnable {

    public final int index;

    @Override
    public final void run() {
        // Only index 0 plays the win sound. Every other value plays the bonus sound.
        switch (this.index) {
            case 0:
                Level.playWinSound();
                return;
            default:
                Level.Girl.playBonusSound();
                return;
        }
    }

    public LevelActionTask(int i) {
        this.index = i;
    }
}
