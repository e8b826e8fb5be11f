/*
 * Handles incoming SMS broadcasts and keeps only the bodies of messages whose normalised sender
 * equals one of two fixed numbers. The matching bodies are joined in PDU order and sent to in-app
 * listeners as a local "message" broadcast, with message="new_sms" and the text in the "sms"
 * extra.
 */
package ir.peltador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class MainBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] sms;
        StringBuilder s = new StringBuilder();

        if (intent.getAction() != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each PDU becomes one SmsMessage; a long SMS arrives as several PDUs, and its
                // parts are appended in order.
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus.length == 0) {
                    return;
                }
                sms = new SmsMessage[pdus.length];
                for (int i = 0; i < sms.length; i++) {
                    sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // Example trace: "+98100009" becomes "98100009", then "100009", which matches.
                    // Senders that are empty after removing "+" are skipped.
                    String sender = sms[i].getOriginatingAddress().replace("+", "");
                    if (sender.length() == 0)
                        continue;

                    // Strip country code and leading zero before matching the service numbers
                    if (sender.startsWith("98"))
                        sender = sender.substring(2);

                    if (sender.startsWith("0"))
                        sender = sender.substring(1);

                if (sender.equals("100020400") || sender.equals("100009")) {
                        s.append(sms[i].getMessageBody());
                    }
                }

                // Sent even when no sender matched, in which case the "sms" extra is an empty
                // string.
                Intent message_intent = new Intent("message");
                message_intent.putExtra("message", "new_sms");
                message_intent.putExtra("sms", s.toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(message_intent);

                Log.d("msg", "new sms: " + s);
            }
        }
    }

}
