package com.w38s.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class W38sService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
