/*
 * Turns messages from the Waze SDK into log lines and WazeUpdateListener callbacks. Each Message's
 * what field is read as an ordinal of WazeSDKManager.Waze_Message, and the payload string is
 * pulled from the message Bundle under the matching key. Navigation and connection status become
 * booleans, and ETA minutes and ETA distance become integers or null. The distance display text
 * becomes a metric flag of 1 or 0, and each of these goes to whatever listener is set when the
 * message arrives. Exit, instruction and route messages are only logged, and setListener may run
 * on another thread, so the listener is swapped and read under a private lock.
 */
package com.talleto.shiptrack.Handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.waze.sdk.WazeSDKManager;

import java.util.regex.Pattern;

public class WazeHandler extends Handler {

    private final static String LOG_TAG = "WazeHandler";

    private static final String WAZE_KEY_IS_NAVIGATING = "IS_NAVIGATING";
    private static final String WAZE_KEY_STATUS = "STATUS";
    private static final String WAZE_KEY_DISTANCE_DISPLAY = "DISTANCE_DISPLAY";
    private static final String WAZE_KEY_ETA_MINUTES = "ETA_MINUTES";
    private static final String WAZE_KEY_ETA_DISTANCE = "ETA_DISTANCE";
    private static final String WAZE_KEY_INSTRUCTION = "INSTRUCTION";
    private static final String WAZE_KEY_INSTRUCTION_EXIT = "INSTRUCTION_EXIT";
    private static final String WAZE_KEY_ROUTE = "ROUTE";
    /**
     * Matches a bare unit string made of an optional SI prefix followed by m, so "m" and "km"
     * match while "mi", "ft" or an empty string do not.
     */
    private static final Pattern METRIC_UNIT_PATTERN = Pattern.compile("^(da|[yzafpn\u00b5mcdhkMGTPEZY])?m$");
    /**
     * Removed from the distance display text to leave only the unit, so "1.5 km" becomes "km" and
     * "500 m" becomes "m".
     */
    private static final String DISTANCE_UNIT_EXTRACTION_REGEX = "[0123456789,. ]+";

    /**
     * Passed as the type argument of onWazeNavigationETAUpdate to say whether its value is
     * minutes, a distance, or the metric flag.
     */
    public static final int ETA_UPDATE_TYPE_TIME = 0;
    public static final int ETA_UPDATE_TYPE_DISTANCE = 1;
    public static final int ETA_UPDATE_TYPE_DISTANCE_UNIT = 2;

    /**
     * Guarded by lock; while it is null, messages are still logged but no callbacks are made.
     */
    private WazeUpdateListener listener;
    private final Object lock = new Object();

    public void setListener(WazeUpdateListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        int messageCode = msg.what;
        WazeUpdateListener listener;
        synchronized (lock) {
            // Copied once under the lock so the whole message goes to a single listener even if
            // setListener runs concurrently.
            listener = this.listener;
        }
        // The message code is taken as an index into the SDK's message enum.
        WazeSDKManager.Waze_Message messageType = WazeSDKManager.Waze_Message.values()[messageCode];
        switch (messageType) {
            case Waze_Message_NAVIGATION_STATUS:
                String navigating = msg.getData().getString(WAZE_KEY_IS_NAVIGATING);
                Log.d(LOG_TAG, String.format("Waze Navigation Status: %s", navigating));
                if (listener != null) {
                    // Boolean.valueOf yields true only for "true" in any letter case, so a missing
                    // or different value reports false.
                    listener.onWazeNavigationStatusChange(Boolean.valueOf(navigating));
                }
                break;
            case Waze_Message_CONNECTION_STATUS:
                String connected = msg.getData().getString(WAZE_KEY_STATUS);
                Log.d(LOG_TAG, String.format("Waze connection Status: %s", connected));
                if (listener != null) {
                    listener.onWazeNavigationConnectionChange(Boolean.valueOf(connected));
                }
                break;
            case Waze_Message_ETA:
                String etaMinutesString = msg.getData().getString(WAZE_KEY_ETA_MINUTES);
                Log.d(LOG_TAG, String.format("Waze ETA: %s", etaMinutesString));
                // Stays null when the value is missing or not an integer, and the listener then
                // receives null.
                Integer etaMinutes = null;
                try {
                    if (etaMinutesString != null) {
                        etaMinutes = Integer.parseInt(etaMinutesString);
                    }
                } catch (NumberFormatException ex) {
                    Log.e(LOG_TAG, "Failed to parse eta minutes string", ex);
                }
                if (listener != null) {
                    listener.onWazeNavigationETAUpdate(ETA_UPDATE_TYPE_TIME, etaMinutes);
                }
                break;
            case Waze_Message_ETA_DISTANCE:
                String etaDistanceString = msg.getData().getString(WAZE_KEY_ETA_DISTANCE);
                Log.d(LOG_TAG, String.format("Waze ETA Distance: %s", etaDistanceString));
                Integer etaDistance = null;
                try {
                    if (etaDistanceString != null) {
                        etaDistance = Integer.parseInt(etaDistanceString);
                    }
                } catch (NumberFormatException ex) {
                    Log.e(LOG_TAG, "Failed to parse eta distance string", ex);
                }
                if (listener != null) {
                    listener.onWazeNavigationETAUpdate(ETA_UPDATE_TYPE_DISTANCE, etaDistance);
                }
                break;
            case Waze_Message_DISTANCE:
                String distanceDisplayString = msg.getData().getString(WAZE_KEY_DISTANCE_DISPLAY);
                Log.d(LOG_TAG, String.format("Waze Distance: %s", distanceDisplayString));
                // A missing display text gives an empty unit, which fails the metric pattern and
                // reports 0.
                String distanceUnit = distanceDisplayString != null ? distanceDisplayString.replaceAll(DISTANCE_UNIT_EXTRACTION_REGEX, "") : "";
                if (listener != null) {
                    // Reports 1 when the unit is metric and 0 otherwise, so "3 mi" leaves "mi" and
                    // gives 0.
                    listener.onWazeNavigationETAUpdate(ETA_UPDATE_TYPE_DISTANCE_UNIT, METRIC_UNIT_PATTERN.matcher(distanceUnit).matches() ? 1 : 0);
                }
                break;
            case Waze_Message_INSTRUCTION_EXIT:
                String exit = msg.getData().getString(WAZE_KEY_INSTRUCTION_EXIT);
                Log.d(LOG_TAG, String.format("Waze Instruction Exit: %s", exit));
                break;
            case Waze_Message_INSTRUCTION: {
                String instruction = msg.getData().getString(WAZE_KEY_INSTRUCTION);
                if (instruction != null) {
                    // The instruction string is read as an ordinal of Waze_Instructions_Types, and
                    // only that constant's name is logged.
                    int index = Integer.valueOf(instruction);
                    WazeSDKManager.Waze_Instructions_Types type = WazeSDKManager.Waze_Instructions_Types.values()[index];
                    Log.d(LOG_TAG, String.format("Waze Instruction: %s", type.name()));
                }
                break;
            }
            case Waze_Message_ROUTE: {
                String route = msg.getData().getString(WAZE_KEY_ROUTE);
                if (route != null) {
                    // Route values are looked up in the same instruction enum as instructions.
                    int index = Integer.valueOf(route);
                    WazeSDKManager.Waze_Instructions_Types type = WazeSDKManager.Waze_Instructions_Types.values()[index];
                    Log.d(LOG_TAG, String.format("Waze Route: %s", type.name()));
                }
                break;
            }
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
