/*
 * Forwards incoming phone calls to NLService as call notifications. On each broadcast, once
 * phone-state, contacts and call-log permissions are all granted, it registers one call-state
 * listener with the telephony service. When a call starts ringing, the listener turns the incoming
 * number into a contact display name and starts NLService with that name as an extra. Failures in
 * the lookup or the service start are reported to Crashlytics instead of being thrown.
 */
package com.fenriro.b55.notifications;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fenriro.b55.R;
import com.fenriro.b55.utils.Constants;
import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class CallServiceReceiver extends BroadcastReceiver {

    /**
     * Static so it outlives each receiver instance; it is set once and never cleared here, so
     * later broadcasts skip registration.
     */
    private static MyPhoneStateListener phoneStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        // All three permissions must be granted; if any is missing, the broadcast is ignored and
        // no listener is registered.
        if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)) {

            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneStateListener == null) {
                // The listener keeps the context of the first broadcast that registered it and
                // uses it for every later lookup and service start.
                phoneStateListener = new MyPhoneStateListener(context);
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    public class MyPhoneStateListener extends PhoneStateListener {

        private final Context context;

        public MyPhoneStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Only the ringing state acts; idle and off-hook changes just reach the superclass
            // call.
            if (state == TelephonyManager.CALL_STATE_RINGING) {

                try {
                    // Example: a ringing number with no matching contact yields the number itself
                    // as the caller name.
                    String callerName = getContactNameFromNumber(context, incomingNumber);
                    Timber.d("CALL:" + incomingNumber + " => " + callerName);

                    Intent notificationServiceIntent = new Intent(context, NLService.class);
                    notificationServiceIntent.putExtra(Constants.EXTRA_NOTIFICATION_CALLER, callerName);
                    context.startService(notificationServiceIntent);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private String getContactNameFromNumber(Context context, String incomingNumber) {

        String returnName;
        // A null or empty number, as for a withheld caller, gives the localized "unknown" string
        // without querying contacts.
        if (incomingNumber == null || incomingNumber.length() == 0) {
            returnName = context.getString(R.string.notification_incomingcall_unknown);
        } else {
            // The number is URI-encoded so characters such as '+' or '#' stay part of the lookup
            // path.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);

                // Only the first matching row is read; with no match, the raw number is returned.
                if (cursor != null && cursor.moveToFirst()) {
                    returnName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                } else {
                    returnName = incomingNumber;
                }

            } catch (Exception e) {
                Timber.e("PHONE NUMBER CRASH:" + incomingNumber);
                Crashlytics.logException(e);
                // On a query failure the raw number is still returned, so a notification is sent
                // anyway.
                returnName = incomingNumber;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return returnName;
    }
}
