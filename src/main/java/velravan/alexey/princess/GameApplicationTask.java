/*
 * Wraps one of three GameApplication static steps for the stored application as a Runnable, so it
 * can be handed to anything that accepts one.
 */
package velravan.alexey.princess;

// Runs one of the GameApplication tasks, chosen by the index.
public final class GameApplicationTask implements Runnable {

    public final GameApplication application;

    public final int index;

    @Override
    public final void run() {
        // Index 0 adds the menu score fields and 1 loads sounds; any other index, not just 2, runs
        // setupPrivacyAndWallpaper.
        switch (this.index) {
            case 0:
                GameApplication.addScoreFieldsForMenu2(application);
                return;
            case 1:
                GameApplication.loadSounds2(application);
                return;
            default:
                GameApplication.setupPrivacyAndWallpaper(application);
                return;
        }
    }

    public GameApplicationTask(GameApplication gameApplication, int i) {
        this.index = i;
        this.application = gameApplication;
    }
}
