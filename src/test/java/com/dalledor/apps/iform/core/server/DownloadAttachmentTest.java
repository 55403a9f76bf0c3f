package com.dalledor.apps.iform.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.preference.PreferenceManager;

import cloudmedia.CloudMedia;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import exzact.XmlRpcStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/** The JDK's own TLS serves the Dropbox and Box stand-in, so Conscrypt stays out of these tests. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadAttachmentTest {

    static final String DROPBOX = "dropbox://Forms/dropbox-manual.pdf";
    static final String BOX = "box://Forms/Sites/site-plan.pdf";
    /**
     * Paths as the three providers' links give them, shared by several tests.
     */
    static final String CLOUD = "privatecloudfiles://iform/acme/s1/1/7/cloud-manual.pdf";

    /**
     * Taken when the test object is built, so tearDown can restore the JVM-wide default.
     */
    private final SSLSocketFactory mDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private XmlRpcStandIn mServer;

    /** The fixed Dropbox and Box hosts reach the stand-in through the run's proxy and trust settings. */
    @Before
    public void setUp() throws Exception {
        CloudMedia media = CloudMedia.get();
        System.setProperty("https.proxyHost", "127.0.0.1");
        // These system properties apply to the whole process, which is why tearDown clears them
        // again.
        System.setProperty("https.proxyPort", String.valueOf(media.proxyPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(media.trustingSocketFactory());
        mServer = XmlRpcStandIn.start();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("username", "inspector")
                .putString("password", "secret").putString("serverName", mServer.serverName()).commit();
    }

    @After
    public void tearDown() {
        mServer.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSocketFactory);
    }

    /** The company as its info row holds it; providers are kept per profile id. */
    private static void company(long profileId, String dropboxSecret) {
        ContentValues vals = new ContentValues();
        // ID is fixed at 1 and the insert replaces on conflict, so a second company() call
        // overwrites the row instead of adding one.
        vals.put("ID", 1);
        vals.put("NAME", "Acme");
        vals.put("PROFILE_ID", profileId);
        vals.put("SERVER_ID", "1");
        vals.put("OLD_SERVER_ID_LIST", "");
        vals.put("DROPBOX_ACCESS_TOKEN", CloudMedia.DROPBOX_OAUTH1_TOKEN);
        vals.put("DROPBOX_TOKEN_SECRET", dropboxSecret);
        EMApplication.getWriteableDatabase().insertWithOnConflict("ZCCompanyInfo", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
        // Reloads the shared company info so later downloads see the row just written.
        ZCCompanyInfo.getNewSharedCompanyInfo();
    }

    private void logIn() {
        ServerProxy sp = ServerProxy.getInstance();
        sp.setServerName(mServer.serverName());
        sp.setSSL(false);
        sp.setUsername("inspector");
        sp.setPassword("secret");
        sp.login();
    }

    private static String read(String path) throws IOException {
        // Trimming drops any trailing newline, so a file holding "dropbox: manual" compares equal
        // to that text.
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").trim();
    }

    private String download(String url) throws Exception {
        String path = ServerProxy.downloadAttachment(url, mContext, null);
        // The saved file must lie directly in external storage, not in a subfolder.
        assertEquals(Environment.getExternalStorageDirectory(), new File(path).getParentFile());
        return read(path);
    }

    @Test
    public void dropboxFileComesWithATokenExchangedFromTheCompanysOAuth1Token() throws Exception {
        company(7, CloudMedia.DROPBOX_OAUTH1_SECRET);
        assertEquals("dropbox: manual", download(DROPBOX));
    }

    @Test
    public void boxFileIsFoundByNameAndFolderPath() throws Exception {
        company(7, CloudMedia.DROPBOX_OAUTH1_SECRET);
        logIn();
        assertEquals("box: site plan", download(BOX));
    }

    @Test
    public void boxFileInADeeperFolderIsNotTakenForOneInTheNamedFolder() throws Exception {
        company(7, CloudMedia.DROPBOX_OAUTH1_SECRET);
        logIn();
        // The file exists only one folder deeper, at Forms/Sites, so looking it up as
        // Forms/site-plan.pdf must fail with this message.
        assertFails("box://Forms/site-plan.pdf", null, "Unable to find file at path: Forms/site-plan.pdf");
    }

    @Test
    public void fileNamesWithSpacesAndHashesAreFound() throws Exception {
        company(7, CloudMedia.DROPBOX_OAUTH1_SECRET);
        logIn();
        // A name with a space and a '#' still resolves to its own file, on Dropbox and on the
        // private cloud.
        assertEquals("dropbox: notes", download("dropbox://Forms/site notes #2.pdf"));
        assertEquals("cloud files: notes", download("privatecloudfiles://iform/acme/s1/1/7/site notes #2.pdf"));
    }

    @Test
    public void privateCloudFileComesWithTheServersTokenAndARenewedOneAfter401() throws Exception {
        company(7, CloudMedia.DROPBOX_OAUTH1_SECRET);
        logIn();
        assertEquals("cloud files: manual", download(CLOUD));
        CloudMedia.get().revokeCloudFilesTokens();
        assertEquals("cloud files: manual", download(CLOUD));
    }

    @Test
    public void plainUrlFileComesFromTheServer() throws Exception {
        assertEquals("url: manual", download("http://" + mServer.serverName() + "/files/manual.pdf"));
    }

    @Test
    public void refusedTokenUnknownSchemeAndAPathOutsideStorageEndTheDownload() throws Exception {
        // The wrong secret makes the Dropbox token exchange fail.
        company(8, "wrong secret");
        assertFails(DROPBOX, null, mContext.getString(R.string.media_error_refresh_access_token));
        // A link with no scheme is refused as an unknown protocol.
        assertFails("manual.pdf", null, mContext.getString(R.string.media_error_unknown_protocol));
        String url = "http://" + mServer.serverName() + "/files/manual.pdf";
        // The name "../outside.pdf" would land outside external storage; the message shows the
        // joined path, and the next line checks that nothing was written there.
        assertFails(url, "../outside.pdf", "Invalid attachment file name: " + Environment.getExternalStorageDirectory() + "/../outside.pdf");
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "outside.pdf").exists());
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so a download that succeeds
     * still fails the test.
     */
    private void assertFails(String url, String name, String message) throws Exception {
        try {
            ServerProxy.downloadAttachment(url, mContext, name);
            fail(url);
        } catch (MediaDownloadException | IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void syncDownloadsWhatAttachmentElementsLinkAndTheRowOpensTheFile() throws Exception {
        Map<String, Object> company = mServer.rows("ZCCompanyInfo").get(0);
        company.put("DROPBOX_ACCESS_TOKEN", CloudMedia.DROPBOX_OAUTH1_TOKEN);
        company.put("DROPBOX_TOKEN_SECRET", CloudMedia.DROPBOX_OAUTH1_SECRET);
        String notes = "http://" + mServer.serverName() + "/files/notes.txt";
        String[] links = {DROPBOX, BOX, CLOUD, notes};
        // Copies element 124 into four attachment elements with ids 131 to 134 and sort orders 30
        // to 33, each linking one source.
        for (int i = 0; i < links.length; i++) {
            Map<String, Object> element = new HashMap<String, Object>(mServer.row("ZCElement", "ID", 124));
            element.put("ID", 131 + i);
            element.put("SORT_ORDER", 30 + i);
            element.put("ATTACHMENT_LINK", links[i]);
            mServer.rows("ZCElement").add(element);
        }
        final ArrayList<String> result = new ArrayList<String>();
        // AsyncTasks run inline on the calling thread, so the sync is done when the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new SyncHandler().execute(new ISyncCallback() {
            public Context getContext() { return screen; }
            // Records the success and error lists as one string, so one comparison checks both.
            public void syncCompleted(ArrayList ok, ArrayList err) { result.add(ok + " " + err); }
            public void syncCancelled() { }
            public void updateSyncStatus(String m) { }
            public void openSSOWebView() { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The sync must end with only the success message and no errors.
        assertEquals("[" + mContext.getString(R.string.synchronization_successful) + "] []", result.get(0));

        StringBuilder files = new StringBuilder();
        try (Cursor c = EMApplication.getDatabase().rawQuery("SELECT ATTACHMENT_LINK FROM ZCElement WHERE DATA_TYPE=32 ORDER BY ID", null)) {
            while (c.moveToNext()) {
                // After sync each downloaded attachment's link is a local path read here; the
                // notes link stays a URL, so it is compared as it is.
                files.append(c.getString(0).equals(notes) ? notes : read(c.getString(0))).append(';');
            }
        }
        // The first entry is element 124's manual, followed by the four copies in id order.
        assertEquals("url: manual;dropbox: manual;box: site plan;cloud files: manual;" + notes + ";", files.toString());

        Intent intent = new Intent().putExtra("PageId", 1L).putExtra("RecordId", -999L);
        PageEditActivity record = Robolectric.buildActivity(PageEditActivity.class, intent).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(record.getListView()).performItemClick(23); // the manual's row (sort order 23)
        Intent opened = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The manual opens as the downloaded local file with the PDF MIME type.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "manual.pdf")), opened.getData());
        assertEquals("application/pdf", opened.getType());

        // any other attachment opens by its own link
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ListView rows = record.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Finds the row with item id 134, the element whose link is the notes URL.
            if (rows.getItemIdAtPosition(i) == 134) shadowOf(rows).performItemClick(i);
        }
        opened = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse(notes), opened.getData());
        // That row opens by its own URL with no MIME type set.
        assertNull(opened.getType());
    }
}
