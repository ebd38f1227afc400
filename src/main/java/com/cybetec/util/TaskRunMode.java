package com.cybetec.util;

/**
 * How a task shows itself while it runs: not at all, with a dimmed screen, or with an hour glass.
 */
public enum TaskRunMode
{
    BG, DIM, HOUR_GLASS
}
