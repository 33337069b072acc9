/*
 * Binds one person's month cells into a grid, each showing the month name, a paid check, a date
 * and an amount. Tapping a cell flips its check and opens an edit dialog. The dialog's day and
 * month spinners start at today and pre-fill an amount, either the one last saved for this tab or
 * the stored one. UPDATE writes the paid flag, the chosen date and the amount to the activity's
 * calendar store, then refreshes the activity. It can also speak a message through OnSpeakListener
 * and offer a confirmation SMS. formattedDate, dayOfMonth and monthIndex belong to the adapter, so
 * every dialog starts from the last spinner choice made in any cell.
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

public class GridViewAdapter extends BaseAdapter {

    /**
     * userPosition is the person's record index; YEAR is used for every date and for the SMS text.
     */
    private final int userPosition, YEAR;
    private final Context context;
    private final ArrayList<SampleView> list;
    private final LayoutInflater inflater;
    private final String currency_symbol;
    private final Main5Activity main5Activity;
    /**
     * A preference key such as "fees_" plus the activity's tab, holding the last amount entered in
     * this tab.
     */
    private final String key;
    /**
     * Starts as today's date in the day, short month name and two-digit year pattern, and is
     * replaced whenever a spinner changes.
     */
    private String formattedDate;
    private int dayOfMonth;
    private int monthIndex;

    private OnSpeakListener onSpeakListener;
    private final Calendar calendar = Calendar.getInstance();
    private final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault());

    /**
     * Must be called before a paid update with sound enabled, because speaking calls
     * onSpeakListener directly.
     */
    public void SetOnSpeakListener(OnSpeakListener onSpeakListener) {
        this.onSpeakListener = onSpeakListener;
    }

    GridViewAdapter(Context context, ArrayList<SampleView> list, int userPosition, Main5Activity main5Activity, String currency_symbol, int YEAR) {

        // formatted date
        formattedDate = df.format(calendar.getTime());
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        monthIndex = calendar.get(Calendar.MONTH);

        this.context = context;
        this.list = list;
        this.userPosition = userPosition;
        this.main5Activity = main5Activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.currency_symbol = currency_symbol;
        this.YEAR = YEAR;
        key = "fees_"+main5Activity.tab;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final MyViewHolderGrid1 holder;

        // Recycled cells reuse the holder stored in their tag instead of looking up their views
        // again.
        if(view == null){

            view = inflater.inflate(R.layout.sample_grid_month, viewGroup, false);
            holder = new MyViewHolderGrid1(view);
            view.setTag(holder);
        }else{

            holder = (MyViewHolderGrid1) view.getTag();
        }

        holder.month_name.setText(list.get(position).month);

        // A stored isPaid of 1 shows the cell as checked; any other value leaves it unchecked.
        holder.checkedTextView.setChecked(list.get(position).isPaid == 1);
        holder.checkedTextView.setText(list.get(position).date);
        holder.paid_amount.setText(String.format("amt. %s%s", currency_symbol, list.get(position).amount));

        // Set again on every bind, so the listener captures this cell's position and holder.
        holder.checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is flipped at once; CANCEL flips it back, and UPDATE leaves it as it
                // is.
                holder.checkedTextView.toggle();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View custom_view = inflater.inflate(R.layout.gridview_item_click, null);

                final TextInputEditText editText_amount = custom_view.findViewById(R.id.editText_paid_amount);
                final CheckedTextView checkedTv_sms_update = custom_view.findViewById(R.id.checkbox_sms_update);
                final TextView tv_name_month = custom_view.findViewById(R.id.textView_name_month);
                TextInputLayout textInput_paidAmount = custom_view.findViewById(R.id.textInput_paidAmount);
                TextView tv_date_myr = custom_view.findViewById(R.id.tv_date_myr);
                // Only day and month can be chosen; the year is fixed to YEAR and shown beside the
                // spinners.
                tv_date_myr.setText(String.format(Locale.getDefault(), "/ %d", YEAR));
                Spinner spinnerDate = custom_view.findViewById(R.id.spinner_grid_day);
                Spinner spinnerMonth = custom_view.findViewById(R.id.spinner_grid_month);

                String[] date_array = context.getResources().getStringArray(R.array.date_list);
                String[] months_array = context.getResources().getStringArray(R.array.months_index);

                ArrayAdapter<String> date_adapter = new ArrayAdapter<>(context,R.layout.support_simple_spinner_dropdown_item, date_array);
                ArrayAdapter<String> month_adapter = new ArrayAdapter<>(context,R.layout.support_simple_spinner_dropdown_item, months_array);

                spinnerDate.setAdapter(date_adapter);
                spinnerMonth.setAdapter(month_adapter);

                // current day
                spinnerDate.setSelection(dayOfMonth - 1);
                // current month
                spinnerMonth.setSelection(monthIndex);

                spinnerDate.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        dayOfMonth = i+1;
                        Calendar calendar1 = Calendar.getInstance();
                        // A day that does not exist in the chosen month becomes the month's
                        // last day. For example, day 31 in a 30-day month becomes the 30th.
                        calendar1.set(Calendar.DAY_OF_MONTH, 1);
                        calendar1.set(Calendar.MONTH, monthIndex);
                        calendar1.set(Calendar.YEAR, YEAR);
                        calendar1.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, calendar1.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        formattedDate = df.format(calendar1.getTime());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        monthIndex = i;
                        Calendar calendar2 = Calendar.getInstance();
                        // Day 1 is set before the month so that today's day cannot roll over into
                        // the next month. For example, on the 31st, day 31 in a 30-day month would
                        // otherwise become day 1 of the following month. The chosen day is then
                        // clamped, so day 31 with a 28-day February gives the 28th.
                        calendar2.set(Calendar.DAY_OF_MONTH, 1);
                        calendar2.set(Calendar.MONTH, monthIndex);
                        calendar2.set(Calendar.YEAR, YEAR);
                        calendar2.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        formattedDate = df.format(calendar2.getTime());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                // here is the custom value to edit -> person's name + month that's been selected by a user to modify
                tv_name_month.setText(String.format("%s > %s", main5Activity.myDbPRO.getName(userPosition), list.get(position).month));

                try{
                    textInput_paidAmount.setHint("Paid amount ("+currency_symbol+")");
                }catch (Exception ignored){
                }

                // A one-element array lets the inner click listener change a value that the
                // enclosing code captures as final.
                final boolean[] isChecked_sms = {false};

                // The SMS checkbox starts checked only when the "sms" preference is "1".
                String smsEnableDisable = Main6Activity.getDefaults("sms","0", context);
                if(smsEnableDisable.equals("1")){
                    checkedTv_sms_update.setChecked(true);
                    isChecked_sms[0] = true;
                }

                checkedTv_sms_update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkedTv_sms_update.toggle();

                        isChecked_sms[0] = checkedTv_sms_update.isChecked();
                    }
                });

                // Pre-fills the last amount saved for this tab, if there is one.
                String temp_value = Main6Activity.getDefaults(key,null, context);
                if(temp_value != null){
                    editText_amount.setText(temp_value);
                }

                // Read after the toggle, so false means the cell was paid before the tap. Such a
                // cell gets its stored amount, overwriting the saved one.
                final boolean isChecked = holder.checkedTextView.isChecked();
                // For example, userPosition 2 and cell 3 give the calendar row 2*36 + 12 + 3 = 87.
                final int position_pro = userPosition*36 + 12 + position;

                if(!isChecked) {
                    String amount_this_month = main5Activity.databaseCalenderPRO.getAmount(position_pro);
                    editText_amount.setText(amount_this_month);
                }

                builder.setView(custom_view);

                builder.setCancelable(false)
                        .setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                String paid_amount = String.valueOf(editText_amount.getText());
                                // Saved before the write, so the next dialog in this tab pre-fills
                                // it even if the update fails.
                                Main6Activity.setDefaults(key,paid_amount,context);

                                // Always writes a paid flag of 1 with the current formattedDate,
                                // whatever the cell's check shows.
                                boolean result = main5Activity.databaseCalenderPRO.updateData(position_pro, 1, formattedDate, paid_amount);
                                if(result){
                                    main5Activity.refreshAdapter(0);
                                    main5Activity.updatePayment_PRO(userPosition);
                                    Toast.makeText(context,"Payment data updated successfully", Toast.LENGTH_SHORT).show();

                                    // Speech happens only after a successful update and when the
                                    // "sound" preference is "1".
                                    String soundEnableDisable = Main6Activity.getDefaults("sound","0", context);
                                    if(soundEnableDisable.equals("1")){
                                        String speak = "payment data of " + main5Activity.myDbPRO.getName(userPosition) + " has been updated. paid amount " + paid_amount + currency_symbol;
                                        onSpeakListener.OnSpeak(speak);
                                    }
                                }

                                // The SMS prompt follows the checkbox, and only after the update
                                // succeeded.
                                if(result && isChecked_sms[0]){

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);

                                    builder.setTitle("Confirmation SMS").setIcon(R.drawable.ic_perm_phone_msg_black_24dp).setMessage("A confirmation SMS will be sent to "+main5Activity.myDbPRO.getName(userPosition)+" ("+main5Activity.myDbPRO.getContact(userPosition)+"), regarding the payment update.").setPositiveButton("SEND SMS", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();

                                            // Placeholders are filled in turn. For example,
                                            // "[PAID_MONTH-YEAR]" becomes the cell's month, a dash
                                            // and YEAR, and "[AMOUNT_PAID]" becomes the symbol
                                            // followed by the amount.
                                            String default_sms_msg = Main6Activity.getDefaults("default_sms_msg", context.getResources().getString(R.string.default_sms_msg), context);
                                            String updated_sms_msg = default_sms_msg.replace("[USER_NAME]",main5Activity.myDbPRO.getName(userPosition))
                                                    .replace("[PAID_MONTH-YEAR]",list.get(position).month+"-"+YEAR)
                                                    .replace("[AMOUNT_PAID]",currency_symbol+paid_amount)
                                                    .replace("[ORGANISATION_NAME]",Main6Activity.getDefaults("organisation", "Payment Checklist app", context));
                                            String contact_no = main5Activity.myDbPRO.getContact(userPosition).trim();

                                            // ACTION_SENDTO with an "sms:" URI hands the number
                                            // and the "sms_body" text to an SMS app; when none can
                                            // start it, a toast is shown instead.
                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                                            intent.setData(Uri.parse("sms:"+contact_no));
                                            intent.putExtra("sms_body",updated_sms_msg);
                                            try{
                                                main5Activity.startActivity(intent);
                                            }catch (Exception e){
                                                Toast.makeText(context,"couldn't find a default sms handling app",Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                                            .setNegativeButton("DON'T SEND", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    Toast.makeText(context,"SMS request cancelled!",Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                    builder.create().show();
                                }

                            }
                        })
                        .setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Restores the check to its state before the tap.
                                holder.checkedTextView.setChecked(!isChecked);
                            }
                        });

                builder.create().show();
            }
        });

        return view;
    }

    /**
     * Caches one cell's three views so binding does not repeat findViewById.
     */
    static class MyViewHolderGrid1 {

        TextView month_name;
        CheckedTextView checkedTextView;
        TextView paid_amount;

        MyViewHolderGrid1(View view){
            month_name = view.findViewById(R.id.month_name);
            checkedTextView = view.findViewById(R.id.checkbox_month);
            paid_amount = view.findViewById(R.id.tv_paid_amount);
        }
    }

    /**
     * Receives the text to speak after a successful paid update.
     */
    interface OnSpeakListener{
        void OnSpeak(String text);
    }
}
