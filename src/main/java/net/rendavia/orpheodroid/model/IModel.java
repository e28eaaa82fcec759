package net.rendavia.orpheodroid.model;

/**
 * The model interface defines a method that loads model data.
 */
public interface IModel
{
    /**
     * Causes the receiver to load model data.
     */
    public void load() throws Exception;
    
    /**
     * Cancels the receiver's loading operation.
     */
    public void cancel();
    
    /**
     * Determines whether the receiver is loaded
     * 
     * @return True if the receiver is loaded, else false
     */
    public boolean isLoaded();
    
    /**
     * Determines whether the receiver is currently loading
     * 
     * @return True if the receiver is currently loading, else false
     */
    public boolean isLoading();
    
    /**
     * Determines whether any of the receiver's contained data is outdated.
     * 
     * @return True if any of the receiver's contained data is outdated, else false
     */
    public boolean isOutdated();
    
    /**
     * Invalidates the receiver's data.
     */
    public void invalidate();
    
    /**
     * Adds a listener to the receiver
     * 
     * @param listener The listener to add
     */
    public void addListener(IModelListener listener);
    
    /**
     * Removes a listener of the receiver
     * 
     * @param listener The listener to remove
     */
    public void removeListener(IModelListener listener);
    
    /**
     * Returns the current progress
     * 
     * @return The current progress
     */
    public int getLoadingProgress();

    /**
     * Upper bound that getLoadingProgress is read against. In Model, changing it notifies no
     * listener.
     */
    public int getMaxLoadingProgress();
    
    /**
     * Text describing the current loading state. Model reports each change of it through
     * modelDidProgressMessageChange.
     */
    public String getProgressMessage();
}
