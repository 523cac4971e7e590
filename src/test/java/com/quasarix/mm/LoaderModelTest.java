/*
 * Sends LoaderModel.LoadData calls in batches, each with its own flag. A main-looper Handler
 * records every reply per arg1 as "what" or "what:detail", where a list becomes its size and a
 * PhotoBean its image count. TestSupport.network switches the connection between batches. Replies
 * come asynchronously, so waitFor polls until each flag has its expected number of messages. The
 * asserts then compare each flag's full message sequence, so both the codes and their order are
 * checked.
 */
package com.quasarix.mm;

import static com.quasarix.mm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.PhotoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubServer;

/** LoaderModel's messages for each kind of answer, against the server stand-in; each load is told apart by its nLoadFlag (arg1). */
@RunWith(RobolectricTestRunner.class)
public class LoaderModelTest {
    /**
     * TAG ends in "page=" and VIEW in "album_id=", so each call appends a page number or album id.
     * Markers such as nonet or quiet are added so the requests can be found in server.requests().
     */
    private static final String TAG = "https://albums.example/api/v1/album/tag?&tag=清新&pageSize=6&page=";
    private static final String VIEW = "https://gallery-api.example/api/v1/album/view?&album_id=";

    /** Messages received per load flag, as "what" or "what:obj". */
    private final Map<Integer, List<String>> got = new TreeMap<>();

    /**
     * Creates the list on first use, so a flag that got nothing reads as "[]" rather than failing,
     * which the checks for silent loads rely on.
     */
    private List<String> got(int flag) {
        return got.computeIfAbsent(flag, k -> new ArrayList<>());
    }

    @Test
    public void reportsEachOutcome() {
        StubServer server = TestSupport.server();
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Reduces obj for comparison: a List to its size, a PhotoBean to its image count,
                // anything else as is, for example the server's error text. A null obj adds
                // nothing, so a bare loading message reads "100".
                Object o = m.obj instanceof List ? "" + ((List<?>) m.obj).size()
                        : m.obj instanceof PhotoBean ? "" + ((PhotoBean) m.obj).getImages().size() : m.obj;
                got(m.arg1).add(m.what + (o == null ? "" : ":" + o));
            }
        };
        LoaderModel model = new LoaderModel(app, app.getHttp(), handler);

        // no network: 105 unless quiet, and nothing sent
        TestSupport.network(-1);
        model.LoadData(1, VIEW + "101&nonet=1", false, 0, null, PhotoBean.class);
        model.LoadData(2, VIEW + "101&nonet=2", true, 0, null, PhotoBean.class);
        // Nothing is asynchronous here, so one idle delivers any message already posted before the
        // checks run.
        ShadowLooper.idleMainLooper();
        assertEquals("[105]", got(1).toString());
        assertEquals("[]", got(2).toString());
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("nonet")));

        // quiet: no loading or failure message, the list still delivered with its successFlag
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        model.LoadData(3, VIEW + "999&quiet=1", true, 0, null, PhotoBean.class);
        // The 42 comes back as the success message's what: flag 4 records "42:6", six albums, with
        // no 100 before it.
        model.LoadData(4, TAG + "1&quiet=1", true, 42, null, Album.class);
        // Waits for flag 4's answer and for the server to have received the quiet 999 request, so
        // flag 3's silence is checked only after that request went out.
        waitFor(() -> !got(4).isEmpty() && server.requests().stream().anyMatch(r -> r.contains("999&quiet")));

        model.LoadData(6, VIEW + "999", false, 0, null, PhotoBean.class);
        model.LoadData(7, VIEW + "102", false, 0, null, PhotoBean.class);
        model.LoadData(8, TAG + "1", false, 0, null, Album.class);
        model.LoadData(9, TAG + "2", false, 0, null, Album.class);
        model.LoadData(10, TAG + "3", false, 0, null, Album.class);
        // A JPEG URL parsed as Album JSON, to get the unparsable-body case.
        model.LoadData(11, server.base() + "/img/101/1.jpg", false, 0, null, Album.class);
        // The size thresholds match the asserts below. Flags 9 and 10 expect three messages each,
        // because a 106 follows the last data or the 107.
        waitFor(() -> got.keySet().containsAll(List.of(6, 7, 8, 9, 10, 11))
                && got(6).size() > 1 && got(7).size() > 1 && got(8).size() > 1 && got(9).size() > 2 && got(10).size() > 2
                && got(11).size() > 1);

        assertEquals("[42:6]", got(4).toString());
        // In each non-quiet case here, 100 comes first. Then 101 carries the data, 103 the
        // server's message, 104 an unparsable body, and 107 an empty page.
        assertEquals("[100, 103:相册不存在: 999]", got(6).toString());
        assertEquals("[100, 101:2]", got(7).toString());
        assertEquals("[100, 101:6]", got(8).toString());   // first of two pages
        // Six per page: page 1 gives 6 albums, page 2 gives 4 followed by 106, and page 3 gives
        // 107 then 106.
        assertEquals("[100, 101:4, 106]", got(9).toString()); // last page
        assertEquals("[100, 107, 106]", got(10).toString()); // past the end
        assertEquals("[100, 104]", got(11).toString());      // a JPEG, not JSON
        assertEquals("[]", got(3).toString());               // the quiet failure, long answered by now
    }
}
