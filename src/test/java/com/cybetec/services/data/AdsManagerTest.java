/*
 * Checks the ad fetch that goes through ExternalManagers. Before the app is started, the fetch
 * still reports once, without an update. After start, a second fetch cancels a first one that is
 * still running. Ads that never fill are then marked bad under a key built from their constructor
 * arguments, and the template container is left with a single child.
 */
package com.cybetec.services.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.model.LoadAd;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest extends TestApp
{
    @Test
    public void adsThatDontFillAreMarkedBadAfterTheirSecondSize() throws Exception
    {
        // before the app's screen is up there's no container to load into: the fetch still finishes
        List<FetchResult> noScreen = new ArrayList<FetchResult>();
        // No screen has been started, so there is no container to load into. The single result
        // still arrives, with update false.
        ExternalManagers.fetchData(new FetchRequest(ExternalManagers.ADS, AdsManager.FETCH_ADS, TaskRunMode.BG, List.of(new LoadAd("ad-0", 4, "a6"))), noScreen::add);
        assertEquals(1, noScreen.size());
        assertFalse(noScreen.get(0).update);

        TestApp.start();
        LoadAd twoSizes = new LoadAd("ad-1", 4, "a7");
        twoSizes.firstAdSize = LoadAd.BANNER_LARGE;
        twoSizes.secondAdSize = LoadAd.BANNER_SMALL;
        // The assertion requires LoadAd equality and hashing to ignore the size fields: a copy
        // built without sizes is found in the set.
        assertTrue(new HashSet<LoadAd>(List.of(twoSizes)).contains(new LoadAd("ad-1", 4, "a7")));
        LoadAd oneSize = new LoadAd("ad-2", 4, "a8");
        oneSize.firstAdSize = LoadAd.CUBE;
        List<FetchResult> first = new ArrayList<FetchResult>();
        List<FetchResult> second = new ArrayList<FetchResult>();

        ExternalManagers.fetchData(new FetchRequest(ExternalManagers.ADS, AdsManager.FETCH_ADS, TaskRunMode.BG, List.of(twoSizes)), first::add);
        // Issued right after the first fetch while that one runs in the background. The wait
        // covers only this second fetch.
        ExternalManagers.fetchData(new FetchRequest(ExternalManagers.ADS, AdsManager.FETCH_ADS, TaskRunMode.BG, List.of(twoSizes, oneSize)), second::add);
        TestApp.waitFor(() -> !second.isEmpty());

        // The first fetch answers exactly once, as cancelled, because the second fetch, which
        // carries the same ad, took its place.
        assertTrue(first.get(0).cancel);
        assertEquals(1, first.size());
        assertFalse(second.get(0).update);
        // A bad-ad key joins the second, third and first constructor arguments with underscores:
        // LoadAd("ad-1", 4, "a7") gives 4_a7_ad-1.
        assertTrue(NewManager.getInstance().isBadAd("4_a7_ad-1"));
        assertTrue(NewManager.getInstance().isBadAd("4_a8_ad-2"));
        assertEquals(1, NewManager.getInstance().getTemplateUIContainer().getChildCount());
    }
}
