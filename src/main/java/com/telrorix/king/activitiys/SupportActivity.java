/*
 * Offers support contact routes: an email row, two chat-link rows and a subject/message form that
 * hands off to an email app. Each row and the send button play a click sound and then call
 * openEmail or openUrl, which start an external app and show an error toast when starting it
 * fails.
 */
package com.telrorix.king.activitiys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.google.android.material.button.MaterialButton;

public class SupportActivity extends AppCompatActivity {

    private static final String SUPPORT_EMAIL    = "support@help-desk.example";
    private static final String SUPPORT_WHATSAPP = "https://wa.me/000000000000";
    private static final String SUPPORT_TELEGRAM = "https://t.me/example_support";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        UiUtils.applyDarkSystemBars(this);

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel"); finish();
        });

        findViewById(R.id.rowEmail).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            // The quick email row fills only the subject; the empty body is left out by openEmail.
            openEmail("Support request", "");
        });
        findViewById(R.id.rowWhatsapp).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            openUrl(SUPPORT_WHATSAPP);
        });
        findViewById(R.id.rowTelegram).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            openUrl(SUPPORT_TELEGRAM);
        });

        MaterialButton btnSend = findViewById(R.id.btnSendMessage);
        EditText etSubject = findViewById(R.id.etSubject);
        EditText etMessage = findViewById(R.id.etMessage);
        // Subject and message are trimmed and checked in that order; the first empty one shows a
        // toast and nothing is sent.
        btnSend.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            String subject = etSubject.getText() == null ? "" : etSubject.getText().toString().trim();
            String body    = etMessage.getText() == null ? "" : etMessage.getText().toString().trim();
            if (TextUtils.isEmpty(subject)) { SoundHelper.errorToast(this, "Enter a subject");  return; }
            if (TextUtils.isEmpty(body))    { SoundHelper.errorToast(this, "Enter a message");  return; }
            openEmail(subject, body);
        });
    }

    private void openEmail(String subject, String body) {
        try {
            // ACTION_SENDTO with a mailto URI limits handlers to email apps, and the chooser lets
            // the user pick one.
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:" + SUPPORT_EMAIL));
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (!TextUtils.isEmpty(body)) i.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(i, "Send via"));
        } catch (Exception e) {
            SoundHelper.errorToast(this, "No email app installed");
        }
    }
    private void openUrl(String url) {
        // Opens the link with whatever app handles it; a failure to start shows a toast instead of
        // crashing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { SoundHelper.errorToast(this, "Could not open link"); }
    }
}
