/*
 * Comparator that orders SoundsPlayer.PlayingSound objects through
 * SoundsPlayer.comparePlayingSounds; other element types throw ClassCastException.
 */
package ru.elvetec.gamelib;

import java.util.Comparator;

public final class PlayingSoundComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return SoundsPlayer.comparePlayingSounds((SoundsPlayer.PlayingSound) o1, (SoundsPlayer.PlayingSound) o2);
    }
}
