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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest extends TestApp
{
    @Test
    public void adsThatDontFillAreMarkedBadAfterTheirSecondSize() throws Exception
    {
        TestApp.start();
        LoadAd twoSizes = new LoadAd("ad-1", 4, "a7");
        twoSizes.firstAdSize = LoadAd.BANNER_LARGE;
        twoSizes.secondAdSize = LoadAd.BANNER_SMALL;
        LoadAd oneSize = new LoadAd("ad-2", 4, "a8");
        oneSize.firstAdSize = LoadAd.CUBE;
        List<FetchResult> first = new ArrayList<FetchResult>();
        List<FetchResult> second = new ArrayList<FetchResult>();

        ExternalManagers.fetchData(new FetchRequest(ExternalManagers.ADS, AdsManager.FETCH_ADS, TaskRunMode.BG, List.of(twoSizes)), first::add);
        ExternalManagers.fetchData(new FetchRequest(ExternalManagers.ADS, AdsManager.FETCH_ADS, TaskRunMode.BG, List.of(twoSizes, oneSize)), second::add);
        TestApp.waitFor(() -> !second.isEmpty());

        assertTrue(first.get(0).cancel);
        assertEquals(1, first.size());
        assertFalse(second.get(0).update);
        assertTrue(NewManager.getInstance().isBadAd("4_a7_ad-1"));
        assertTrue(NewManager.getInstance().isBadAd("4_a8_ad-2"));
        assertEquals(1, NewManager.getInstance().getTemplateUIContainer().getChildCount());
    }
}
