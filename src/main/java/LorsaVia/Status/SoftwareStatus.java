/*
 * States of an acquisition run, held in PublicResources.m_SoftStat.
 */
package LorsaVia.Status;

public enum SoftwareStatus
{
	SOFT_IDLE,
	SOFT_QUERY,
	SOFT_WRITE,
	SOFT_ABORT,
	SOFT_COMPLETED,
	SOFT_EXIT
}
