/**
 * Hears the progress of the loads of a PageCanvas.
 */
public interface ClientListener {
	/**
	 * Called at each stage of a load.
	 *
	 * @param stage The stage: 1 sending the request, 2 waiting for the
	 *         answer, 16 reading the page, 64 reading its images.
	 * @param progress The percent of the stage that is done.
	 * @param error The error that ended the load, or <tt>null</tt>.
	 */
	void onClientEvent(int stage, int progress, Throwable error);
}
