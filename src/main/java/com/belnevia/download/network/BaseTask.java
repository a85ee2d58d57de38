package com.belnevia.download.network;

/**
 * A task that loads something from its arguments.
 */
public abstract class BaseTask<P, R> {

    /**
     * Called with any number of P, including none.
     */
    public abstract R load(P... arg);
}
