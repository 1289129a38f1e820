/*
 * Validates ShipTrack dispatch labels and returns their PIN without the trailing four digits.
 */
package com.talleto.shiptrack.barcode_decoders;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShipTrackDispatch { // Extract pin from ST dispatch labels
    public  Boolean validDispatchPin(String pin){
        Boolean valid = false;

        String regex = "^(ST)[0-9ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjklmnpqrstuvwxyz]{13}\\d{4}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(pin);
        if (matcher.matches() && pin.length() == 19){
            valid = true;
        }

        return valid;
    }

    public String getDispatchPin(String code){
        // A valid label yields its first 15 characters; an invalid one yields an empty string.
        if (validDispatchPin(code))
            return code.substring(0,code.length()-4);
        else
            return "";
    }
}
