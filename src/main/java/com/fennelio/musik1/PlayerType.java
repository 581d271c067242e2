package com.fennelio.musik1;

/**
 * The kind of player used for playback. STREAM must stay first: its ordinal 0
 * is what the screens send as PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
