/*
 * Defines three public string constants whose values name update-related actions: notice, selected
 * and check.
 */
package com.quaretix.learning.br;

public class BR {

	public static final String ACTION_UPDATE_NOTICE = "action_update_notice";
	public static final String ACTION_UPDATE_SELECTED = "action_update_selected";
	public static final String ACTION_UPDATE_CHECK = "action_update_check";
	
}
