package net.rendavia.orpheodroid.model;

public interface IModelListener
{
    /**
     * Invoked if for the given model the loading operation has started.
     * 
     * @param model
     *            The model where the loading operation has started.
     */
    public void modelDidStartLoad(IModel model);

    /**
     * Invoked if for the given model the loading operation has finished.
     * 
     * @param model
     *            The model where the loading operation has finished.
     */
    public void modelDidFinishLoad(IModel model);

    /**
     * Invoked if for the given model the loading operation has failed.
     * 
     * @param model
     *            The model where the loading operation has failed.
     */
    public void modelDidFailLoadWithError(IModel model);

    /**
     * Invoked if for the given model the loading operation was cancelled.
     * 
     * @param model
     *            The model where the loading operation was cancelled.
     */
    public void modelDidCancelLoad(IModel model);

    /**
     * Called each time the model's progress is set, even to the same value. Read the new value
     * from getLoadingProgress.
     */
    public void modelDidLoadingProgressChange(IModel model);

    /**
     * Called each time a progress message is set. Read the new text from getProgressMessage.
     */
    public void modelDidProgressMessageChange (IModel model);
}
