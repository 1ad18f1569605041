/*
 * Runnable that carries the initial delay and period used to schedule it.
 */
package com.ixtelin.androidsdk.core.threading;

public interface IIxtelinTimerTask extends Runnable {
    long getInitialDelay();

    long getPeriod();
}
