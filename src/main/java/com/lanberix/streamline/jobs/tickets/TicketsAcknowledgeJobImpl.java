/*
 * Resolves the ticket provider singleton on each run and starts its background acknowledgement
 * sync; the provider holds all the logic.
 */
package com.lanberix.streamline.jobs.tickets;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.provider.TicketProvider;

public class TicketsAcknowledgeJobImpl implements TicketsAcknowledgeJob{

    @Override
    public void execute() {
        TicketProvider ticketProvider=DependencyInjector.getInstance(TicketProvider.class);
        ticketProvider.backgroundAcknowledgeSync();
    }
}
