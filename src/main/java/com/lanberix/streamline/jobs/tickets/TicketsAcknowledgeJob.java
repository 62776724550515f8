/*
 * Contract for the ticket acknowledgement sync job, run through execute.
 */
package com.lanberix.streamline.jobs.tickets;

public interface TicketsAcknowledgeJob{
    void execute();
}
