/*
 * Runs once when the process starts, lifting the platform's hidden-API restrictions for this
 * process and preparing Txt, and rebuilds Txt whenever the configuration changes.
 */
package com.zalbemex;

import android.app.Application;
import android.content.res.Configuration;

import com.zalbemex.radio.i18n.Txt;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

/**
 * Process entry point. Sets up the hidden-API exemption and initializes {@link Txt}.
 */
public class RadioApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // One exemption clears the hidden-API enforcement for the whole process.
        // Empty prefix = all hidden APIs. A refused exemption is ignored.
        try {
            org.lsposed.hiddenapibypass.HiddenApiBypass.addHiddenApiExemptions("");
        } catch (Throwable ignored) {
        }
        // Runs even when the exemption was refused.
        Txt.init(this);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Txt.init(this); // configuration (e.g. language) changed — rebuild so text follows it
    }
}
