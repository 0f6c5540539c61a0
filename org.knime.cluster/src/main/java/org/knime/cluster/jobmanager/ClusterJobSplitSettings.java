package org.knime.cluster.jobmanager;

import org.knime.cluster.api.ClusterJobSubSettings;
import org.knime.cluster.api.ClusterJobSubSettingsPanel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Contains all settings used to determine how to split the input.
 *
 */

public class ClusterJobSplitSettings implements ClusterJobSubSettings {

	private static final String CFG_SPLIT_EXECUTION = "splitExecution";
	private static final String CFG_SPLIT_PORT = "splitPort";
	private static final String CFG_NUMBER_OF_CHUNKS = "numberOfChunks";
    private static final String CFG_SIZE_OF_CHUNKS = "sizeOfChunks";
    private static final String CFG_USE_CHUNK_SIZE = "useChunkSize";
    private static final String CFG_UNIQUIFY_ROWIDS = "uniquifyRowIDs";
    private static final String CFG_FAIL_IF_ONE_FAILS = "failIfOneFails";
    private static final String CFG_SPLIT_COLUMN = "splitColumn";
    private static final String CFG_SPLIT_TYPE = "splitType";

    /** Flags whether to split the input into chunks for the cluster. */
    private boolean splitExecution = false;

    /** The index of the port to split. */
    private int splitPort = 0;

    /** Number of chunks into which the table should be split. */
    private int numberOfChunks = 4;

    /** Number of rows in one chunk. */
    private int sizeOfChunks = 100;

    /** True if sizeOfChunks should be used to determine the size of a partition. */
    private boolean useChunkSize = false;

    /** Flag whether an index is appended to the result row IDs. */
    private boolean uniquifyRowIDs = false;

    /** {@link #isFailIfOneFails() Failure handling} */
    private boolean failIfOneFails = false;

    /** Holds the current split type. */
    private int m_splitType = SPLIT_TYPE_NUMBER_CHUNKS;

    /** Column used for group split. */
    private String m_splitColumn = "";

    /**
     * These values are stored as ints in the settings and compared on load, so changing them
     * changes the meaning of saved settings.
     */
    public static final int SPLIT_TYPE_NUMBER_CHUNKS = 1;

    public static final int SPLIT_TYPE_CHUNK_SIZE = 2;

    public static final int SPLIT_TYPE_GROUP = 3;

	/** {@inheritDoc} */
	@Override
	public void load(final NodeSettingsRO settings) throws InvalidSettingsException {
		setSplitExecution(settings.getBoolean(CFG_SPLIT_EXECUTION));
        setSplitPort(settings.getInt(CFG_SPLIT_PORT));
        setNumberOfChunks(settings.getInt(CFG_NUMBER_OF_CHUNKS));
        setSizeOfChunks(settings.getInt(CFG_SIZE_OF_CHUNKS));
        setUseChunkSize(settings.getBoolean(CFG_USE_CHUNK_SIZE));
        setUniquifyRowIDs(settings.getBoolean(CFG_UNIQUIFY_ROWIDS));
        // These two keys take defaults and don't throw when absent. The keys read above have no
        // default and throw InvalidSettingsException when missing.
        setFailIfOneFails(settings.getBoolean(CFG_FAIL_IF_ONE_FAILS, false));
        setSplitColumn(settings.getString(CFG_SPLIT_COLUMN, ""));
        // The default split type comes from useChunkSize, so this must run after setUseChunkSize.
        // Settings without a split type key get chunk size or number of chunks, never group.
        // setSplitType then overwrites useChunkSize, so the type wins over the stored flag.
        setSplitType(settings.getInt(CFG_SPLIT_TYPE, isUseChunkSize() ? SPLIT_TYPE_CHUNK_SIZE : SPLIT_TYPE_NUMBER_CHUNKS));
	}

	/** {@inheritDoc} */
	@Override
	public void save(final NodeSettingsWO settings) throws InvalidSettingsException {
        settings.addBoolean(CFG_SPLIT_EXECUTION, isSplitExecution());
        settings.addInt(CFG_SPLIT_PORT, getSplitPort());
        settings.addInt(CFG_NUMBER_OF_CHUNKS, getNumberOfChunks());
        settings.addInt(CFG_SIZE_OF_CHUNKS, getSizeOfChunks());
        settings.addBoolean(CFG_USE_CHUNK_SIZE, isUseChunkSize());
        settings.addBoolean(CFG_UNIQUIFY_ROWIDS, isUniquifyRowIDs());
        settings.addBoolean(CFG_FAIL_IF_ONE_FAILS, isFailIfOneFails());
        // Both useChunkSize and the split type are written. load uses the flag only when this key
        // is missing.
        settings.addInt(CFG_SPLIT_TYPE, getSplitType());
        settings.addString(CFG_SPLIT_COLUMN, getSplitColumn());
	}

	/** {@inheritDoc} */
	@Override
	public ClusterJobSubSettingsPanel getSettingsPanel() {
		// Each call builds a new panel bound to this settings object.
		return new ClusterJobSplitSettingsPanel(this);
	}

	/** @return the split execution */
	public boolean isSplitExecution() {
		return splitExecution;
	}

	/** @param splitExecution the split execution to set */
	public void setSplitExecution(final boolean splitExecution) {
		this.splitExecution = splitExecution;
	}

	/** @return the splitPort */
	public int getSplitPort() {
		return splitPort;
	}

	/** @param splitPort the splitPort to set */
	public void setSplitPort(final int splitPort) {
		this.splitPort = splitPort;
	}

	/** @return the numberOfChunks */
	public int getNumberOfChunks() {
		return numberOfChunks;
	}

	/** @param numberOfChunks the numberOfChunks to set */
	public void setNumberOfChunks(final int numberOfChunks) {
		this.numberOfChunks = numberOfChunks;
	}

	/**
	 * @return the sizeOfChunks
	 */
	public int getSizeOfChunks() {
		return sizeOfChunks;
	}

    /**
     * @param sizeOfChunks the sizeOfChunks to set
     */
    public void setSizeOfChunks(final int sizeOfChunks) {
        this.sizeOfChunks = sizeOfChunks;
    }

    /**
     * @return Whether to use the chunk size or the number of partitions.
     */
    public boolean isUseChunkSize() {
        return useChunkSize;
    }

    /**
     * Does not touch m_splitType, so flag and type can disagree until setSplitType is called. save
     * writes both.
     */
    public void setUseChunkSize(final boolean useChunkSize) {
        this.useChunkSize = useChunkSize;
    }

    /**
	 * @return the uniquifyRowIDs
	 */
	public boolean isUniquifyRowIDs() {
		return uniquifyRowIDs;
	}

	/**
	 * @param uniquifyRowIDs the uniquifyRowIDs to set
	 */
	public void setUniquifyRowIDs(final boolean uniquifyRowIDs) {
		this.uniquifyRowIDs = uniquifyRowIDs;
	}

    /**
     * {@code True} if the whole execution fails when at least one job fails.
     */
    public boolean isFailIfOneFails() {
        return failIfOneFails;
    }

    /**
     * See {@link #isFailIfOneFails()}.
     * 
     * @param failIfOneFails If the execution should fail if one job fails.
     */
    public void setFailIfOneFails(final boolean failIfOneFails) {
        this.failIfOneFails = failIfOneFails;
    }

    /**
     * Set the type of splitting.
     * 
     * @param splitType type of split.
     */
    public void setSplitType(final int splitType) {
        m_splitType = splitType;
        // Keeps useChunkSize in step with the type. Only SPLIT_TYPE_CHUNK_SIZE sets it true; group
        // and any unknown value set it false.
        switch (splitType) {
            case SPLIT_TYPE_CHUNK_SIZE:
                useChunkSize = true;
                break;
            default:
                useChunkSize = false;
        }
    }

    /**
     * @return type of split.
     */
    public int getSplitType() {
        return m_splitType;
    }

    /**
     * Set the grouping column.
     * 
     * @param column grouping column.
     */
    public void setSplitColumn(final String column) {
        m_splitColumn = column;
    }

    /**
     * @return grouping column.
     */
    public String getSplitColumn() {
        return m_splitColumn;
    }

}
