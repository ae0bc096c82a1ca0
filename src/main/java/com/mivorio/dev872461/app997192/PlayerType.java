package com.mivorio.dev872461.app997192;

/**
 * How remote tracks are played: STREAM plays them from the network.
 */
public enum PlayerType {
    /**
     * The only value, so a PlayerType is always STREAM.
     */
    STREAM
}
