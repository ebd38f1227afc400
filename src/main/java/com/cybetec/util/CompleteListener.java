/*
 * Callback without arguments, run when a piece of work finishes.
 */
package com.cybetec.util;

public interface CompleteListener
{
    void complete();
}
