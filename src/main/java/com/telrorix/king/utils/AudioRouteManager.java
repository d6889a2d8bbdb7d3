/*
 * Process-wide singleton that routes voice audio. A wired or USB headset wins, otherwise any
 * connected Bluetooth output is used through SCO, otherwise the loudspeaker. attach registers one
 * receiver for headset plug, becoming-noisy and Bluetooth connection broadcasts, and every
 * broadcast it receives reapplies the route. detach unregisters that receiver, releases any held
 * focus request and resets mode, speaker and SCO. The attached flag and the stored context,
 * AudioManager and receiver are shared by these synchronized calls, while currentRouteLabel
 * reports the same priority order as applyRoute.
 */
package com.telrorix.king.utils;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Voice audio router: wired headset first, then connected Bluetooth,
 * otherwise the phone speaker.
 */
public final class AudioRouteManager {

    /**
     * Created lazily in get(); synchronization ensures concurrent first calls share one instance.
     */
    private static AudioRouteManager INSTANCE;

    public static synchronized AudioRouteManager get() {
        if (INSTANCE == null) INSTANCE = new AudioRouteManager();
        return INSTANCE;
    }

    private Context appContext;
    private AudioManager audioManager;
    private BroadcastReceiver routeReceiver;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Prevents double registration: a second attach only reapplies the route.
     */
    private boolean attached = false;

    private AudioRouteManager() {}

    public synchronized void attach(Context ctx) {
        if (attached) { applyRoute(); return; }
        // The application context keeps the receiver independent of any activity's lifetime and
        // avoids retaining an activity.
        appContext = ctx.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // On this early return attached stays false, so a later attach tries again.
        if (audioManager == null) return;

        routeReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { applyRoute(); }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_HEADSET_PLUG);
        f.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        f.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        f.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        f.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        try {
            // Android 13 added the exported flag for dynamic receivers; NOT_EXPORTED blocks
            // broadcasts from other apps while system broadcasts like these still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(routeReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(routeReceiver, f);
            }
        } catch (Throwable ignored) {}
        attached = true;
        applyRoute();
    }

    public synchronized void detach() {
        if (!attached) return;
        // The flag is cleared first so a repeated detach returns immediately.
        attached = false;
        try {
            if (routeReceiver != null && appContext != null) appContext.unregisterReceiver(routeReceiver);
        } catch (Throwable ignored) {}
        routeReceiver = null;

        try { abandonVoiceAudioFocus(); } catch (Throwable ignored) {}
        if (audioManager != null) {
            try {
                // Returns the device to normal mode with speaker and SCO off, leaving no voice
                // routing behind.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Requests transient focus that lets other apps keep playing at reduced volume; on API 26+ the
     * request is stored so it can be abandoned exactly.
     */
    private void requestVoiceAudioFocus() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener((AudioManager.OnAudioFocusChangeListener) focus -> {})
                    .setAcceptsDelayedFocusGain(false).build();
            try { audioManager.requestAudioFocus(audioFocusRequest); } catch (Throwable ignored) {}
        } else {
            try { audioManager.requestAudioFocus(null,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK); } catch (Throwable ignored) {}
        }
    }

    private void abandonVoiceAudioFocus() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Clearing the stored request makes a second abandon a no-op on API 26+.
            if (audioFocusRequest != null) {
                try { audioManager.abandonAudioFocusRequest(audioFocusRequest); } catch (Throwable ignored) {}
                audioFocusRequest = null;
            }
        } else {
            // The null listener matches the null listener passed when focus was requested on older
            // versions.
            try { audioManager.abandonAudioFocus(null); } catch (Throwable ignored) {}
        }
    }

    public synchronized void applyRoute() {
        if (audioManager == null) return;
        // Any exception from the audio calls is swallowed, which can leave the route partly
        // applied.
        try {
            // Both checks query current output devices on every call, so the route follows live
            // state rather than the broadcast's contents.
            boolean hasHeadset = isWiredHeadsetConnected();
            boolean hasBt = isBluetoothAudioConnected();

            // With a headset present, speaker and SCO are turned off so default routing sends
            // audio to the headset.
            if (hasHeadset) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                return;
            }

            if (hasBt) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(true);
                // Its own try keeps a failed SCO start from skipping the speaker-off and SCO-flag
                // steps already done.
                try { audioManager.startBluetoothSco(); } catch (Throwable ignored) {}
            } else {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Throwable ignored) {}
    }

    private boolean isWiredHeadsetConnected() {
        if (audioManager == null) return false;
        // USB headsets count as headsets, so they outrank Bluetooth.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices != null) {
            for (AudioDeviceInfo d : devices) {
                int type = d.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET)
                    return true;
            }
        }
        return false;
    }

    private boolean isBluetoothAudioConnected() {
        if (audioManager == null) return false;
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices != null) {
            for (AudioDeviceInfo d : devices) {
                int type = d.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                    return true;
            }
        }
        // Fallback when no Bluetooth output is listed: the adapter's headset or A2DP profile
        // reporting connected still counts.
        try {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a == null) return false;
            int h = a.getProfileConnectionState(BluetoothProfile.HEADSET);
            int av = a.getProfileConnectionState(BluetoothProfile.A2DP);
            return h == BluetoothProfile.STATE_CONNECTED || av == BluetoothProfile.STATE_CONNECTED;
        } catch (Throwable e) {
            // Reached when the adapter query throws, such as a SecurityException without Bluetooth
            // permission; the AudioManager's own Bluetooth flags decide instead.
            return audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
        }
    }

    /**
     * Unsynchronized and read fresh on each call; before attach, audioManager is null, so both
     * checks return false and "Speaker" is returned.
     */
    public String currentRouteLabel() {
        if (isWiredHeadsetConnected()) return "Headset";
        if (isBluetoothAudioConnected()) return "Bluetooth";
        return "Speaker";
    }
}
