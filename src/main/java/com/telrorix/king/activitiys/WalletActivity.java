/*
 * Hosts WalletFragment in the walletFrame container under dark system bars. Its back button plays
 * the cancel sound and finishes the activity.
 */
package com.telrorix.king.activitiys;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.fragments.WalletFragment;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;

/** Stand-alone wallet screen hosting {@link WalletFragment}. */
public class WalletActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        UiUtils.applyDarkSystemBars(this);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // replace empties walletFrame before adding, so the frame holds exactly one
            // WalletFragment after first creation.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.walletFrame, new WalletFragment())
                    .commit();
        }

        findViewById(R.id.btnBackWallet).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            finish();
        });
    }
}
