/*
 * SoundPool load-complete listener that hands the pool, sample id and load status to
 * SoundPoolManager or SoundsPlayer, depending on kind.
 */
package ru.elvetec.gamelib;

import android.media.SoundPool;

public final class SoundPoolLoadListener implements SoundPool.OnLoadCompleteListener {
    public final int kind; public final Object owner;
    public SoundPoolLoadListener(Object owner, int kind) { this.kind = kind; this.owner = owner; }
    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Kind 0 casts the owner to SoundPoolManager; any other value casts it to SoundsPlayer, so
        // owner and kind must match.
        switch (kind) {
            case 0: {
                SoundPoolManager.onSoundLoaded((SoundPoolManager) owner, soundPool, sampleId, status);
                break;
            }
            default: {
                SoundsPlayer.onSoundPoolLoaded((SoundsPlayer) owner, soundPool, sampleId, status);
                break;
            }
        }
    }
}
