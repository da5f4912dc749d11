/*
 * Stand-in for the server's container, doing its part for these modules and no more: it creates
 * and starts MafService, creates and initializes TopoBean, starts the discovery of the address
 * configurations marked DISCOVER_ON_STARTUP as the server does at its start, and stops MafService
 * at the end of its input.
 */
package com.adventnet.mfw;

import com.adventnet.nms.maf.service.internal.MafService;
import com.adventnet.nms.topo.internal.TopoBean;

public final class Server {
    private Server() {
    }

    public static void main(String[] args) throws Exception {
        MafService mafService = new MafService();
        mafService.create(null);
        mafService.start();
        System.out.println("MafService started");
        TopoBean topoBean = new TopoBean();
        topoBean.initialize(null);
        System.out.println("TopoBean initialized");
        topoBean.startDiscovery(true);
        System.out.println("Discovery started for the address configurations to discover on startup; end the input to stop");
        while (System.in.read() != -1) {
            continue;
        }
        mafService.stop();
        mafService.destroy();
        System.out.println("MafService stopped");
    }
}
