/*
 * MediaPlayer completion listener that forwards the finished player to Music or SoundsAbstract,
 * depending on kind.
 */
package ru.elvetec.gamelib;

import android.media.MediaPlayer;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind; public final Object owner;
    public MediaCompletionListener(Object owner, int kind) { this.kind = kind; this.owner = owner; }
    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Only kind 0 reaches Music; any other value casts the owner to SoundsAbstract, so owner
        // and kind must match.
        switch (kind) {
            case 0: {
                Music.onPlaybackCompleted((Music) owner, mp);
                break;
            }
            default: {
                SoundsAbstract.onMusicCompletion((SoundsAbstract) owner, mp);
                break;
            }
        }
    }
}
