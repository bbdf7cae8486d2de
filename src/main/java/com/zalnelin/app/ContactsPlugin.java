/*
 * Opens the system picker for phone entries, then queries the returned URI and resolves with the
 * first row's display name and number. Missing columns or null values become empty strings, a
 * query error rejects with its message, and a non-OK result or missing data rejects with
 * "cancelled".
 */
package com.zalnelin.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

// Picks a phone contact through the system picker and returns its name and number.
@CapacitorPlugin(name = "Contacts")
public class ContactsPlugin extends Plugin {

    @PluginMethod
    public void pickContact(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limiting the picker to phone-number data makes the returned URI point at a row that has
        // display name and number columns.
        intent.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(call, intent, "pickContactResult");
    }

    @ActivityCallback
    private void pickContactResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
            Uri uri = result.getData().getData();
            try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
                String name = "";
                String number = "";
                // An empty cursor still resolves, with both fields empty.
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    if (nameIdx >= 0) name = cursor.getString(nameIdx);
                    if (numberIdx >= 0) number = cursor.getString(numberIdx);
                }
                JSObject out = new JSObject();
                out.put("name", name == null ? "" : name);
                out.put("phone", number == null ? "" : number);
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getLocalizedMessage());
            }
        } else {
            call.reject("cancelled");
        }
    }
}
