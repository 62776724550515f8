/*
 * Resolves the ticket provider singleton on each run and starts its background ticket sync; the
 * provider holds all the logic.
 */
package com.lanberix.streamline.jobs.tickets;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.provider.TicketProvider;

public class TicketsSyncJobImpl implements TicketsSyncJob{

    @Override
    public void execute() {
        TicketProvider ticketProvider=DependencyInjector.getInstance(TicketProvider.class);
        ticketProvider.backgroundSync();
    }
}
