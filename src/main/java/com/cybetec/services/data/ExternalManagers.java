/*
 * Keeps one process-wide registry of data managers and plug-ins, and passes template and app
 * events out to them. Managers are made lazily by get from an integer type through create, receive
 * the current Template before they are cached, and are given the template again by
 * updateEditionModel. updateEditionModel also gathers their data together with any ExternalData
 * added here. Plug-ins are loaded by reflection from a class name, stored under the lower-cased
 * name, and told about template updates and app events. reset empties all of this and re-adds the
 * plug-in tied to the current build flavor.
 */
package com.cybetec.services.data;

import com.cybetec.BuildFlavor;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInAirDoctorLogin;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.clickNail.ClickNailManager;
import com.cybetec.services.data.comment.CommentsManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.fetch.FetchTaskRunner;
import com.cybetec.services.data.payment.PaymentManager;
import com.cybetec.services.data.taboola.TaboolaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalManagers
{
    // manager types
    public final static int COMMENTS = 1;
    public final static int CHARLTON = 2;
    public final static int EXTERNAL_COLLECTIONS = 3;
    public final static int KIDS_TV = 4;
    public final static int HOP = 5;
    public final static int DO_GOOD = 6;
    public final static int TABOOLA = 7;
    public final static int ADS = 8;
    public final static int LIVE_TIME = 9;
    public final static int AIR_DOCTOR = 10;
    public final static int CLICK_NAIL = 11;
    public final static int PAYMENT = 12;
    public final static int URL = 13;
    /**
     * These ints are the keys of sManagers and the cases of the switch in create; get and create
     * accept any other int too, but it yields null.
     */
    public final static int OUTBRAIN = 0;

    /**
     * Plug-ins are keyed by class simple name in lower case, so GMPlugInCharltonLink is stored as
     * "gmplugincharltonlink". The map's iteration order is not defined, which decides the winner
     * in the first-match lookups below.
     */
    private static Map<String, GMPlugIn> sPlugins = Collections.synchronizedMap(new ConcurrentHashMap<String, GMPlugIn>());

    /**
     * Last template given to updateEditionModel; null until then, and handed to every manager and
     * plug-in created afterwards.
     */
    private static Template sModel;
    /**
     * Counts upward from -10000000 and is restored to that value by reset.
     */
    private static int sArticleIdCounter = -10000000;

    /**
     * Returns the counter and then bumps it: the first call after reset gives "-10000000", the
     * next "-9999999". Managers use it to id each ExternalData they build.
     */
    public static String getNextArticleId()
    {
        return String.valueOf(sArticleIdCounter++);
    }

    /**
     * Created managers by type, so each type has at most one cached instance.
     */
    private static Map<Integer, BaseDataManager> sManagers = new HashMap<Integer, BaseDataManager>();
    /**
     * Data added through addExternalData; updateEditionModel appends it after the managers' data.
     */
    private static List<Data> sDataList = new ArrayList<Data>();

    /**
     * Lock around the check-then-create in get.
     */
    private static final Object sSyncObject = new Object();

    private ExternalManagers()
    {
    }

    /**
     * Clears managers, added data, the id counter and plug-ins, then registers the flavor's
     * plug-in. sModel is not cleared, so a plug-in created here is given whatever template is
     * still held.
     */
    public static void reset()
    {
        sManagers.clear();
        sDataList.clear();
        sArticleIdCounter = -10000000;

        sPlugins.clear();

        if (BuildFlavor.SPORT_1.isCurrent()) {
            createPlugIn(GMPlugInCharltonLink.class.getSimpleName());
        }
        else if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
            createPlugIn(GMPlugInAirDoctorLogin.class.getSimpleName());
        }
    }

    public static <T extends BaseDataManager> T get(int type)
    {
        // Creates the manager on first use.
        return get(type, true);
    }

    public static <T extends BaseDataManager> T get(int type, boolean load)
    {
        // With load false, only an already cached manager is returned, otherwise null.
        BaseDataManager dataManager = null;

        synchronized (sSyncObject) {
            dataManager = sManagers.get(type);

            // Lookup, creation and insertion share one lock, so two threads asking for the same
            // type get one instance. An unknown type makes create return null; nothing is cached,
            // so each later call tries again.
            if (dataManager == null && load) {
                dataManager = create(type);

                if (dataManager != null) {
                    dataManager.setTemplateModel(sModel);

                    sManagers.put(type, dataManager);
                }
            }
        }

        // The unchecked cast lets callers assign straight to a manager subclass; asking for the
        // wrong class fails with ClassCastException at the caller's assignment.
        return (T) dataManager;
    }

    public static <T extends BaseDataManager> T create(int type)
    {
        // Builds a new manager with no template and does not cache it; get is the path that shares
        // and configures instances.
        BaseDataManager result;

        switch (type) {
            case KIDS_TV:
                result = new SydeTiaManager();
                break;

            case CHARLTON:
                result = new CharltonManager();
                break;

            case EXTERNAL_COLLECTIONS:
                result = new ExternalCollectionsManager();
                break;

            case HOP:
                result = new HopManager();
                break;
                
            case ADS:
                result = new AdsManager();
                break;

            case TABOOLA:
                result = new TaboolaManager();
                break;

            case OUTBRAIN:
                result = new OutbrainManager();
                break;

            case COMMENTS:
                result = new CommentsManager();
                break;

            case DO_GOOD:
                result = new DoGoodManager();
                break;

            case LIVE_TIME:
                result = new LiveTimeManager();
                break;

            case AIR_DOCTOR:
                result = new AirDoctorManager();
                break;

            case CLICK_NAIL:
                result = new ClickNailManager();
                break;

            case PAYMENT:
                result = new PaymentManager();
                break;

            case URL:
                result = new UrlDataManager();
                break;

            default:
                result = null;
        }
        return (T) result;
    }

    public static List<Data> updateEditionModel(Template model)
    {
        // Stored first so that managers and plug-ins created later see this template.
        sModel = model;

        List<Data> list = new ArrayList<Data>();

        // Each cached manager gets the model, then its data is collected; a null list adds
        // nothing. Example: one manager returns two items and sDataList holds one, so three come
        // back, the manager items first.
        for (BaseDataManager manager : sManagers.values()) {
            manager.setTemplateModel(model);

            List<Data> managerData = manager.onTemplateModelUpdated();
            if (managerData != null) {
                list.addAll(managerData);
            }
        }

        // Plug-ins are told only after every manager has been updated.
        for (GMPlugIn plugIn : sPlugins.values()) {
            plugIn.onTemplateUpdated(sModel);
        }

        list.addAll(sDataList);

        return list;
    }

    public static void fetchData(List<FetchRequest> requests, FetchListener listener)
    {
        // The runner is started by construction; nothing keeps a reference to it here.
        new FetchTaskRunner(requests, listener);
    }

    public static void fetchData(FetchRequest request , FetchListener listener)
    {
        // Wraps the single request in a one-element list for the same runner.
        List<FetchRequest> requests = new ArrayList<FetchRequest>();
        requests.add(request);

        new FetchTaskRunner(requests, listener);
    }

    /**
     * sModel must already be set by updateEditionModel, since it is dereferenced. Keeping the data
     * in sDataList as well means it is returned again after each template update.
     */
    public static void addExternalData(ExternalData data)
    {
        sDataList.add(data);
        sModel.addExternalData(data);
    }

    public static void removeExternalData(ExternalData data)
    {
        // Removes from both places that addExternalData wrote to.
        sDataList.remove(data);
        sModel.removeExternalData(data);
    }

    ///////////////////////////////////////
    // PlugIns region
    ///////////////////////////////////////

    public static GMPlugIn createPlugIn(String className)
    {
        // A null name returns null. The lookup is by lower-cased name, so repeated calls return
        // the same instance whatever the case. On a miss the class is loaded from package
        // com.cybetec.plugin by that exact name, built with its public no-argument constructor,
        // told of the current template, then cached. Any failure (no such class, no such
        // constructor, not a GMPlugIn) is printed, nothing is cached, and null is returned.
        GMPlugIn plugIn = null;

        if (className != null) {
            plugIn = sPlugins.get(className.toLowerCase());

            if (plugIn == null) {
                try {
                    Class<?> clazz = Class.forName("com.cybetec.plugin." + className);

                    if (clazz != null) {
                        plugIn = (GMPlugIn) clazz.getConstructor().newInstance();
                        plugIn.onTemplateUpdated(sModel);

                        sPlugins.put(className.toLowerCase(), plugIn);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return plugIn;
    }

    public static <T extends GMPlugIn> T getPlugIn(Class<T> clazz)
    {
        return getPlugIn(clazz, false);
    }

    public static <T extends GMPlugIn> T getPlugIn(Class<T> clazz, boolean create)
    {
        // Uses the simple name, so the reflective path only finds plug-ins in the
        // com.cybetec.plugin package; with create false an unmade plug-in gives null.
        String className = clazz.getSimpleName();
        GMPlugIn plugIn;

        if (create) {
            plugIn = createPlugIn(className);
        }
        else {
            plugIn = sPlugins.get(className.toLowerCase());
        }

        return plugIn == null ? null : (T) plugIn;
    }

    public static GMPlugIn getRemoteVideoPlugin()
    {
        GMPlugIn videoPlugin = null;

        // Returns the first match in map order, or null if none qualifies.
        for (GMPlugIn plugIn : sPlugins.values()) {
            if (plugIn.isRemoteVideoPlugin()) {
                videoPlugin = plugIn;
                break;
            }
        }

        return videoPlugin;
    }

    public static boolean parsePluginUrlString(String url)
    {
        boolean result = false;

        for (GMPlugIn plugIn : sPlugins.values()) {
            // The |= does not short-circuit, so every plug-in parses the URL; the result is true
            // if at least one returned true.
            result |= plugIn.parseUrl(url);
        }

        return result;
    }

    public static String getPluginTagValue(Data data, int tagId)
    {
        String result = null;

        // The first non-null value wins and the remaining plug-ins are not asked.
        for (GMPlugIn plugIn : sPlugins.values()) {
            String value = plugIn.getValue(data, tagId);

            if (value != null) {
                result = value;
                break;
            }
        }

        return result;
    }

    ///////////////////////////////////////
    // End region
    ///////////////////////////////////////

    public static void onApplicationOpen(boolean isAfterInstallation, String url)
    {
        // This and the handlers below pass each event to every registered plug-in; with none
        // registered they do nothing.
        for (GMPlugIn plugIn : sPlugins.values()) {
            plugIn.onApplicationOpen(isAfterInstallation, url);
        }
    }

    public static void onApplicationClose()
    {
        for (GMPlugIn plugIn : sPlugins.values()) {
            plugIn.onApplicationClose();
        }
    }

    public static void onPortalLoginChange()
    {
        for (GMPlugIn plugIn : sPlugins.values()) {
            plugIn.onPortalLoginChange();
        }
    }

    public static void onCheckBoxChange(FieldCheckBox checkBox)
    {
        for (GMPlugIn plugIn : sPlugins.values()) {
            plugIn.checkBoxChanged(checkBox);
        }
    }

    public static void onClick(TouchNode node)
    {
        for (GMPlugIn plugIn : sPlugins.values()) {
            plugIn.onClick(node);
        }
    }
}
