/*
 * Captures one reference number of the selected scan code. The intent's id picks which one, that
 * reference number's presets fill the choice list, and the preset flagged as default starts in the
 * entry. The entry is checked against the same reference number's regex, and an accepted value is
 * stored on the scan data under that id.
 */
package com.talleto.shiptrack;

import android.os.Bundle;

import com.talleto.shiptrack.object_models.PresetReferenceNumber;

import java.util.ArrayList;

/**
 * One reference number of the scan code (id 1-4 in REFERENCE_NUMBER_ID_EXTRA), picked from its
 * presets or typed, checked against its regex.
 */
public class AuditActivity extends STScanCaptureActivity {

    public static final String REFERENCE_NUMBER_ID_EXTRA = "referenceNumberId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        step = STEP_REFERENCE;
        // Defaults to -1 when the extra is absent. The same id drives every lookup below and the
        // setter, so presets, description, regex and the stored value all belong to one reference
        // number.
        int id = getIntent().getIntExtra(REFERENCE_NUMBER_ID_EXTRA, -1);
        ArrayList<PresetReferenceNumber> presets = selectedScanCode.getPresetReferenceNumbersArray(id);
        String[] labels = new String[presets.size()], codes = new String[presets.size()];
        String preset = "";
        for (int i = 0; i < presets.size(); i++) {
            PresetReferenceNumber p = presets.get(i);
            codes[i] = p.getCode();
            labels[i] = p.getCode() + " - " + (isEnglish() ? p.getEnglishDesc() : p.getFrenchDesc());
            // When several presets are flagged default, the last one in the list wins; when none
            // is, the entry starts empty.
            if (p.getDefaultValue())
                preset = p.getCode();
        }
        String description = selectedScanCode.getReferenceNumberDescription(id, isEnglish());
        setUpEntry(description, selectedScanCode.getReferenceNumberRegex(id), labels, codes,
                value -> scanData.setReferenceNumber(value, id)).setText(preset);
        customActionBar.setTitle(description);
    }
}
