package ca.raldaro.plaympe.asynctask;

/**
 * Receives the result of a finished task. The tag tells a listener shared by several tasks which
 * one delivered the result.
 */
public interface AsyncTaskCompleteListener<T> {
	public void onTaskComplete(T result, int tag);
}
