/*
 * Drives a Slurm cluster through commands run by a CommandExecutor. scheduleJob makes the script
 * executable, submits it with sbatch and returns Slurm's job id; checkJobStatus maps squeue's
 * state code to a JobStatus; cancelJob runs scancel. addToBashScriptInBeginning writes #SBATCH
 * directives taken from the configuration into the script header. setExecutorNodeSettings must be
 * called before scheduleJob, which reads the node parameters. A nonzero exit code becomes an
 * IOException carrying both output streams.
 */
package org.knime.cluster.slurm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.knime.cluster.api.ClusterHandler;
import org.knime.cluster.api.ClusterJobSubSettings;
import org.knime.cluster.api.CommandExecutor;
import org.knime.cluster.api.ExecutionResult;
import org.knime.cluster.util.JobStatus;
import org.knime.core.node.NodeLogger;

/**
 * The slurm handler submits, monitors and cancels jobs on a Slurm cluster
 * using sbatch, squeue and scancel.
 */
public class SlurmExecutorHandler implements ClusterHandler {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(SlurmExecutorHandler.class);

	/**
	 * Static, so numbering is shared by every handler in the JVM; starting at 0 makes the first
	 * name prefix_1.
	 */
	private static final AtomicInteger jobNumber = new AtomicInteger(0);

	private final SlurmExecutorConfiguration m_configuration;

	/**
	 * Stays null until setExecutorNodeSettings is called; scheduleJob dereferences it.
	 */
	private SlurmExecutorNodeSettings m_nodeSettings;

	public SlurmExecutorHandler(SlurmExecutorConfiguration configuration) {
		this.m_configuration = configuration;
	}

	@Override
	public String scheduleJob(CommandExecutor executor, String scriptPath, String workflowDir) throws IOException {
		executor.runCommand("chmod", "+x", scriptPath);

		// Example: prefix " knime-job " with the counter at 4 gives "knime-job_5".
		String jobName = this.m_configuration.getJobNamePrefix().trim() + "_" + jobNumber.incrementAndGet();
		String parametersConfig = this.m_configuration.getSbatchParameter();
		StringBuilder parametersNodeBuilder = new StringBuilder();
		for (String parameter : m_nodeSettings.getParameters()) {
			parametersNodeBuilder.append(parameter);
			parametersNodeBuilder.append(" ");
		}
		String parametersNode = parametersNodeBuilder.toString();
		// Example: config "--mem=4G" and node parameters ["-t 10"] give "sbatch --parsable -J
		// knime-job_5 --mem=4G -t 10 /p/s.sh". Empty parts only leave extra spaces, which the
		// shell ignores. Running through /bin/sh -c lets each setting hold several words.
		// --parsable makes sbatch print just the id.
		String command = "sbatch --parsable -J " + jobName + " " + parametersConfig + " " + parametersNode + scriptPath;
		ExecutionResult enqueueJobResult = executor.runCommand("/bin/sh", "-c", command);

		if (enqueueJobResult.getReturnCode() != 0) {
			throw new IOException("Submitting of slurm job failed.\n" + "Standard output: "
					+ enqueueJobResult.getStandardOutput() + "\n" + "Error output: "
					+ enqueueJobResult.getErrorOutput());
		}

		LOGGER.debug("sbatch standard output: " + enqueueJobResult.getStandardOutput());
		LOGGER.debug("sbatch error output: " + enqueueJobResult.getErrorOutput());

		// The job is known by the id that Slurm gives it ("id" or "id;cluster"), since a name may
		// recur in another run or instance.
		return enqueueJobResult.getStandardOutput().trim().split(";")[0];
	}

	@Override
	public JobStatus checkJobStatus(CommandExecutor executor, String id) throws IOException {
		// -h drops the header and -o %t prints only the compact state code for the job.
		ExecutionResult result = executor.runCommand("squeue", "-h", "-j", id, "-o", "%t");

		if (result.getReturnCode() != 0) {
			throw new IOException("Getting status of slurm job failed.\n" + "Standard output: "
					+ result.getStandardOutput() + "\n" + "Error output: " + result.getErrorOutput());
		}

		// The codes are compared with their trailing newline, so output must match exactly, such
		// as "PD\n".
		String status = result.getStandardOutput();
		if (status.equals("R\n") || status.equals("CF\n") || status.equals("CG\n")) {
			return JobStatus.RUNNING;
		} else if (status.equals("PD\n")) {
			return JobStatus.QUEUED;
		} else if (status.equals("F\n") || status.equals("CA\n") || status.equals("TO\n") || status.equals("NF\n")) {
			return JobStatus.FAILED;
		} else if (status.equals("")) {
			return JobStatus.FINISHED;
		} else {
			// Any code not listed above counts as failed.
			return JobStatus.FAILED;
		}
	}

	@Override
	public void cancelJob(CommandExecutor executor, String id) throws IOException {
		ExecutionResult result = executor.runCommand("scancel", id);

		if (result.getReturnCode() != 0) {
			throw new IOException("Cancel of slurm job failed.\n" + "Standard output: " + result.getStandardOutput()
					+ "\n" + "Error output: " + result.getErrorOutput());
		}

	}

	@Override
	public void cleanup(CommandExecutor executor, String id) throws IOException {
		// Nothing to do
	}

	@Override
	public void addToBashScriptInBeginning(BufferedWriter writer) throws IOException {
		// Sends the job's own output to /dev/null; sbatch reads #SBATCH lines only at the top of
		// the script, which is why they are written first.
		writer.write("#SBATCH --output=/dev/null");
		writer.write("\n");
		// A blank partition or node after trimming writes no -p or -w line, leaving the choice to
		// Slurm.
		String partition = this.m_configuration.getClusterPartition().trim();
		if (!partition.isEmpty()) {
			writer.write("#SBATCH -p " + partition);
			writer.write("\n");
		}
		String node = this.m_configuration.getClusterNode().trim();
		if (!node.isEmpty()) {
			writer.write("#SBATCH -w " + node);
			writer.write("\n");
		}
	}

	@Override
	public void setExecutorNodeSettings(ClusterJobSubSettings settings) {
		// The assert runs only with assertions enabled; otherwise a wrong type fails at the cast
		// with ClassCastException.
		assert settings instanceof SlurmExecutorNodeSettings : "Coding problem. The node specific settings are not of the right type.";
		m_nodeSettings = (SlurmExecutorNodeSettings) settings;
	}
}
