/*
 * Generic base for AsyncTasks that publish no progress, taking P inputs and producing R.
 */
package com.bramedex.lampong;

import android.os.AsyncTask;

abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
