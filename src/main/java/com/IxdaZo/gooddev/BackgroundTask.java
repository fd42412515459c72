package com.IxdaZo.gooddev;

import android.os.AsyncTask;

/**
 * A metadata fetch that the screen keeps so that it can cancel it. SKELETON.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
