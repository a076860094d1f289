/*
 * Gives LoaderCallbacks an empty onLoaderReset, leaving subclasses to supply only onCreateLoader
 * and onLoadFinished.
 */
package com.zendenia.internal.adapters;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public abstract class LoaderCallbacksAdapter<D> implements LoaderManager.LoaderCallbacks<D>
{
    @Override
    public void onLoaderReset(Loader<D> loader)
    {
    }
}
