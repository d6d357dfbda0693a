package com.quaretix.learning;

/**
 * Process-wide state shared between components.
 */
public class GVariables {
	/** The last network type seen by DownLoadService's connectivity receiver. */
	public static int NETWORK_TYPE = -1;
}
