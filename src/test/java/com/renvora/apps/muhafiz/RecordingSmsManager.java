package com.renvora.apps.muhafiz;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every multipart SMS as {destination, text} (ShadowSmsManager keeps only the last).
 * getDefault gives a manager for subscription 1: the platform's default one asks the phone's
 * SMS service, which the sandbox lacks, for its subscription ("Sms is not supported").
 */
@Implements(SmsManager.class)
public class RecordingSmsManager extends ShadowSmsManager {
    /**
     * Static and shared by every instance, so it keeps messages from earlier tests; a test that
     * checks it should clear it first.
     */
    static final List<String[]> sent = new ArrayList<>();

    @Implementation
    protected static SmsManager getDefault() {
        return SmsManager.getSmsManagerForSubscriptionId(1);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        // Parts are joined with no separator, so a split message is recorded as its full text.
        sent.add(new String[]{destination, String.join("", parts)});
        // The call to super keeps the shadow's own last-message record too.
        super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
    }
}
