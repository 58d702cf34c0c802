/*
 * Command-line utility that reconciles the push initiator records in the FastCache push initiator
 * table with the performance configuration entries held by ServiceConfigClient. fixingPIAndPerfId
 * loads both sets and keeps each configuration an initiator points to. It gives initiators with a
 * missing or negative performance ID the first free ID above 60000 and writes them back, then
 * deletes every configuration left unreferenced. Finally it rebuilds the anonymous entry 60000 and
 * the summary entry 71000 through updatePushGlobalPerfId. init must have succeeded first, since it
 * opens the shared static FastCache handle and initializes the config client.
 */
package cn.com.norverio.ppg.mgmt;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.Initiator;

import java.util.ArrayList;
import java.util.Vector;

public class PiPerfMgr
{
    /**
     * Shared by all instances; each init call replaces it with a newly constructed FastCache.
     */
    private static FastCache handle;

    public static final int DEFAULT_PERF_STAT_INTERVAL = 30;


    /*******************************************************************/

    static PiPerfMgr instance = new PiPerfMgr();


    /**
     * Runs init on every call, not just on first creation, so each caller gets a freshly opened
     * handle; isInitialized then reports the outcome of the attempts so far.
     */
    public static PiPerfMgr instance()
    {
        instance = instance == null ? new PiPerfMgr() : instance;
        instance.init();
        return instance;
    }

    /*******************************************************************/

    ServiceConfigClient        configClient   = ServiceConfigClient.instance();
    /**
     * Set true only after both the FastCache handle and the config client initialize without
     * throwing; a later failed init does not reset it.
     */
    boolean                    isInitiated    = false;


    public PiPerfMgr()
    {
    }


    /**
     * Main method to run the utility
     * @param argv Command line parameters: None required
     */
    public static void main(String[] argv)
    {
        PiPerfMgr piPerfMgr = PiPerfMgr.instance();

        System.out.print("Initializing ...");
        System.out.flush();
        // Checks the init done inside instance(); on failure the process exits with status 1
        // before touching either table.
        if(!piPerfMgr.isInitialized())
        {
            System.out.println("failure!");
            System.out.println("Abort!");
            System.exit(1);
        }
        System.out.println("successfully");

        piPerfMgr.init();
        piPerfMgr.fixingPIAndPerfId();
    }

    /**
     * Opens the database handle and initializes the performance
     * configuration client.
     */
    public void init()
    {
        try
        {
            handle = new FastCache();
            configClient.init();

            isInitiated = true;		
        }
        catch(Exception e)
        {
            System.out.println("Unable to initialize PiPerfMgr - "+e.toString());
            return;
        }
    }

    public boolean isInitialized()
    {
        return isInitiated;
    }

    /**
     * Runs in three phases, each with its own catch that prints the error and returns, so a
     * failure skips every later phase, including the global ID refresh; initiators already
     * rewritten in the second phase stay rewritten.
     */
    public void fixingPIAndPerfId()
    {
        Vector pushInitiators = new Vector();
        FastCache.Entry pushEntry = null;

        ArrayList currentPerfs = null;
        // keptPerfs collects the configurations to keep. They are taken out of
        // currentPerfs before the deep clean, so they survive it.
        ArrayList keptPerfs = new ArrayList();
        int setupId;
        try
        {
            // This is the same push initiator table PIMgmtHandler writes to. A result of
            // 0 is treated as nothing to read.
            setupId = handle.listSetup(Constants.DB_PUSH_INITIATOR_ID, null, true);
            if (setupId != 0) {

                // Get Push Initiators from DB
                Vector tempEntries = handle.listEntries(setupId);
                
                System.out.println("Get "+tempEntries.size()+" Push Initiator(s)");
                
                for(int idx = 0; idx < tempEntries.size(); idx++)
                {
                    pushEntry = (FastCache.Entry)tempEntries.elementAt(idx);

                    Initiator pi = new Initiator();
                    // Each stored value is a serialized Initiator; a value that fails to load
                    // aborts the whole load phase.
                    pi.loadFromByteArray(pushEntry.getValue());

                    pushInitiators.add(pi);
                }
            }

            // Get Performance Configuration Entries
            currentPerfs = configClient.getAll();
            // A null result from getAll is treated as an empty table, so every initiator with a
            // positive ID finds no match and gets a new one.
            if(null == currentPerfs) currentPerfs = new ArrayList();

            System.out.println("Get "+currentPerfs.size()+" Performance Entries");

        }
        catch(Exception e)
        {
            System.out.println("Unable to load Initiators/Performance information - "+e.toString());
            return;
        }

        try
        {
            for(int idx = 0; idx < pushInitiators.size(); idx++)   // Process one PI a time
            {

                // An ID of exactly 0 is neither kept nor allocated: such an initiator skips both
                // branches below and keeps no configuration.
                Initiator pi = (Initiator)pushInitiators.elementAt(idx);

                // -- Indicate whether the PI uses statistics function
                if(pi.getPerfId() > 0)
                {
                    ServiceConfig service = null;
                    int pos;
                    for(pos=0; pos < currentPerfs.size(); pos++)
                    {
                        service = (ServiceConfig)currentPerfs.get(pos);
                        if(service.getId() == pi.getPerfId())
                        {
                            keptPerfs.add(service);
                            break;
                        }
                    }

                    // pos only reaches the size when the loop ran to the end without the break,
                    // that is, no configuration has this ID.
                    if(pos >= currentPerfs.size())   // There is a lost of Performance Entry
                    {
                        // No matching Performance Entry: mark the PI
                        // for a new Performance ID allocation
                        pi.setPerfId(-1);
                    }
                }

                // -- If function is active, the PI needs an individual
                // Performance ID allocation

                if(pi.getPerfId() < 0)
                {   
                    int perfIdX = 60000;

                    // This PI has no allocated Performance ID, thus 
                    // perform an ID allocation
                    int idCount = 10998;    // Individual range: (60000, 71000)

                    int perfId = -1;
                    // Candidates run from 60001 to 70997; each is checked against every known
                    // configuration and reset to -1 on a clash, which keeps the loop going. For
                    // example, if 60001 and 60002 are taken, the third candidate 60003 survives
                    // and ends the loop.
                    for(int idPos = 1; idPos < idCount && perfId < 0; idPos++)
                    {
                        perfId = perfIdX + idPos;
                        ServiceConfig existing = null;
                        int pos;
                        for(pos=0; pos < currentPerfs.size(); pos++)
                        {
                            existing = (ServiceConfig)currentPerfs.get(pos);
                            if(existing.getId() == perfId)
                            {
                                perfId = -1;
                                break;
                            }
                        }
                    }

                    // Still negative only when every candidate up to 70997 clashed; the exception
                    // then skips the clean-up and the global refresh.
                    if(perfId < 0)
                    {
                        throw new Exception("No available PerfId allocated");
                    }
                    pi.setPerfId(perfId);

                    try
                    {
                        // The key is the name's bytes, the same form PIMgmtHandler uses, so the
                        // record is written under the key it was stored with.
                        handle.update(Constants.DB_PUSH_INITIATOR_ID, pi.getName().getBytes(),
                                                            pi.toByteArray(), null, true);
                    }
                    catch(Exception e)
                    {
                        System.err.println("Update PI table error - "+e.toString());
                        // Returning here skips the clean-up, so configurations added for earlier
                        // initiators in this run stay in the config table.
                        return;
                    }

                    // Add a new performance Id record
                    ServiceConfig serviceConfig = new ServiceConfig(perfId, pi.getName(), DEFAULT_PERF_STAT_INTERVAL);

                    serviceConfig.setName(pi.getName());
                    serviceConfig.setReferServiceIds(null);
                    configClient.add(serviceConfig);

                    // Adding the id to currentPerfs marks it taken for later PIs in this run.
                    // Adding it to keptPerfs keeps it from being removed.
                    currentPerfs.add(serviceConfig);
                    keptPerfs.add(serviceConfig);
                }
        
            }   // END for(int idx = 0; idx < pushInitiators.size(); idx++)
            
            // ArrayList.remove(Object) matches via equals; the kept objects are the very instances
            // read from or added to currentPerfs, so each finds its entry. What remains is every
            // configuration no initiator references.
            for(int idx = 0; idx < keptPerfs.size(); idx++)
            {
                currentPerfs.remove(keptPerfs.get(idx));
            }

        }
        catch(Exception e)
        {
            System.err.println("Unable to upgrade Initiators - "+e.toString());
            return;
        }

        // The loop below also removes entries 60000 and 71000 unless an initiator points at them;
        // updatePushGlobalPerfId, called next, writes both again.
        try
        {
            // -- Deep clean Performance Configuration table
            for(int idx = 0; idx < currentPerfs.size(); idx++)
            {
                ServiceConfig tempService = (ServiceConfig)currentPerfs.get(idx);

                configClient.remove(tempService.getId());
            }
        }
        catch(Exception e)
        {
            System.err.println("Clean performance table error - "+e.toString());
            return;
        }
        updatePushGlobalPerfId();
    }

    /**
     * Ensures entry 60000 exists with the anonymous name and no references, then sets entry 71000
     * to reference 60000 plus every configuration ID strictly between 60000 and 71000.
     */
    public void updatePushGlobalPerfId()
    {
        try
        {
            // Read before 60000 is written, but the strict range check excludes 60000 anyway, so
            // it appears only once, as the list's first element.
            ArrayList currentPerfs = configClient.getAll();
            if(null == currentPerfs) currentPerfs = new ArrayList();
            ServiceConfig service;

            // Update Anonymous Push Configure
            ServiceConfig serviceGlobal;
            serviceGlobal = configClient.get(60000);
            if(null == serviceGlobal)
            {
                serviceGlobal = new ServiceConfig(60000, "PPG Anonymous PI", DEFAULT_PERF_STAT_INTERVAL);
                configClient.add(serviceGlobal);
            }
            else
            {
                serviceGlobal.setName("PPG Anonymous PI");
                serviceGlobal.setReferServiceIds(null);
                configClient.update(serviceGlobal);
            }

            StringBuffer referBuffer = new StringBuffer("60000");
            // For existing IDs 60000, 60003, 60010 and 71000, referString becomes "60000, 60003,
            // 60010".
            for(int pos=0; pos < currentPerfs.size(); pos++)
            {
                service = (ServiceConfig)currentPerfs.get(pos);
                if(service.getId() < 71000 && service.getId() > 60000)
                {
                    referBuffer.append(", "+service.getId());
                }
            }
            String referString = referBuffer.toString();
            System.out.println("PerfId[71000].reference = "+referString);

            // Update Leading Performance ID Key
            service = configClient.get(71000);
            if(null == service)
            {
                service = new ServiceConfig(71000, "PPG Performance", DEFAULT_PERF_STAT_INTERVAL, referString);
                configClient.add(service);
            }
            else
            {
                service.setName("PPG Performance");
                service.setReferServiceIds(referString);
                configClient.update(service);
            }
        }
        catch(Exception e)
        {
            System.out.println("Unable to update global Push Performance Configuration - "+e.toString());
            return;
        }
    }
}
