/*
 * Binds one user's list of monthly payment records to grid cells and lets each cell be marked paid
 * through a dialog. getView fills a recycled cell from a SampleViewNextYear entry, and tapping its
 * check mark opens a dialog with day and month spinners, an amount field and an SMS option.
 * Confirming writes the record to main5Activity's databaseCalenderPRO, stores the amount as the
 * tab's default, refreshes the activity and may speak a summary or open an SMS app. The chosen
 * day, month and formatted date live in adapter fields shared by every cell's dialog, so a new
 * dialog starts from the last choice.
 */
package com.brivotec.checklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class GridViewAdapterNextYear extends BaseAdapter {

    private final Context context;
    private final Main5Activity main5Activity;
    private final ArrayList<SampleViewNextYear> list;
    private final LayoutInflater inflater;
    /**
     * Index of the user in myDbPRO; it supplies the name and contact and is the base of each
     * cell's database slot.
     */
    private final int userPosition;
    private final String currency_symbol;
    private final int year;
    /**
     * Amount preference key, one per activity tab, so each tab remembers its own last entered
     * amount.
     */
    private final String key;

    /**
     * Date state starts at today, and every dialog of this adapter reads and rewrites it. A second
     * dialog therefore opens on the day and month picked in the previous one.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault());
    /**
     * Until a spinner listener runs, this holds today's date, formatted with the same pattern used
     * for saved dates.
     */
    private String formattedDate = df.format(calendar.getTime());
    private int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    private int monthIndex = calendar.get(Calendar.MONTH);

    GridViewAdapterNextYear(Context context, ArrayList<SampleViewNextYear> list, int userPosition, Main5Activity main5Activity,
                        String currency_symbol, int year){
        this.context = context;
        this.list = list;
        this.userPosition = userPosition;
        this.main5Activity = main5Activity;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currency_symbol = currency_symbol;
        this.year = year;

        // Reads main5Activity.tab once, so the key is fixed for the adapter's lifetime.
        key = "fees_"+main5Activity.tab;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change if the list is reordered.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyViewHolderGrid2 holder;

        // A recycled cell keeps its holder in the tag, which avoids repeated findViewById calls;
        // every field is then rebound below, because a reused view still shows the previous item.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.sample_grid_month, parent, false);

            holder = new MyViewHolderGrid2(convertView);
            convertView.setTag(holder);
        }
        else{
            holder = (MyViewHolderGrid2) convertView.getTag();
        }

        holder.month_name.setText(list.get(position).month);
        // Only the value 1 counts as paid; any other isPaid value shows the cell unchecked.
        holder.checkedTextView.setChecked(list.get(position).isPaid   == 1);
        holder.checkedTextView.setText(list.get(position).date);
        holder.paid_amount.setText(String.format("amt. %s%s",
                currency_symbol, list.get(position).amount));

        holder.checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips at once as feedback; CANCEL restores it, and the value after the
                // flip decides below whether the stored amount is loaded.
                holder.checkedTextView.toggle();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final View customView = inflater.inflate(R.layout.gridview_item_click,null);

                final TextInputEditText editText_amount = customView.findViewById(R.id.editText_paid_amount);
                final CheckedTextView checkedTv_sms_update = customView.findViewById(R.id.checkbox_sms_update);
                TextView nameText = customView.findViewById(R.id.textView_name_month);
                TextInputLayout layout = customView.findViewById(R.id.textInput_paidAmount);
                TextView yearTextView = customView.findViewById(R.id.tv_date_myr);

                yearTextView.setText(String.format(Locale.getDefault(), "/ %d", year));
                // spinners
                final Spinner daySpinner = customView.findViewById(R.id.spinner_grid_day);
                final Spinner monthSpinner = customView.findViewById(R.id.spinner_grid_month);

                String[] days = context.getResources().getStringArray(R.array.date_list);
                String[] months = context.getResources().getStringArray(R.array.months_index);

                ArrayAdapter<String> day_adapter = new ArrayAdapter<String>(context,
                        R.layout.support_simple_spinner_dropdown_item, days);

                ArrayAdapter<String> month_adapter = new ArrayAdapter<String>(context,
                        R.layout.support_simple_spinner_dropdown_item, months);

                daySpinner.setAdapter(day_adapter);
                monthSpinner.setAdapter(month_adapter);

                // Spinner indexes start at 0 while days start at 1, so day 15 selects index 14.
                daySpinner.setSelection(dayOfMonth - 1);
                monthSpinner.setSelection(monthIndex);

                daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Converts back to a 1-based day.
                        dayOfMonth = pos + 1;

                        Calendar calendar = Calendar.getInstance();
                        // A day past the month's end becomes the month's last day. For example,
                        // day 31 with month index 1 becomes the last day of February.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.MONTH, monthIndex);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        // This string is what UPDATE writes, so the date saved is whatever the
                        // spinners last produced.
                        formattedDate = df.format(calendar.getTime());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // The month index is 0-based, matching Calendar.MONTH directly.
                        monthIndex = pos;

                        Calendar calendar = Calendar.getInstance();
                        // Setting the day to 1 before the month stops lenient rollover: on 31
                        // January, setting MONTH to 1 alone would read as 31 February and resolve
                        // into early March, and getActualMaximum would then measure March.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.MONTH, monthIndex);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        formattedDate = df.format(calendar.getTime());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                // Title text, such as "Name > month", built from the user's stored name and this
                // cell's month.
                final String formattedName = String.format("%s > %s",
                        main5Activity.myDbPRO.getName(userPosition), list.get(position).month);

                nameText.setText(formattedName);

                try {
                    layout.setHint("Paid amount (" + currency_symbol + ")");
                }
                catch (Exception ignored){}

                // One-element array so the inner click listener can change the flag that UPDATE
                // later reads.
                final boolean[] isChecked_sms = {false};

                // just to check if message should be sent (to update)
                String sendSms_status = Main6Activity.getDefaults("sms", "0", context);

                // The "sms" preference pre-ticks the SMS option when it is "1"; otherwise the box
                // starts unticked.
                if (sendSms_status.equals("1")){
                    checkedTv_sms_update.setChecked(true);
                    isChecked_sms[0] = true;
                }

                checkedTv_sms_update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CheckedTextView does not toggle itself on click, so the handler flips it
                        // and copies the new state.
                        checkedTv_sms_update.toggle();

                        isChecked_sms[0] = checkedTv_sms_update.isChecked();
                    }
                });

                // Prefills the tab's last saved amount, if any.
                String default_text = Main6Activity.getDefaults(key, null, context);
                if (default_text != null) editText_amount.setText(default_text);

                // Captured after the toggle: false means the cell was paid before the tap.
                final boolean checked = holder.checkedTextView.isChecked();

                // Database slot for this cell: userPosition 2 and position 3 give 2 * 36 + 24 + 3
                // = 99.
                final int pos = userPosition * 36 + 24 + position;

                // For an already paid cell, the stored amount replaces the tab default in the
                // field.
                if (!checked) {
                    // get previous record, to show in the amount's editText
                    String amount = main5Activity.databaseCalenderPRO.getAmount(pos);
                    editText_amount.setText(amount);
                }

                builder.setView(customView);
                builder.setCancelable(false).setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isUpdate;
                        dialog.dismiss();

                        // put this in default too
                        final String amount_user = String.valueOf(editText_amount.getText());
                        // The entered text becomes the tab default before the write, even if the
                        // write then fails.
                        Main6Activity.setDefaults(key, amount_user ,context);

                        // Always saves the record as paid (1), with the spinner date and the
                        // entered amount; the result decides all feedback below.
                        isUpdate = main5Activity.databaseCalenderPRO.updateData(pos, 1,
                                formattedDate, amount_user);

                        if (isUpdate) {
                            // update adapter list items as well
                            main5Activity.refreshAdapter(1);
                            Toast.makeText(context, "Payment data updated successfully",
                                    Toast.LENGTH_SHORT).show();

                            String text_onSound = Main6Activity.getDefaults("sound", "0", context);

                            // Speech happens only when the "sound" preference is "1";
                            // onSpeakListener is called directly, so it must be set through
                            // SetOnSpeakListener first.
                            if (text_onSound.equals("1")){
                                String speak = "payment data of " + main5Activity.myDbPRO.getName(userPosition) +
                                        " has been updated. paid amount " + amount_user +  currency_symbol;

                                onSpeakListener.OnSpeak(speak);
                            }
                        }

                        // The SMS prompt follows the checkbox, and only after the update succeeded.
                        if (isUpdate && isChecked_sms[0]) {

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                            dialogBuilder.setCancelable(false);

                            dialogBuilder.setTitle("Confirmation SMS")
                                    .setIcon(R.drawable.ic_perm_phone_msg_black_24dp)
                                    .setMessage("A confirmation SMS will be sent to " + main5Activity.myDbPRO.getName(userPosition) +
                                            " (" + main5Activity.myDbPRO.getContact(userPosition) + "),"
                                        + " regarding the payment update.")
                                    .setPositiveButton("SEND SMS", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            final String default_message = context.getResources().
                                                    getString(R.string.default_sms_msg);

                                            // put default message here.
                                            String message = Main6Activity.getDefaults("default_sms_msg",
                                                    default_message, context);

                                            // Placeholders are replaced literally; for example
                                            // [PAID_MONTH-YEAR] becomes this cell's month, a dash
                                            // and the adapter's year, and [AMOUNT_PAID] puts the
                                            // currency symbol before the amount.
                                            message = message.replace("[USER_NAME]", main5Activity.myDbPRO.getName(userPosition));
                                            message = message.replace("[PAID_MONTH-YEAR]", list.get(position).month + "-" + year);
                                            message = message.replace("[AMOUNT_PAID]", currency_symbol + amount_user);
                                            message = message.replace("[ORGANISATION_NAME]", Main6Activity.getDefaults("organisation",
                                                    "Payment Checklist app", context));

                                            // sending message
                                            String number = main5Activity.myDbPRO.getContact(userPosition).trim();

                                            // ACTION_SENDTO with an sms: URI opens a messaging app
                                            // with the text prefilled, not a send without the
                                            // user.
                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                                            intent.setData(Uri.parse("sms:" + number));
                                            intent.putExtra("sms_body", message);

                                            // startActivity throws when no app handles the intent,
                                            // and the catch reports that with a toast.
                                            try {
                                                main5Activity.startActivity(intent);
                                            }
                                            catch (Exception e){
                                                Toast.makeText(context, "couldn't find a default sms handling app",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton("DON'T SEND", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Toast.makeText(context, "SMS request cancelled!", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .create().show();
                        }
                    }
                }).setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Undoes the toggle from the tap, so the cell shows its state from before
                        // the dialog.
                        holder.checkedTextView.setChecked(!checked);
                    }
                }).create().show();

            }
        });

        return convertView;
    }

    /**
     * Holds the three views of one grid cell, looked up once when the cell is inflated.
     */
    static
    class MyViewHolderGrid2 {

        TextView month_name, paid_amount;
        CheckedTextView checkedTextView;

        MyViewHolderGrid2(View view){
            month_name = view.findViewById(R.id.month_name);
            checkedTextView = view.findViewById(R.id.checkbox_month);
            paid_amount = view.findViewById(R.id.tv_paid_amount);
        }
    }

    /**
     * Receives the spoken summary after a successful update; it stays null until
     * SetOnSpeakListener is called.
     */
    private GridViewAdapter.OnSpeakListener onSpeakListener;

    public void SetOnSpeakListener(GridViewAdapter.OnSpeakListener listener) {
        onSpeakListener = listener;
    }

    interface OnSpeakListener{
        void OnSpeak(String message);
    }
}
