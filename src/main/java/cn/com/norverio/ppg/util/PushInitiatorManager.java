/*
 * Stores push initiators in a FastCache table keyed by name bytes, and gives each one its own
 * performance service config. The constructor must run first: it opens the cache handle and calls
 * init on the shared config client, and create then waits for that client to report it is
 * initialized. create gets a new performance id and registers its config. It then rebuilds the two
 * aggregate configs 60000 and 71000 in updatePushPerf, and only then stores the initiator. update
 * falls back to create when the store reports error code -7. delete works in the reverse order: it
 * removes the config, rebuilds the aggregates, then removes the record.
 */
package cn.com.norverio.ppg.util;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.Initiator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PushInitiatorManager {
    private static Log logger = LogFactory.getLog(PushInitiatorManager.class);
    private FastCache handle;
    private ServiceConfigClient configClient;
    /**
     * Statistics interval given to every ServiceConfig this class creates, both per-initiator and
     * aggregate.
     */
    public static final int PERFORMANCE_STAT_INTERVAL = 30; //performance statistics interval

    public PushInitiatorManager() throws Exception {
        handle = new FastCache("PushInitiatorManager");
        configClient = ServiceConfigClient.instance();
        configClient.init();
    }

    public void create(Initiator i) throws Exception {
        // Polls once per second, at most 120 times, so create blocks for about two minutes before
        // the check below throws.
        for (int n = 0; n < 120; n++) {
            if (configClient.isInitialized() == false) {
                Thread.sleep(1000);
            } else {
                break;
            }
        }
        if(!configClient.isInitialized()){
            throw new Exception("configClient init failed!");
        }
        
        //set a new performance id to the Initiator and register its service config
        ServiceConfig sc = null;

        // updatePushPerf only refers ids strictly between 60000 and 71000, so an id outside that
        // range would be registered but left out of the aggregate.
        int performanceid = configClient.findNewPerformanceId(60000, 10998);
        sc = new ServiceConfig(performanceid, i.getName(), PERFORMANCE_STAT_INTERVAL);

        // The config is added before the initiator is stored, so if the put below fails, this
        // config and its id stay registered.
        configClient.add(sc);
        i.setPerformanceId(performanceid);
        
        // The debug check avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Mapped PI " + i.getName() + " to performance id " + i.getPerformanceId());
        }
        //Update the Anonymous and PPG Performance service configs
        updatePushPerf();
        //store initiator
        handle.put(Constants.DB_PUSH_INITIATOR_ID, i.getName().getBytes(), i.toByteArray(), null);
    }

    public void update(Initiator i) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("PushInitiatorManager.update - Update initiator : " + i);
        }
        try{
            handle.update(Constants.DB_PUSH_INITIATOR_ID, i.getName().getBytes(), i.toByteArray(), null, false);
        }catch(FastCacheException ex1){
             // Code -7 is treated as a missing record, and create then gives the initiator a new
             // performance id rather than keeping the one it carries.
             if(-7 == ex1.getCode()){
                 // the initiator cannot be found, so create it
                 this.create(i);
             }else{
                throw ex1;
            }
         }
    }

    /**
     * The key is the name's bytes in the platform default charset, the same encoding create and
     * update use, so the lookup only matches under the same charset.
     */
    public Initiator get(String name)
            throws Exception {
        byte[] b = handle.get(Constants.DB_PUSH_INITIATOR_ID, name.getBytes());
        Initiator i = new Initiator();
        i.loadFromByteArray(b);
        return i;
    }

    /**
     * The config is removed and the aggregates are rebuilt before the record is removed, so the
     * aggregate stops listing this performance id.
     */
    public void delete(Initiator i) throws Exception {
        //remove service config
        configClient.remove(i.getPerformanceId());
        //Update the Anonymous and PPG Performance service configs
        updatePushPerf();
        //remove initiator
        String i_name = i.getName();
        handle.remove(Constants.DB_PUSH_INITIATOR_ID,i_name.getBytes());
    }

    public void delete(String i_name) throws Exception {
        // Loads the stored initiator first, because only the stored record carries the performance
        // id whose config must be removed.
        this.delete(get(i_name));
    }

    public void list(Collection col)
            throws Exception {
        // The caller's collection is cleared first, so when listSetup finds no entries it comes
        // back empty.
        col.clear();
        if (handle.listSetup(Constants.DB_PUSH_INITIATOR_ID, null, true) > 0) {
            Vector v = handle.listEntries(0); //get all entries
            for (int i = 0; i < v.size(); i++) {
                FastCache.Entry entry = (FastCache.Entry) v.elementAt(i);
                Initiator initiator = new Initiator();
                initiator.loadFromByteArray(entry.getValue());
                col.add(initiator);
            }
        }
    }
    /**
     * Rebuilds two aggregate configs. 60000 is named "PPG Anonymous PI" and has no refer ids.
     * 71000 is "PPG Performance" and refers 60000 plus every config id strictly between 60000 and
     * 71000. For example, with configs 60001 and 60005 its refer ids become "60000, 60001, 60005".
     */
    private void updatePushPerf() throws Exception{
        ServiceConfig sc = configClient.get(60000);
        if (null == sc) {
            sc = new ServiceConfig(60000, "PPG Anonymous PI", PERFORMANCE_STAT_INTERVAL);
            configClient.add(sc);
        } else {
            sc.setName("PPG Anonymous PI");
            // Clearing the refer ids keeps 60000 a plain config even if it previously referred
            // other ids.
            sc.setReferServiceIds(null);
            configClient.update(sc);
        }
        StringBuffer referIds = new StringBuffer();
        referIds.append("60000");
        //Collect the ids of the PI service configs
        ArrayList services = configClient.getAll();
        for (int i = 0; i < services.size(); i++) {
            ServiceConfig svcfg = (ServiceConfig) services.get(i);
            int sid = svcfg.getId();
            // The bounds are exclusive, so 60000, which is already appended first, is not repeated
            // and 71000 never refers to itself.
            if (sid > 60000 && sid < 71000) {
                referIds.append(", ").append(svcfg.getId());
            }
        }
        
        String pushperfIds = referIds.toString();
        // configClient.get is asked again here so that an existing 71000 is updated in place
        // rather than added a second time.
        sc = configClient.get(71000);
        if (null == sc) {
            sc = new ServiceConfig(71000, "PPG Performance", PERFORMANCE_STAT_INTERVAL, pushperfIds);
            configClient.add(sc);
        } else {
            sc.setReferServiceIds(pushperfIds);
            configClient.update(sc);
        }
    }
}
