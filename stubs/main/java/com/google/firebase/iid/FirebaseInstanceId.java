// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), which needs
// Google Play services and Google's servers. getToken() answers a device token made once on this
// device (a random UUID) and kept in the app's files ("firebase_iid_token"), so it stays the same
// across runs. Only the members the app calls are here.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String TOKEN_FILE = "firebase_iid_token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The device token, or null while no application is running (as Firebase answers before it is ready). */
    public synchronized String getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return null;
        }
        File file = new File(app.getFilesDir(), TOKEN_FILE);
        try {
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    String token = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (token.length() > 0) {
                        return token;
                    }
                }
            }
            String token = UUID.randomUUID().toString();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(token.getBytes(StandardCharsets.UTF_8));
            }
            return token;
        } catch (IOException e) {
            return null;
        }
    }
}
