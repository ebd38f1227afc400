/*
 * Runs the external collections fetch against the local stub server and checks what reaches the
 * shared Template model. It covers collection parts loaded one at a time with their etags, a whole
 * collection re-read from disk when unchanged, a collection with no first part, an unreachable
 * server, and a newer fetch cancelling a running one. setUp starts the app and takes the model and
 * manager before each test. The fetch helper blocks until this call adds a result.
 */
package com.cybetec.services.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExternalCollectionsManagerTest extends TestApp
{
    /**
     * Forms the etag key (NEWS_ID + "-0" for part 0) and the cached file name
     * collection-NEWS_ID.xml of the News collection.
     */
    private static final String NEWS_ID = "508c75c8507a2ae5223dfd2faeb98122";

    /**
     * Holds every result of every fetch in a test, in arrival order; fetch returns the newest one.
     */
    private final List<FetchResult> mResults = new ArrayList<FetchResult>();
    private ExternalCollectionsManager mManager;
    private Template mModel;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        mModel = NewManager.getInstance().getModel();
        mManager = ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
    }

    private FetchResult fetch(Object arg) throws Exception
    {
        // The size is taken before the request, so the wait ends only on a result added by this
        // call, not on one left from an earlier fetch.
        int count = mResults.size();
        mManager.fetchData(new FetchRequest(ExternalManagers.EXTERNAL_COLLECTIONS, ExternalCollectionsManager.FETCH_COLLECTIONS, TaskRunMode.BG, arg), mResults::add);
        TestApp.waitFor(() -> mResults.size() > count);
        return mResults.get(mResults.size() - 1);
    }

    @Test
    public void fetchesTheNextPartIntoTheModelAndKeepsItsEtag() throws Exception
    {
        // A plain name fetches the next part, here part 0. That brings data n0-1 into the
        // collection, stores an etag under NEWS_ID-0, and moves the next part to 1.
        assertTrue(fetch("News").update);

        assertEquals("News 0.1", mModel.getData("n0-1").getTagValue(3));
        assertTrue(mModel.getData("n0-1").belongsToCollection("News"));
        assertNotNull(NewManager.getInstance().getTemplate().getEtagValue(NEWS_ID + "-0"));
        assertEquals(1, mModel.getNextCollectionPart("News"));

        // The same call again takes part 1, whose data n1-2 then appears.
        assertTrue(fetch("News").update);
        assertEquals("News 1.2", mModel.getData("n1-2").getTagValue(3));
    }

    @Test
    public void wholeCollectionUnchangedIsReadFromDisk() throws Exception
    {
        // A map from the name to true loads the whole collection at once: part 1's data n1-1 is
        // present after a single fetch.
        assertTrue(fetch(Collections.singletonMap("News", true)).update);
        assertEquals("News 1.1", mModel.getData("n1-1").getTagValue(3));

        // unchanged on the server (304): the copy on disk is what is read
        File file = NewManager.getInstance().getTemplate().getFile("collection-" + NEWS_ID + ".xml");
        // The cached file is edited so that reading it can be told apart from a fresh download:
        // only the disk copy says Kept 1.1.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("News 1.1", "Kept 1.1").getBytes(StandardCharsets.UTF_8));
        assertTrue(fetch(Collections.singletonMap("News", true)).update);
        assertEquals("Kept 1.1", mModel.getData("n1-1").getTagValue(3));
    }

    @Test
    public void missingFirstPartMarksNoPartsAndNoServerIsAnError() throws Exception
    {
        FetchResult result = fetch("Sports");
        // Sports has no first part on the server. The result is neither an update nor an error,
        // and the next part is set to -1.
        assertFalse(result.update || result.error);
        assertEquals(-1, mModel.getNextCollectionPart("Sports"));

        // With the stub stopped the connection fails, which must come back as error. The finally
        // block restarts the stub so that later tests still reach it.
        StubServer.stop();
        try {
            assertTrue(fetch("Weather").error);
        }
        finally {
            StubServer.start();
        }
    }

    @Test
    public void aNewFetchCancelsTheOneRunning() throws Exception
    {
        List<FetchResult> first = new ArrayList<FetchResult>();
        // This fetch runs in the background and is still going when fetch("News") issues a newer
        // request.
        mManager.loadMoreArticles("News", true, first::add);
        FetchResult second = fetch("News");

        // The superseded fetch reports exactly once, with cancel set, while the newer fetch
        // updates.
        assertEquals(1, first.size());
        assertTrue(first.get(0).cancel);
        assertTrue(second.update);
    }
}
