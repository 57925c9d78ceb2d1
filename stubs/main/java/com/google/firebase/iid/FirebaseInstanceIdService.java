// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (an old Firebase service that no
// published Firebase version still holds). A plain Android Service; onTokenRefresh() is called by
// nobody here but tests.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
