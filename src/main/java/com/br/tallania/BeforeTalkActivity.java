/*
 * Keeps the user on a checklist screen, drawn at random from four layouts, until all three
 * checkboxes are ticked. Each checkbox can be toggled directly or through its matching clickable
 * view, and every change re-checks whether the talk button is enabled and tinted. Pressing the
 * button stores "first_talk" as "false" on a background thread and then leaves the screen, since
 * the back key is disabled here.
 */
package com.br.tallania;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.CheckBox;

import com.br.tallania.controller.ConfigController;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BeforeTalkActivity extends AppCompatActivity {

    // Tints multiplied over the button background
    private static final int BUTTON_COLOR_DISABLED = 0x60000000;
    private static final int BUTTON_COLOR_ENABLED = 0xFF673AB7;

    private CheckBox checkBoxPig;
    private CheckBox checkBoxPerson;
    private CheckBox checkBoxFun;
    private Button btnTalk;
    /**
     * Single worker that keeps the config write off the UI thread; it is shut down in onDestroy.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // nextInt(4) yields 0 to 3, so each value picks one of the four layouts, and every one of
        // them must define the view ids looked up below.
        switch (new Random().nextInt(4)) {
            case 0:
                setContentView(R.layout.activity_before_talk);
                break;
            case 1:
                setContentView(R.layout.activity_before_talk2);
                break;
            case 2:
                setContentView(R.layout.activity_before_talk3);
                break;
            case 3:
                setContentView(R.layout.activity_before_talk4);
                break;
            default:
                setContentView(R.layout.activity_before_talk);
                break;
        }

        checkBoxPig = (CheckBox) findViewById(R.id.checkBoxPig);
        checkBoxPig.setOnCheckedChangeListener((buttonView, isChecked) -> verifyCheckbox());
        findViewById(R.id.clickPig).setOnClickListener(v -> {
            checkBoxPig.setChecked(!checkBoxPig.isChecked());
            verifyCheckbox();
        });

        checkBoxPerson = (CheckBox) findViewById(R.id.checkBoxPerson);
        checkBoxPerson.setOnCheckedChangeListener((buttonView, isChecked) -> verifyCheckbox());
        findViewById(R.id.clickPerson).setOnClickListener(v -> {
            checkBoxPerson.setChecked(!checkBoxPerson.isChecked());
            verifyCheckbox();
        });

        checkBoxFun = (CheckBox) findViewById(R.id.checkBoxFun);
        checkBoxFun.setOnCheckedChangeListener((buttonView, isChecked) -> verifyCheckbox());
        findViewById(R.id.clickFun).setOnClickListener(v -> {
            checkBoxFun.setChecked(!checkBoxFun.isChecked());
            verifyCheckbox();
        });

        btnTalk = (Button) findViewById(R.id.btn_go_talk);
        // The button starts with the darkening tint; verifyCheckbox switches it once a checkbox
        // changes.
        btnTalk.getBackground().setColorFilter(BUTTON_COLOR_DISABLED, PorterDuff.Mode.MULTIPLY);
        btnTalk.setOnClickListener(v -> {
            executorService.execute(() -> ConfigController.getInstance().insert("first_talk", "false"));
            // Calls the superclass back handling directly, because this class's onBackPressed is
            // empty.
            super.onBackPressed();
        });
    }

    private void verifyCheckbox() {

        // Runs the check on the UI thread through the button's queue; the button is enabled only
        // when all three boxes are checked, so two of three leaves it disabled and dark.
        btnTalk.post(() -> {
            boolean enableButton = checkBoxFun.isChecked() && checkBoxPerson.isChecked() && checkBoxPig.isChecked();
            btnTalk.setEnabled(enableButton);
            if (enableButton) {
                btnTalk.getBackground().setColorFilter(BUTTON_COLOR_ENABLED, PorterDuff.Mode.MULTIPLY);
            } else {
                btnTalk.getBackground().setColorFilter(BUTTON_COLOR_DISABLED, PorterDuff.Mode.MULTIPLY);
            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // After shutdown, an already queued config insert still runs, but no new tasks are
        // accepted.
        executorService.shutdown();
        super.onDestroy();
    }
}
