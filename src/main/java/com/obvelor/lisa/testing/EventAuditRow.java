/*
 * Pairs one event term with a flag saying whether it must be seen.
 */
package com.obvelor.lisa.testing;

class EventAuditRow {
	EventTerm et;
	Boolean mustSee;
}
