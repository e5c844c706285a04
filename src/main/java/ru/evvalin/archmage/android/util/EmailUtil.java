/*
 * Builds a send intent for an e-mail, titles it with the application tag and the installed
 * version, adds the optional body and lets the user pick the mail application.
 */
package ru.evvalin.archmage.android.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

/**
 * Opens the e-mail application with a message to the developers.
 */
public class EmailUtil {

    /**
     * @param body text of the message, e.g. the application log; may be null
     */
    public static void openSendEmail(Context context, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type limits the chooser to applications that handle e-mail.
        intent.setType("message/rfc822");
        String subject = ArchmageClientApplication.APPLICATION_TAG;
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        if (application != null && application.getMetadata() != null) {
            // With version name "1.2" and code 15 the subject becomes the tag followed by "
            // v1.2-15"; without metadata only the tag is used.
            subject += " v" + application.getMetadata().getVersionName() + "-" + application.getMetadata().getVersionCode();
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            // When no application can take the intent, the failure is logged and the method
            // returns quietly.
            context.startActivity(Intent.createChooser(intent, subject));
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
    }
}
