// Stand-in for the Waze SDK's WazeSDKManager (com.waze.sdk): hands destinations to the installed Waze
// app with waze:// intents and reports connection/navigation status to the app's Messenger.
package com.waze.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class WazeSDKManager {

    public enum Waze_Message {
        Waze_Message_NAVIGATION_STATUS, Waze_Message_CONNECTION_STATUS, Waze_Message_ETA, Waze_Message_ETA_DISTANCE,
        Waze_Message_DISTANCE, Waze_Message_INSTRUCTION_EXIT, Waze_Message_INSTRUCTION, Waze_Message_ROUTE
    }

    public enum Waze_Instructions_Types {
        NONE, CONTINUE, TURN_LEFT, TURN_RIGHT, KEEP_LEFT, KEEP_RIGHT, EXIT_LEFT, EXIT_RIGHT, ROUNDABOUT, U_TURN, DESTINATION
    }

    private static final String WAZE_PACKAGE = "com.waze";
    private static final WazeSDKManager INSTANCE = new WazeSDKManager();

    private Context context;
    private Messenger messenger;
    private boolean navigating;

    public static WazeSDKManager getInstance() {
        return INSTANCE;
    }

    public String getWazebuildnumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(WAZE_PACKAGE, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized boolean isServiceConnected() {
        return messenger != null;
    }

    public synchronized boolean isNavigating() {
        return navigating;
    }

    public boolean initSDK(Context context, Messenger messenger, WazeSDKSettings settings, double lon, double lat) {
        return init(context, messenger, "ll=" + lat + "," + lon);
    }

    public boolean initSDK(Context context, Messenger messenger, WazeSDKSettings settings, String address) {
        return init(context, messenger, "q=" + Uri.encode(address));
    }

    public void searchAndDriveRequest(String address, double lon, double lat) {
        drive("ll=" + lat + "," + lon);
    }

    public void searchRequest(String address) {
        drive("q=" + Uri.encode(address));
    }

    public synchronized void terminateSDK() {
        context = null;
        messenger = null;
        navigating = false;
    }

    private synchronized boolean init(Context context, Messenger messenger, String query) {
        if (getWazebuildnumber(context) == null) {
            return false;
        }
        this.context = context.getApplicationContext();
        this.messenger = messenger;
        report(Waze_Message.Waze_Message_CONNECTION_STATUS, "STATUS", true);
        drive(query);
        return true;
    }

    private synchronized void drive(String query) {
        if (messenger == null) {
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?" + query + "&navigate=yes"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        navigating = true;
        report(Waze_Message.Waze_Message_NAVIGATION_STATUS, "IS_NAVIGATING", true);
    }

    private void report(Waze_Message what, String key, boolean value) {
        Message msg = Message.obtain(null, what.ordinal());
        msg.getData().putString(key, String.valueOf(value));
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            terminateSDK();
        }
    }
}
