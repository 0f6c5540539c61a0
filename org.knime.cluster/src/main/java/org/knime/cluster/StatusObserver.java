package org.knime.cluster;

import org.knime.cluster.util.JobStatus;

/**
 * 
 * Observer for jobs in the cluster, permits to observe the status of the job and to get the output 
 *
 */
public interface StatusObserver {
	
	/**
	 * will be called when the observer shall start visualizing the status
	 * @param maxProgress the maximum progress that can be displayed
	 */
	public void startMonitoring(int maxProgress);
	
	/**
	 * will be called when the observer shall stop visualizing the status
	 */
	public void stopMonitoring();
	
	/**
	 * updates the id of the cluster job
	 * @param index index of the job
	 * @param id Id the cluster job
	 */
	public void updateId(int index, String id);
	
	/**
	 * updates the status of the cluster job for a given progress state
	 * 
	 * @param index unique index of job
	 * @param state status of the job
	 */
	public void updateStatus(int index, JobStatus state);
	
	/**
	 * Updates the command log of the cluster job
	 * @param index unique index of job
	 * @param commandLog the complete command log
	 */
	public void updateCommandLog(int index, String commandLog);
	
	/**
	 * appends a line of text to the command log
	 * @param index unique index of job
	 * @param line the line to append
	 */
	public void addToCommandLog(int index, String line);

	/**
	 * updates the log of the KNIME executable on the cluster
	 * @param index unique index of job
	 * @param knimeLog the KNIME log content
	 */
	public void updateKnimeLog(int index, String knimeLog);

	/**
	 * updates the output log of the cluster
	 * @param index unique index of job
	 * @param outputLog the standard output content
	 */
	public void updateOutputLog(int index, String outputLog);

	/**
	 * updates the error output log of the cluster
	 * @param index unique index of job 
	 * @param errorLog the error output content
	 */
	public void updateErrorLog(int index, String errorLog);

}
