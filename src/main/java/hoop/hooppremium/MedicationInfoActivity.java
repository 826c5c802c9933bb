/*
 * Lets the user set daily medication times as "HH:MM" strings in one of two modes, chosen by the
 * "medicationType" intent extra. For "dopamine" it shows two fixed time rows, a pump start and a
 * pump end. For any other value it shows a dose-count spinner that reveals one to five dose rows,
 * plus a reminder switch. Each row has its own setup method, which loads the stored time from
 * Preferences and wires minus and plus buttons that move the shown time in five-minute steps. Save
 * reads the row text views back into Preferences, and both Back paths return to
 * MedicationActivity.
 */
package hoop.hooppremium;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

/**
 * Handles only the Back and Save buttons through onClick. The minus and plus buttons of each row
 * get their own anonymous listeners inside the row setup methods.
 */
public class MedicationInfoActivity
        extends SoundFeedbackActivity
        implements View.OnClickListener {

    /**
     * Created in onCreate before any row is built. Row setup reads stored times from it, and Save
     * writes them back.
     */
    private Preferences preferences;

    private Button buttonBack;

    private Button buttonSave;

    /**
     * Medication mode read from the intent extra. Every branch compares it with "dopamine", and
     * any other value takes the pills path.
     */
    private String type;

    /**
     * The five time rows. Which ones are visible depends on the mode and, for pills, on the
     * spinner position. Hidden rows use INVISIBLE rather than GONE, so they keep their space in
     * the layout.
     */
    private LinearLayout llMedicationSetting1,
    llMedicationSetting2,
    llMedicationSetting3,
    llMedicationSetting4,
    llMedicationSetting5;

    private LinearLayout llDosesNumber;

    private LinearLayout llReminders;

    /**
     * Hours and minutes views of each row, holding two-digit strings such as "07" and "30". Each
     * pair stays null until its row's setup method runs; for rows 3 to 5 that only happens once
     * the spinner has shown them.
     */
    private TextView tvHours1, tvMinutes1;

    private TextView tvHours2, tvMinutes2;

    private TextView tvHours3, tvMinutes3;

    private TextView tvHours4, tvMinutes4;

    private TextView tvHours5, tvMinutes5;

    /**
     * Bound only on the pills path, by setLayoutReminders, so it stays null in dopamine mode.
     */
    private Switch swReminder;


    @Override
    public void onClick(View v) {
        // Back starts MedicationActivity with no flags or extras and finishes this activity. Save
        // only writes to Preferences and leaves this activity open.
        switch (v.getId()) {
            case R.id.buttonBack:
                startActivity(new Intent(this, MedicationActivity.class));
                finish();
                break;
            case R.id.buttonSave:
                // In dopamine mode, row 1 is the pump start and row 2 the pump end. Both rows are
                // always bound here because setLayoutsVisibility set them up in onCreate. Each
                // value is stored as hours, a colon and minutes: "08" and "15" become "08:15", the
                // form the setup methods split on ":" when they reload it.
                if(type.equals("dopamine")) {
                    if(!tvHours1.getText().toString()
                     .equals("") && !tvMinutes1.getText().toString()
                     .equals("")) {
                        String durationStartFirst = tvHours1.getText().toString() + ":" + tvMinutes1.getText().toString();
                        preferences.setMedicationDuodopaStart(durationStartFirst);
                    }
                    if(!tvHours2.getText().toString()
                     .equals("") && !tvMinutes2.getText().toString()
                     .equals("")) {
                        String durationEndFirst = tvHours2.getText().toString() + ":" + tvMinutes2.getText().toString();
                        preferences.setMedicationDuodopaEnd(durationEndFirst);
                    }
                } else {
                    // Each bound row with non-empty text is written to its own dose key. The setup
                    // methods always fill a bound row with "00" or a stored part, so in practice
                    // the null check decides which rows are saved.
                    if(!tvHours1.getText().toString()
                            .equals("") && !tvMinutes1.getText().toString()
                            .equals("")) {
                        String durationDose1 = tvHours1.getText().toString() + ":" + tvMinutes1.getText().toString();
                        preferences.setMedicationPillsDose1(durationDose1);
                    }
                    // Dose layouts 2-5 are only bound once the spinner has shown them
                    if(tvHours2 != null && !tvHours2.getText().toString()
                            .equals("") && !tvMinutes2.getText().toString()
                            .equals("")) {
                        String durationDose2 = tvHours2.getText().toString() + ":" + tvMinutes2.getText().toString();
                        preferences.setMedicationPillsDose2(durationDose2);
                    }
                    if(tvHours3 != null && !tvHours3.getText().toString()
                            .equals("") && !tvMinutes3.getText().toString()
                            .equals("")) {
                        String durationDose3 = tvHours3.getText().toString() + ":" + tvMinutes3.getText().toString();
                        preferences.setMedicationPillsDose3(durationDose3);
                    }
                    if(tvHours4 != null && !tvHours4.getText().toString()
                            .equals("") && !tvMinutes4.getText().toString()
                            .equals("")) {
                        String durationDose4 = tvHours4.getText().toString() + ":" + tvMinutes4.getText().toString();
                        preferences.setMedicationPillsDose4(durationDose4);
                    }
                    if(tvHours5 != null && !tvHours5.getText().toString()
                            .equals("") && !tvMinutes5.getText().toString()
                            .equals("")) {
                        String durationDose5 = tvHours5.getText().toString() + ":" + tvMinutes5.getText().toString();
                        preferences.setMedicationPillsDose5(durationDose5);
                    }

                    // The switch is read only on this path because setLayoutReminders binds it
                    // only for non-dopamine types. The reminder flag is saved on every pills Save,
                    // whichever dose rows were written.
                    preferences.setMedicationPillsReminders(swReminder.isChecked());
                }
        }
    }

    /**
     * Reads the "medicationType" extra as a string. The starting intent must carry extras with
     * that key, since getExtras() and the value's toString() are called with no null checks.
     */
    private void checkMedicationType() {
        type = String.valueOf(this.getIntent().getExtras().get("medicationType").toString());
    }

    /**
     * Binds the row containers, sets visibility for the current mode, then sets up the rows that
     * start out visible. Both mode branches set up row 1 first, so tvHours1 and tvMinutes1 are
     * bound before Save can run.
     */
    private void setLayoutsVisibility() {
        llDosesNumber = (LinearLayout) findViewById(R.id.llDosesNumber);

        llMedicationSetting1 = (LinearLayout) findViewById(R.id.llMedicationSetting1);
        llMedicationSetting2 = (LinearLayout) findViewById(R.id.llMedicationSetting2);
        llMedicationSetting3 = (LinearLayout) findViewById(R.id.llMedicationSetting3);
        llMedicationSetting4 = (LinearLayout) findViewById(R.id.llMedicationSetting4);
        llMedicationSetting5 = (LinearLayout) findViewById(R.id.llMedicationSetting5);

        llReminders = (LinearLayout) findViewById(R.id.llReminders);

        // Dopamine mode hides the dose-count and reminder blocks with GONE and shows exactly rows
        // 1 and 2.
        if(type.equals("dopamine")) {
            llDosesNumber.setVisibility(View.GONE);


            llMedicationSetting1.setVisibility(View.VISIBLE);
            llMedicationSetting2.setVisibility(View.VISIBLE);
            llMedicationSetting3.setVisibility(View.INVISIBLE);
            llMedicationSetting4.setVisibility(View.INVISIBLE);
            llMedicationSetting5.setVisibility(View.INVISIBLE);

            // Because the reminder block is hidden and setLayoutReminders is never called on this
            // path, swReminder stays null here.
            llReminders.setVisibility(View.GONE);

            setFirstLayoutTimeParameters();
            setSecondLayoutTimeParameters();

        } else { // DEPENDE DO NUMERO DE DOSES DEFINIDO NO SPINNER
            llDosesNumber.setVisibility(View.VISIBLE);

            llMedicationSetting1.setVisibility(View.VISIBLE);
            llMedicationSetting2.setVisibility(View.INVISIBLE);
            llMedicationSetting3.setVisibility(View.INVISIBLE);
            llMedicationSetting4.setVisibility(View.INVISIBLE);
            llMedicationSetting5.setVisibility(View.INVISIBLE);

            llReminders.setVisibility(View.VISIBLE);

            setFirstLayoutTimeParameters();
            // setLayoutDosesNumber installs the spinner listener, which sets up rows again each
            // time a count is selected.
            setLayoutDosesNumber();
            setLayoutReminders();
        }
    }

    /**
     * Fills the dose-count spinner from the doses_number array resource and maps each selected
     * position to a set of visible rows.
     */
    private void setLayoutDosesNumber() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llDosesNumber);
        linearLayout.setVisibility(View.VISIBLE);

        TextView tvDoseNumber = (TextView) findViewById(R.id.tvDoseNumber);
        tvDoseNumber.setText(getResources().getString(R.string.doses_number));
        Utilities.setFont(tvDoseNumber,
                "Montserrat-Light.ttf",
                MedicationInfoActivity.this);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);

        // The closed spinner uses the spinner item layout, and its open list uses
        // simple_spinner_dropdown.
        ArrayAdapter<CharSequence> adapter = MedicationInfoActivity.MyArrayAdapter.createFromResource(this,
                R.array.doses_number,
                R.layout.spinner);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position n shows rows 1 to n+1, so position 0 means one dose and position 4
                // means five; any other position changes nothing. Each branch reruns the setup of
                // every visible row, which reloads text from Preferences and so replaces times
                // changed on screen but not yet saved. Rows hidden here keep whatever text they
                // last had.
                if(position == 0) {
                    llMedicationSetting1.setVisibility(View.VISIBLE);
                    llMedicationSetting2.setVisibility(View.INVISIBLE);
                    llMedicationSetting3.setVisibility(View.INVISIBLE);
                    llMedicationSetting4.setVisibility(View.INVISIBLE);
                    llMedicationSetting5.setVisibility(View.INVISIBLE);
                    setFirstLayoutTimeParameters();
                }

                if(position == 1) {
                    llMedicationSetting1.setVisibility(View.VISIBLE);
                    llMedicationSetting2.setVisibility(View.VISIBLE);
                    llMedicationSetting3.setVisibility(View.INVISIBLE);
                    llMedicationSetting4.setVisibility(View.INVISIBLE);
                    llMedicationSetting5.setVisibility(View.INVISIBLE);
                    setFirstLayoutTimeParameters();
                    setSecondLayoutTimeParameters();
                }

                if(position == 2) {
                    llMedicationSetting1.setVisibility(View.VISIBLE);
                    llMedicationSetting2.setVisibility(View.VISIBLE);
                    llMedicationSetting3.setVisibility(View.VISIBLE);
                    llMedicationSetting4.setVisibility(View.INVISIBLE);
                    llMedicationSetting5.setVisibility(View.INVISIBLE);
                    setFirstLayoutTimeParameters();
                    setSecondLayoutTimeParameters();
                    setThirdLayoutTimeParameters();
                }

                if(position == 3) {
                    llMedicationSetting1.setVisibility(View.VISIBLE);
                    llMedicationSetting2.setVisibility(View.VISIBLE);
                    llMedicationSetting3.setVisibility(View.VISIBLE);
                    llMedicationSetting4.setVisibility(View.VISIBLE);
                    llMedicationSetting5.setVisibility(View.INVISIBLE);
                    setFirstLayoutTimeParameters();
                    setSecondLayoutTimeParameters();
                    setThirdLayoutTimeParameters();
                    setForthLayoutTimeParameters();
                }

                if(position == 4) {
                    llMedicationSetting1.setVisibility(View.VISIBLE);
                    llMedicationSetting2.setVisibility(View.VISIBLE);
                    llMedicationSetting3.setVisibility(View.VISIBLE);
                    llMedicationSetting4.setVisibility(View.VISIBLE);
                    llMedicationSetting5.setVisibility(View.VISIBLE);
                    setFirstLayoutTimeParameters();
                    setSecondLayoutTimeParameters();
                    setThirdLayoutTimeParameters();
                    setForthLayoutTimeParameters();
                    setFifthLayoutTimeParameters();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });
    }

    /**
     * Sets up row 1. It labels the row by mode, binds the tvHours1 and tvMinutes1 fields so Save
     * can read them, loads the stored time and wires the minus and plus listeners. Calling it
     * again replaces the earlier listeners, since a view holds a single click listener.
     */
    private void setFirstLayoutTimeParameters() {
        TextView tvTimeSetting = (TextView) findViewById(R.id.tvTimeSetting1);
        if(type.equals("dopamine"))
            tvTimeSetting.setText(getResources().getString(R.string.start_time_pump));
        else
            tvTimeSetting.setText(getResources().getString(R.string.dose1));
        tvHours1 = (TextView) findViewById(R.id.tvHours1);
        tvMinutes1 = (TextView) findViewById(R.id.tvMinutes1);
        ImageButton imageButtonLess = (ImageButton) findViewById(R.id.ibLess1);
        ImageButton imageButtonMore = (ImageButton) findViewById(R.id.ibMore1);

        String time;

        // Dopamine mode reads the pump start time; pills mode reads dose 1.
        if(type.equals("dopamine"))
            time = preferences.getMedicationDuodopaStart();
        else
            time = preferences.getMedicationPillsDose1();

        // An empty stored value shows "00:00". Otherwise the value must contain a colon, as the
        // "HH:MM" written by Save does, or reading index 1 below fails. For example, "21:40"
        // splits into "21" and "40".
        if(time.equals("")) {
            tvHours1.setText("00");
            tvMinutes1.setText("00");
        } else {
            String []timeHoursAndMinutes = time.split(":");
            tvHours1.setText(timeHoursAndMinutes[0]);
            tvMinutes1.setText(timeHoursAndMinutes[1]);
        }

        Utilities.setFont(tvTimeSetting, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvHours1, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvMinutes1, "Montserrat-Light.ttf", this);

        imageButtonLess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Works in minutes since midnight: "01" and "20" give 80, so one press shows
                // "01:15".
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours1,
                        MedicationInfoActivity.this.tvMinutes1);

                if(current >= 5)
                    current = current - 5;
                // Pressing at 00:00 wraps back to the last 5-minute step of the day, 1435, shown
                // as "23:55". From 00:05, 5 - 5 = 0, which shows as "00:00".
                // Values from 1 to 4, such as 00:03, pass both checks and stay as they are.
                else if(current == 0)
                    current = 1435;

                // Splits minutes back into hours and remainder by integer division. For 1435 that
                // gives 23 hours and 1435 - 1380 = 55 minutes, shown as "23:55".
                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                // Pads single digits to two, so 7 becomes "07". The text must stay numeric so that
                // getCurrentDuration can parse it on the next press.
                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                MedicationInfoActivity.this.tvHours1.setText(strHours);
                MedicationInfoActivity.this.tvMinutes1.setText(strMinutes);
            }
        });

        imageButtonMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours1,
                        MedicationInfoActivity.this.tvMinutes1);

                // Steps forward five minutes while the value is at most 1435 (23:55); 1435 itself
                // becomes 1440. Values from 1436 to 1439, such as a stored "23:57", stay
                // unchanged.
                if(current <= 1435)
                    current = current + 5;
                if(current == 0)
                    current = 0;

                // For 1440 this gives 24 hours and 0 minutes.
                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                // Wraps 24 hours back to midnight, so pressing plus at 23:55 shows "00:00" rather
                // than "24:00".
                if(tempHours == 24)
                    strHours = "00";

                MedicationInfoActivity.this.tvHours1.setText(strHours);
                MedicationInfoActivity.this.tvMinutes1.setText(strMinutes);
            }
        });
    }

    /**
     * Sets up row 2 in the same way as row 1. In dopamine mode it is the pump end time, otherwise
     * dose 2. It is first called by setLayoutsVisibility in dopamine mode, or by the spinner once
     * two or more doses are picked; that first call is when tvHours2 stops being null.
     */
    private void setSecondLayoutTimeParameters() {
        TextView tvTimeSetting = (TextView) findViewById(R.id.tvTimeSetting2);
        if(type.equals("dopamine"))
            tvTimeSetting.setText(getResources().getString(R.string.end_time_pump));
        else
            tvTimeSetting.setText(getResources().getString(R.string.dose2));
        tvHours2 = (TextView) findViewById(R.id.tvHours2);
        tvMinutes2 = (TextView) findViewById(R.id.tvMinutes2);
        ImageButton imageButtonLess = (ImageButton) findViewById(R.id.ibLess2);
        ImageButton imageButtonMore = (ImageButton) findViewById(R.id.ibMore2);

        String time;

        if(type.equals("dopamine"))
            time = preferences.getMedicationDuodopaEnd();
        else
            time = preferences.getMedicationPillsDose2();

        // Same empty-or-split loading as row 1, so a stored value without a colon fails here too.
        if(time.equals("")) {
            tvHours2.setText("00");
            tvMinutes2.setText("00");
        } else {
            String []timeHoursAndMinutes = time.split(":");
            tvHours2.setText(timeHoursAndMinutes[0]);
            tvMinutes2.setText(timeHoursAndMinutes[1]);
        }

        Utilities.setFont(tvTimeSetting, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvHours2, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvMinutes2, "Montserrat-Light.ttf", this);

        imageButtonLess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours2,
                        MedicationInfoActivity.this.tvMinutes2);

                // Same backward wrap as row 1: 00:05 goes to 00:00, 00:00 goes to 23:55.
                if(current >= 5)
                    current = current - 5;
                else if(current == 0)
                    current = 1435;

                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                MedicationInfoActivity.this.tvHours2.setText(strHours);
                MedicationInfoActivity.this.tvMinutes2.setText(strMinutes);
            }
        });

        imageButtonMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same forward step and midnight wrap as row 1: 23:50 goes to 23:55, and 23:55
                // goes to 00:00.
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours2,
                        MedicationInfoActivity.this.tvMinutes2);

                if(current <= 1435)
                    current = current + 5;
                if(current == 0)
                    current = 0;

                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                if(tempHours == 24)
                    strHours = "00";

                MedicationInfoActivity.this.tvHours2.setText(strHours);
                MedicationInfoActivity.this.tvMinutes2.setText(strMinutes);
            }
        });
    }

    /**
     * Sets up row 3, which only appears in pills mode. Its only caller is the spinner, at
     * positions 2 to 4, so its label and stored key do not depend on type.
     */
    private void setThirdLayoutTimeParameters() {
        TextView tvTimeSetting = (TextView) findViewById(R.id.tvTimeSetting3);
        tvTimeSetting.setText(getResources().getString(R.string.dose3));
        tvHours3 = (TextView) findViewById(R.id.tvHours3);
        tvMinutes3 = (TextView) findViewById(R.id.tvMinutes3);
        ImageButton imageButtonLess = (ImageButton) findViewById(R.id.ibLess3);
        ImageButton imageButtonMore = (ImageButton) findViewById(R.id.ibMore3);

        String time = preferences.getMedicationPillsDose3();

        // Same empty-or-split loading as row 1.
        if(time.equals("")) {
            tvHours3.setText("00");
            tvMinutes3.setText("00");
        } else {
            String []timeHoursAndMinutes = time.split(":");
            tvHours3.setText(timeHoursAndMinutes[0]);
            tvMinutes3.setText(timeHoursAndMinutes[1]);
        }

        Utilities.setFont(tvTimeSetting, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvHours3, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvMinutes3, "Montserrat-Light.ttf", this);

        imageButtonLess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours3,
                        MedicationInfoActivity.this.tvMinutes3);

                // Same backward wrap as row 1: 00:05 goes to 00:00, 00:00 goes to 23:55.
                if(current >= 5)
                    current = current - 5;
                else if(current == 0)
                    current = 1435;

                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                MedicationInfoActivity.this.tvHours3.setText(strHours);
                MedicationInfoActivity.this.tvMinutes3.setText(strMinutes);
            }
        });

        imageButtonMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same forward step and midnight wrap as row 1.
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours3,
                        MedicationInfoActivity.this.tvMinutes3);

                if(current <= 1435)
                    current = current + 5;
                if(current == 0)
                    current = 0;

                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                if(tempHours == 24)
                    strHours = "00";

                MedicationInfoActivity.this.tvHours3.setText(strHours);
                MedicationInfoActivity.this.tvMinutes3.setText(strMinutes);
            }
        });
    }

    /**
     * Sets up row 4 when the spinner picks four or five doses, binding tvHours4 and tvMinutes4 for
     * Save.
     */
    private void setForthLayoutTimeParameters() {
        TextView tvTimeSetting = (TextView) findViewById(R.id.tvTimeSetting4);
        tvTimeSetting.setText(getResources().getString(R.string.dose4));
        tvHours4 = (TextView) findViewById(R.id.tvHours4);
        tvMinutes4 = (TextView) findViewById(R.id.tvMinutes4);
        ImageButton imageButtonLess = (ImageButton) findViewById(R.id.ibLess4);
        ImageButton imageButtonMore = (ImageButton) findViewById(R.id.ibMore4);

        String time;

        if(type.equals("dopamine"))
            time = preferences.getMedicationDuodopaStart();
        else
            time = preferences.getMedicationPillsDose4();

        // Same empty-or-split loading as row 1.
        if(time.equals("")) {
            tvHours4.setText("00");
            tvMinutes4.setText("00");
        } else {
            String []timeHoursAndMinutes = time.split(":");
            tvHours4.setText(timeHoursAndMinutes[0]);
            tvMinutes4.setText(timeHoursAndMinutes[1]);
        }

        Utilities.setFont(tvTimeSetting, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvHours4, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvMinutes4, "Montserrat-Light.ttf", this);

        imageButtonLess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours4,
                        MedicationInfoActivity.this.tvMinutes4);

                // Same backward wrap as row 1: 00:05 goes to 00:00, 00:00 goes to 23:55.
                if(current >= 5)
                    current = current - 5;
                else if(current == 0)
                    current = 1435;

                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                MedicationInfoActivity.this.tvHours4.setText(strHours);
                MedicationInfoActivity.this.tvMinutes4.setText(strMinutes);
            }
        });

        imageButtonMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same forward step and midnight wrap as row 1.
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours4,
                        MedicationInfoActivity.this.tvMinutes4);

                if(current <= 1435)
                    current = current + 5;
                if(current == 0)
                    current = 0;

                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                if(tempHours == 24)
                    strHours = "00";

                MedicationInfoActivity.this.tvHours4.setText(strHours);
                MedicationInfoActivity.this.tvMinutes4.setText(strMinutes);
            }
        });
    }

    /**
     * Sets up row 5, which is reached only at spinner position 4, the five-dose choice.
     */
    private void setFifthLayoutTimeParameters() {
        TextView tvTimeSetting = (TextView) findViewById(R.id.tvTimeSetting5);
        tvTimeSetting.setText(getResources().getString(R.string.dose5));
        tvHours5 = (TextView) findViewById(R.id.tvHours5);
        tvMinutes5 = (TextView) findViewById(R.id.tvMinutes5);
        ImageButton imageButtonLess = (ImageButton) findViewById(R.id.ibLess5);
        ImageButton imageButtonMore = (ImageButton) findViewById(R.id.ibMore5);

        String time = preferences.getMedicationPillsDose5();

        // Same empty-or-split loading as row 1.
        if(time.equals("")) {
            tvHours5.setText("00");
            tvMinutes5.setText("00");
        } else {
            String []timeHoursAndMinutes = time.split(":");
            tvHours5.setText(timeHoursAndMinutes[0]);
            tvMinutes5.setText(timeHoursAndMinutes[1]);
        }

        Utilities.setFont(tvTimeSetting, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvHours5, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvMinutes5, "Montserrat-Light.ttf", this);

        imageButtonLess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours5,
                        MedicationInfoActivity.this.tvMinutes5);

                // Same backward wrap as row 1: 00:05 goes to 00:00, 00:00 goes to 23:55.
                if(current >= 5)
                    current = current - 5;
                else if(current == 0)
                    current = 1435;

                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                MedicationInfoActivity.this.tvHours5.setText(strHours);
                MedicationInfoActivity.this.tvMinutes5.setText(strMinutes);
            }
        });

        imageButtonMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same forward step and midnight wrap as row 1.
                Integer current = getCurrentDuration(MedicationInfoActivity.this.tvHours5,
                        MedicationInfoActivity.this.tvMinutes5);

                if(current <= 1435)
                    current = current + 5;
                if(current == 0)
                    current = 0;

                Integer tempHours = current/60;
                Integer tempMinutes = current - tempHours*60;

                String strHours = (tempHours < 10) ? "0"+tempHours : String.valueOf(tempHours);
                String strMinutes = (tempMinutes < 10) ? "0"+tempMinutes : String.valueOf(tempMinutes);

                if(tempHours == 24)
                    strHours = "00";

                MedicationInfoActivity.this.tvHours5.setText(strHours);
                MedicationInfoActivity.this.tvMinutes5.setText(strMinutes);
            }
        });
    }

    /**
     * Labels and binds the reminder switch and sets it from the stored flag. Save writes the
     * switch state back only on the pills path.
     */
    private void setLayoutReminders() {
        TextView textView = (TextView) findViewById(R.id.tvReminder);
        textView.setText(getResources().getString(R.string.remind_medication));

        Utilities.setFont(textView, "Montserrat-Light.ttf", this);

        swReminder = (Switch) findViewById(R.id.swReminders);
        swReminder.setChecked(preferences.getMedicationPillsReminders());
    }

    /**
     * Converts the two views to minutes since midnight: "23" and "55" give 23 * 60 + 55 = 1435.
     * Integer.valueOf accepts leading zeros such as "08" but throws NumberFormatException on empty
     * or non-numeric text. The setup methods fill each view with "00" or a stored part before any
     * button can be pressed.
     */
    private int getCurrentDuration(TextView tvHours, TextView tvMinutes) {
        Integer hours = Integer.valueOf(tvHours.getText().toString());
        Integer minutes = Integer.valueOf(tvMinutes.getText().toString());
        Integer duration = hours * 60 + minutes;

        return duration;
    }

    /**
     * The order matters here. The type must be read and Preferences created before
     * setLayoutsVisibility, because every row setup compares type and reads stored times; moving
     * either step later would throw on the first row.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_medication_info);

        checkMedicationType();

        preferences = new Preferences(this);

        setLayoutsVisibility();

        /*
        * Back button
        * */
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        /*
        * Save button
        * */
        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setVisibility(View.VISIBLE);
        buttonSave.setText(R.string.save);
        Utilities.setFont(buttonSave, "Montserrat-Light.ttf", this);

        // Both buttons share this activity's onClick, which dispatches on the view id.
        buttonBack.setOnClickListener(this);
        buttonSave.setOnClickListener(this);

    }

    /**
     * The onDestroy, onResume and onPause overrides only call the superclass and add no behaviour
     * of their own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * After the superclass handling, it shuts down the inherited speak field and stops the
     * inherited tones field when they are non-null. It then starts MedicationActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, which clears any activities above an existing MedicationActivity in
     * the task, and passes "EXIT" set to true. The on-screen Back button sends neither the flag
     * nor the extra.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(speak != null)
            speak.shutdown();
        if(tones != null)
            tones.stopTone();

        Intent intent = new Intent(getApplicationContext(), MedicationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    /**
     * Array adapter that applies Montserrat-Light from the app's fonts asset folder to every row
     * it returns. Both overrides cast the row to TextView, so the item layout must have a TextView
     * root or the cast throws ClassCastException.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        /**
         * Here type is the item layout resource id passed to ArrayAdapter, not the medication type
         * field.
         */
        public MyArrayAdapter(Context context, int type) {

            super(context, type);

        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {

            TextView text = (TextView) super.getView(position, convertView, parent);
            // createFromAsset loads the typeface again for every row it returns.
            text.setTypeface(Typeface.createFromAsset(MedicationInfoActivity.this.getAssets(), "fonts/Montserrat-Light.ttf"));
            return text;

        }

        /**
         * Applies the same font to each row of the open spinner list.
         */
        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {

            TextView text = (TextView) super.getView(position, convertView, parent);
            text.setTypeface(Typeface.createFromAsset(MedicationInfoActivity.this.getAssets(), "fonts/Montserrat-Light.ttf"));
            return text;

        }

    }
}
