/*
 * Drives the Contacts, ExportPlugin and PackageReceive plugins through the page bridge and hands
 * back their system-activity results by hand. Docs is a fake provider under authority "docs" that
 * answers both the contact query and document-tree calls, keeping each document as a plain file
 * under dir() so tests can read the bytes back. A test sends a call, idles so the plugin starts
 * its activity for result, then finish() delivers a result code and reads the plugin's answer. The
 * package tests instead pass a file uri in the launch intent and read it back through
 * pendingPackage.
 */
package com.zalnelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsExportTest {
    /**
     * Tree uri with document id "root" under the fake authority, handed back as the folder the
     * user picked.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri("docs", "root");

    /**
     * Backing folder for Docs; a file's name doubles as its document id.
     */
    static File dir() { return new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs"); }

    /** 设备的通讯录与存储应用：联系人电话行；文档为 dir() 下的文件，文件名即 id，重名时新建的加后缀。 */
    public static class Docs extends ContentProvider {
        /**
         * Creates the backing folder; mkdirs answers false when the folder already exists.
         */
        @Override public boolean onCreate() { return dir().mkdirs(); }
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            // A null projection is taken as the contact lookup and always yields one fixed name
            // and number row, whatever the uri; any projection is taken as a document query.
            if (cols == null) {
                MatrixCursor c = new MatrixCursor(new String[] {"display_name", "data1"});
                c.addRow(new Object[] {"王阿姨", "13800000000"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(cols);
            // A path ending in "/children" lists every file in dir() as a child; any other uri
            // yields one row for its own document id.
            String[] ids = u.getPath().endsWith("/children") ? dir().list() : new String[] {DocumentsContract.getDocumentId(u)};
            for (String id : ids) {
                Object[] row = new Object[cols.length];
                // Every column carries the document id except "flags", which is 0, so id and
                // display name both read as the file name.
                for (int i = 0; i < cols.length; i++) row[i] = cols[i].equals("flags") ? 0 : id;
                c.addRow(row);
            }
            return c;
        }
        /**
         * Serves the document calls through their method name and bundle: no _display_name means
         * delete, a name ending in renameDocument renames, anything else creates a file.
         */
        @Override public Bundle call(String method, String arg, Bundle in) {
            String name = in.getString("_display_name");
            Uri u = in.getParcelable("uri");
            File doc = new File(dir(), DocumentsContract.getDocumentId(u));
            if (name == null) doc.delete();
            else if (method.endsWith("renameDocument")) doc.renameTo(new File(dir(), name));
            else {
                while (new File(dir(), name).exists()) name += "~";
                // Before creating, "~" is appended while the name is taken, so creating "a.hulu"
                // twice leaves "a.hulu" and "a.hulu~".
                try { new File(dir(), name).createNewFile(); } catch (java.io.IOException e) { throw new RuntimeException(e); }
            }
            Bundle out = new Bundle();
            // The returned uri uses the final name as its document id, so a later openFile reaches
            // the file just created or renamed.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(u, name));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            // The mode string such as "w" is parsed into open flags for the backing file.
            return ParcelFileDescriptor.open(new File(dir(), DocumentsContract.getDocumentId(u)), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Takes the activity the plugin started for result, returns code and data to it, idles so the
     * plugin's result callback answers, then reads the newest answer for id.
     */
    static JSONObject finish(MainActivity a, String id, int code, Intent data) throws Exception {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, code, data);
        AppHarness.idle();
        return AppHarness.answer(id);
    }

    @Test
    public void pickContactGivesPhoneRowOrCancelled() throws Exception {
        // Registered before launch so the plugins' resolver finds the "docs" authority.
        Robolectric.setupContentProvider(Docs.class, "docs");
        MainActivity a = AppHarness.launch();
        String id = AppHarness.send(a, "Contacts", "pickContact", "{}");
        AppHarness.idle();
        // Any docs uri serves here, since Docs answers the null-projection query with its fixed
        // row; the answer must hold exactly name and phone.
        JSONObject r = finish(a, id, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/phone/1")));
        assertEquals("{\"name\":\"王阿姨\",\"phone\":\"13800000000\"}", r.getJSONObject("data").toString());
        id = AppHarness.send(a, "Contacts", "pickContact", "{}");
        AppHarness.idle();
        // A cancelled pick with no data comes back as an error whose message is "cancelled".
        assertEquals("cancelled", finish(a, id, Activity.RESULT_CANCELED, null).getJSONObject("error").getString("message"));
    }

    @Test
    public void saveToTreePicksFolderOnceThenWritesAndReplaces() throws Exception {
        Robolectric.setupContentProvider(Docs.class, "docs");
        MainActivity a = AppHarness.launch();
        // Before any folder pick, hasTreeDir reports that no folder is granted.
        assertFalse(AppHarness.data(a, "ExportPlugin", "hasTreeDir", "{}").getBoolean("granted"));
        // With no folder remembered, saveToTree first opens the folder picker, so its answer waits
        // for finish().
        String id = AppHarness.send(a, "ExportPlugin", "saveToTree", "{\"fileName\":\"a.hulu\",\"base64\":\"aGk=\"}");
        AppHarness.idle();
        assertTrue(finish(a, id, Activity.RESULT_OK, new Intent().setData(TREE)).getJSONObject("data").getBoolean("ok"));
        assertEquals("hi", new String(Files.readAllBytes(new File(dir(), "a.hulu").toPath())));
        // After the pick, the tree uri is remembered and reported back.
        assertEquals(TREE.toString(), AppHarness.data(a, "ExportPlugin", "hasTreeDir", "{}").getString("uri"));
        // With the folder remembered, the save answers at once; a single file in dir() shows it
        // overwrote a.hulu instead of creating a.hulu~.
        assertTrue(AppHarness.data(a, "ExportPlugin", "saveToTree", "{\"fileName\":\"a.hulu\",\"base64\":\"eW8=\"}").getBoolean("ok"));
        assertEquals("yo", new String(Files.readAllBytes(new File(dir(), "a.hulu").toPath())));
        assertEquals(1, dir().list().length);
        // bad base64 fails before the saved file is touched
        assertFalse(AppHarness.data(a, "ExportPlugin", "saveToTree", "{\"fileName\":\"a.hulu\",\"base64\":\"a\"}").getBoolean("ok"));
        assertEquals("yo", new String(Files.readAllBytes(new File(dir(), "a.hulu").toPath())));
        id = AppHarness.send(a, "ExportPlugin", "pickTreeDir", "{}");
        AppHarness.idle();
        // Unlike the contact pick, a cancelled folder pick succeeds and carries reason "cancelled"
        // in its data.
        assertEquals("cancelled", finish(a, id, Activity.RESULT_CANCELED, null).getJSONObject("data").getString("reason"));
    }

    @Test
    public void sharedHuluPackageWaitsOnceAndOtherViewFinishes() throws Exception {
        // Both files sit in the cache folder and reach the app only as file uris in launch
        // intents.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File hulu = new File(dir, "p.hulu");
        File bin = new File(dir, "p.bin");
        Files.write(hulu.toPath(), "hi".getBytes());
        Files.write(bin.toPath(), "yo".getBytes());
        MainActivity a = AppHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(hulu)));
        assertFalse(a.isFinishing());
        // The first read gives the file name and base64 of its bytes; the second gives an empty
        // object, so a package is handed out once.
        assertEquals("{\"name\":\"p.hulu\",\"base64\":\"aGk=\"}", AppHarness.data(a, "PackageReceive", "pendingPackage", "{}").toString());
        assertEquals(0, AppHarness.data(a, "PackageReceive", "pendingPackage", "{}").length());
        // SEND with EXTRA_STREAM is accepted for a .bin file that VIEW refuses below.
        a = AppHarness.launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bin)));
        assertEquals("eW8=", AppHarness.data(a, "PackageReceive", "pendingPackage", "{}").getString("base64"));
        // VIEW of a file that is not .hulu, or of a missing file, finishes the activity.
        assertTrue(AppHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bin))).isFinishing());
        assertTrue(AppHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "gone.hulu")))).isFinishing());
    }
}
