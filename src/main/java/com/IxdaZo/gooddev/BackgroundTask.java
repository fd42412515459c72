package com.IxdaZo.gooddev;

import android.os.AsyncTask;

/**
 * A metadata fetch that the screen keeps so that it can cancel it. A cancelled fetch calls no
 * listener.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
