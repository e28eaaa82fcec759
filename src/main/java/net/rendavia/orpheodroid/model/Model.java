/*
 * Provides the shared state and listener plumbing for loadable models: loaded, loading and
 * outdated flags, progress counters and a progress message, plus one notify method for each
 * listener callback. Subclasses drive a load by setting the flags and calling the did methods
 * themselves; the flag setters notify nobody, while setting the progress or the message notifies
 * listeners at once. cancel and invalidate do nothing here, so they have an effect only where a
 * subclass overrides them.
 */
package net.rendavia.orpheodroid.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Model implements IModel
{
    /**
     * Listeners are called in the order they were added and duplicates are allowed; adding or
     * removing one from inside a callback can throw ConcurrentModificationException during a
     * notify loop.
     */
    private List<IModelListener> mListeners = new ArrayList<IModelListener>();
    private boolean mIsLoaded = false;
    private boolean mIsLoading = false;
    private boolean mIsOutdated = false;
    /**
     * Both counters start at zero; neither setter checks the progress against the maximum.
     */
    private int mLoadingProgress;
    private int mMaxLoadingProgress;
    
    private String mProgressDialogMessage;

    public void addListener(IModelListener listener)
    {
        this.mListeners.add(listener);
    }

    public void removeListener(IModelListener listener)
    {
        // Removes only the first matching entry, so a listener added twice still receives one set
        // of callbacks.
        this.mListeners.remove(listener);

    }

    public boolean isLoaded()
    {
        return this.mIsLoaded;
    }

    public void setLoaded(boolean isLoaded)
    {
        this.mIsLoaded = isLoaded;
    }

    public boolean isLoading()
    {
        return this.mIsLoading;
    }

    public void setLoading(boolean isLoading)
    {
        this.mIsLoading = isLoading;
    }

    public boolean isOutdated()
    {
        return this.mIsOutdated;
    }

    public void setOutdated(boolean isOutdated)
    {
        this.mIsOutdated = isOutdated;
    }

    public void cancel()
    {
        
    }

    public void invalidate()
    {
    }

    public void didStartLoad()
    {
        for (IModelListener listener : this.mListeners)
        {
            listener.modelDidStartLoad(this);
        }
    }

    public void didFinishLoad()
    {
        for (IModelListener listener : this.mListeners)
        {
            listener.modelDidFinishLoad(this);
        }
    }

    public void didFailLoadWithError()
    {
        for (IModelListener listener : this.mListeners)
        {
            listener.modelDidFailLoadWithError(this);
        }
    }

    public void didCancelLoad()
    {
        for (IModelListener listener : this.mListeners)
        {
            listener.modelDidCancelLoad(this);
        }
    }
    
    public void didLoadingProgressChange()
    {
        for (IModelListener listener : this.mListeners)
        {
            listener.modelDidLoadingProgressChange(this);
        }
    }
    
    public void didProgressMessageChange()
    {
        for (IModelListener listener : this.mListeners)
        {
            listener.modelDidProgressMessageChange(this);
        }
    }
    
    public int getLoadingProgress()
    {
        return this.mLoadingProgress;
    }
    
    public void setLoadingProgress(int loadingProgress)
    {
        this.mLoadingProgress = loadingProgress;
        this.didLoadingProgressChange();
    }
    
    public void setProgressMessage (String message)
    {
        this.mProgressDialogMessage = message;
        this.didProgressMessageChange();
    }
    
    public String getProgressMessage()
    {
        return this.mProgressDialogMessage;
    }
    
    public int getMaxLoadingProgress()
    {
        return this.mMaxLoadingProgress;
    }
    
    public void setMaxLoadingProgress(int maxLoadingProgress)
    {
        // Unlike setLoadingProgress, this notifies no listener.
        this.mMaxLoadingProgress = maxLoadingProgress;
    }
}
