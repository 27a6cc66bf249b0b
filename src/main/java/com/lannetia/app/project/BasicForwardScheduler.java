package com.lannetia.app.project;

/** Places entities as soon as their predecessors allow, from the project start. */
public class BasicForwardScheduler extends Scheduler {
	public BasicForwardScheduler(GraphElementFilter filter) {
		// Forward: each entity is bound by the ends of its placed predecessors.
		super(filter, true);
	}
}
