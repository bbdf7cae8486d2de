/*
 * Saves base64 content as a file in a folder the user picks through the Storage Access Framework.
 * The tree URI is kept in the "export" shared preferences under "treeUri", and hasTreeDir,
 * saveToTree and handleTreeResult all read or write that one value. When no folder is stored yet,
 * saveToTree keeps its request in the pending fields, opens the picker, and handleTreeResult
 * finishes the write once a folder is chosen. write reports every outcome through resolve with an
 * ok flag instead of rejecting.
 */
package com.zalnelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

// Writes files under a user-picked folder via the Storage Access Framework.
// The picked tree URI is persisted, so later saves do not prompt again.
@CapacitorPlugin(name = "ExportPlugin")
public class ExportPlugin extends Plugin {

    /**
     * Holds the save request while the picker is open; only one can be pending, so a second
     * saveToTree during that time replaces it.
     */
    private PluginCall pendingCall;

    private String pendingFileName;

    private String pendingBase64;

    @PluginMethod
    public void hasTreeDir(PluginCall call) {
        String uri = getTreeUri();
        JSObject out = new JSObject();
        out.put("granted", uri != null);
        if (uri != null) {
            out.put("uri", uri);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void pickTreeDir(PluginCall call) {
        pendingFileName = null;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(call, intent, "treeResult");
    }

    @PluginMethod
    public void saveToTree(PluginCall call) {
        // Missing options default to empty strings.
        String fileName = call.getString("fileName", "");
        String base64 = call.getString("base64", "");
        String uriString = getTreeUri();
        // With no stored folder, the request is kept and the picker is opened; the write happens
        // in treeResultThenSave.
        if (uriString == null) {
            pendingFileName = fileName;
            pendingBase64 = base64;
            pendingCall = call;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(call, intent, "treeResultThenSave");
            return;
        }
        write(call, uriString, fileName, base64);
    }

    /**
     * Null until a folder has been picked once.
     */
    private String getTreeUri() {
        return getContext().getSharedPreferences("export", Context.MODE_PRIVATE).getString("treeUri", null);
    }

    private void write(PluginCall call, String uriString, String fileName, String base64) {
        try {
            DocumentFile tree = DocumentFile.fromTreeUri(getContext(), Uri.parse(uriString));
            if (tree == null) {
                call.resolve(new JSObject().put("ok", false).put("reason", "dir-gone"));
                return;
            }
            // Invalid base64 throws here, before any file is touched, and is reported as ok false,
            // with the exception message as the reason.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Looked up before createFile, so it refers to the file already there and not to the
            // new one.
            DocumentFile existing = tree.findFile(fileName);
            DocumentFile target = tree.createFile("application/octet-stream", fileName);
            if (target == null) {
                call.resolve(new JSObject().put("ok", false).put("reason", "create-failed"));
                return;
            }
            try (OutputStream os = getContext().getContentResolver().openOutputStream(target.getUri())) {
                // try-with-resources closes the stream on every path, including this early return.
                if (os == null) {
                    call.resolve(new JSObject().put("ok", false).put("reason", "write-refused"));
                    return;
                }
                os.write(bytes);
                os.flush();
            }
            // An existing file with the same name is deleted only once the new one is written, and
            // the new one takes its name, so the save replaces it instead of adding a renamed copy
            // and a failed save keeps it.
            if (existing != null) {
                existing.delete();
                target.renameTo(fileName);
            }
            call.resolve(new JSObject().put("ok", true).put("uri", target.getUri().toString()));
        } catch (Exception e) {
            call.resolve(new JSObject().put("ok", false).put("reason", e.getMessage()));
        }
    }

    @ActivityCallback
    private void treeResult(PluginCall call, ActivityResult result) {
        handleTreeResult(call, result, false);
    }

    @ActivityCallback
    private void treeResultThenSave(PluginCall call, ActivityResult result) {
        handleTreeResult(call, result, true);
    }

    /**
     * On success the folder grant is persisted and its URI stored before any write, so later saves
     * skip the picker.
     */
    private void handleTreeResult(PluginCall call, ActivityResult result, boolean continueWithWrite) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            try {
                // A failure to persist the grant is ignored and the URI is still stored.
                getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {}
            getContext().getSharedPreferences("export", Context.MODE_PRIVATE).edit().putString("treeUri", uri.toString()).apply();
            // The pending fields are cleared before write runs, and write answers the stored save
            // call, not this callback's call.
            if (continueWithWrite && pendingCall != null) {
                String fileName = pendingFileName;
                String base64 = pendingBase64;
                PluginCall saved = pendingCall;
                pendingCall = null;
                pendingFileName = null;
                pendingBase64 = null;
                write(saved, uri.toString(), fileName, base64);
            } else if (call != null) {
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("uri", uri.toString());
                call.resolve(out);
            }
        } else {
            // On cancel, the pending data is dropped and whichever call is waiting resolves with
            // ok false and reason "cancelled".
            pendingFileName = null;
            pendingBase64 = null;
            if (continueWithWrite && pendingCall != null) {
                PluginCall saved = pendingCall;
                pendingCall = null;
                saved.resolve(new JSObject().put("ok", false).put("reason", "cancelled"));
            } else if (call != null) {
                call.resolve(new JSObject().put("ok", false).put("reason", "cancelled"));
            }
        }
    }

}
