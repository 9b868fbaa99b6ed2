package com.valdedex.gameon.util;

/**
 * Text justification alignment options.
 *
 */
public enum Justify {
    /** Text justification set to left. */
    LEFT,
    /** Text justification set to center. */
    CENTER,
    /** Text justification set to centered equally. */
    CENTEREQUAL,
    /** Text justification set to right. */
    RIGHT,
    /** Text justification set to full. */
    FULL
}
