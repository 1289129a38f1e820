package com.talleto.shiptrack;

import android.os.Bundle;

import com.talleto.shiptrack.object_models.STScanCodeComment;

import java.util.ArrayList;

/**
 * Comments of the scan, typed or picked from the scan code's comments; the code's mandatory
 * comments regex must match.
 */
public class STScanComments extends STScanCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        step = STEP_COMMENTS;
        ArrayList<STScanCodeComment> comments = selectedScanCode.getComments();
        String[] texts = new String[comments.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = isEnglish() ? comments.get(i).getComments() : comments.get(i).getComments_fr();
        setUpEntry(getString(R.string.capture_comments), selectedScanCode.getMandatoryComments_Regex(), texts, texts,
                scanData::setComments).setText(scanData.getComments());
    }
}
