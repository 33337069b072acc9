/*
 * Binds one grid cell per month of a previous year for the member at userPosition. Tapping a
 * cell's checkbox opens an edit dialog that writes a paid flag, date and amount through
 * main5Activity.databaseCalenderPRO. getView recycles cells through MyViewHolderGrid2 and attaches
 * a click listener that builds the dialog fresh on each tap. The date spinners write into the
 * adapter-wide fields dayOfMonth, monthIndex and formattedDate, so a date picked in one dialog is
 * preselected in the next. A successful UPDATE refreshes the activity, may speak a summary through
 * the listener set with SetOnSpeakListener, and can then offer to open an SMS app with a filled-in
 * message.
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

public class GridViewAdapterPrevYear extends BaseAdapter {
    private final Context context;
    private final ArrayList<SampleViewPrevYear> list;
    private final LayoutInflater inflater;
    private final Main5Activity main5Activity;
    private final String currency_symbol;
    /**
     * Preference key for the last entered amount, built once from main5Activity.tab in the
     * constructor, so a later change to tab does not alter it; it is read to prefill the dialog
     * and written on UPDATE.
     */
    private final String key;
    /**
     * Year shown in the dialog and used by both spinner listeners when they build formattedDate.
     */
    private final int YEAR;
    /**
     * Member index, used for the name and contact lookups and as the base of the database row
     * index in the dialog.
     */
    private final int userPosition;
    /**
     * Is set only through SetOnSpeakListener, and is called after a successful update when the
     * sound preference is "1".
     */
    private GridViewAdapter.OnSpeakListener onSpeakListener;

    interface OnSpeakListener {
        void OnSpeak(String data);
    }

    public void SetOnSpeakListener(GridViewAdapter.OnSpeakListener onSpeakListener) {
        this.onSpeakListener = onSpeakListener;
    }

    private final Calendar calendar = Calendar.getInstance();
    private final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault());
    /**
     * These three fields start at today's date and outlive any single dialog. Each spinner
     * listener overwrites them, so the last choice carries over to the next cell tapped.
     */
    private String formattedDate = df.format(calendar.getTime());
    private int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    private int monthIndex = calendar.get(Calendar.MONTH);

    /**
     * Stores the list reference rather than a copy, so getCount and getView see any later changes
     * the caller makes to that list.
     */
    GridViewAdapterPrevYear(Context context, ArrayList<SampleViewPrevYear> sampleViewList, int u_position, Main5Activity main5Activity, String currency_symbol, int YEAR) {
        this.context = context;
        this.list = sampleViewList;
        this.userPosition = u_position;
        this.main5Activity = main5Activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currency_symbol = currency_symbol;
        this.YEAR = YEAR;
        key = "fees_" + main5Activity.tab;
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
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final MyViewHolderGrid2 holder;
        // Inflates the cell and caches its view lookups only when there is no recycled cell; a
        // recycled cell carries its holder as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sample_grid_month, viewGroup, false);
            holder = new MyViewHolderGrid2(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolderGrid2) convertView.getTag();
        }

        // Every field is rewritten on each bind, because a recycled cell still shows the previous
        // row's values; an isPaid of 1 shows the box checked.
        holder.month_name.setText(list.get(position).month);
        holder.checkedTextView.setChecked(list.get(position).isPaid == 1);
        holder.checkedTextView.setText(list.get(position).date);
        // For example, symbol $ and amount 500 give "amt. $500".
        holder.paid_amount.setText(String.format("amt. %s%s", currency_symbol, list.get(position).amount));

        // A new listener replaces the old one on each bind, so the captured position and holder
        // belong to the row being shown.
        holder.checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Flips the box at once. UPDATE then writes the row as paid (flag 1) whatever the
                // box shows, while CANCEL reverses the flip.
                holder.checkedTextView.toggle();
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Inflated with no parent because the dialog takes the view through setView.
                View view = inflater.inflate(R.layout.gridview_item_click, null);

                final TextInputEditText editText_amount = view.findViewById(R.id.editText_paid_amount);
                final CheckedTextView checkedTv_sms_update = view.findViewById(R.id.checkbox_sms_update);

                final TextView monthNameText = view.findViewById(R.id.textView_name_month);
                TextInputLayout layout = view.findViewById(R.id.textInput_paidAmount);

                TextView textViewDate = view.findViewById(R.id.tv_date_myr);
                textViewDate.setText(String.format(Locale.getDefault(), "/ %d", YEAR));

                final Spinner spinner_date = view.findViewById(R.id.spinner_grid_day);
                final Spinner spinner_month = view.findViewById(R.id.spinner_grid_month);

                final String[] dates_index = context.getResources().getStringArray(R.array.date_list);
                final String[] months_index = context.getResources().getStringArray(R.array.months_index);

                spinner_date.setAdapter(new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, dates_index));
                spinner_month.setAdapter(new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, months_index));

                // The day array is read with day 1 at index 0, hence the minus one here and the
                // plus one in the listener.
                spinner_date.setSelection(dayOfMonth - 1);
                spinner_month.setSelection(monthIndex);
                spinner_date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        dayOfMonth = pos + 1;
                        Calendar c = Calendar.getInstance();
                        // The day is set to 1 before the month and year change, so a current day
                        // such as 31 cannot push a 30-day month into the next one. The chosen day
                        // is then clamped to that month's length, so day 31 with month index 1 in
                        // a non-leap year becomes 28.
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        c.set(Calendar.MONTH, monthIndex);
                        c.set(Calendar.YEAR, YEAR);
                        c.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        formattedDate = df.format(c.getTime());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                spinner_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Uses the same calculation as the day listener, so changing either
                        // spinner rebuilds formattedDate from both current fields.
                        monthIndex = pos;
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        c.set(Calendar.MONTH, monthIndex);
                        c.set(Calendar.YEAR, YEAR);
                        c.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        formattedDate = df.format(c.getTime());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // The heading is the member's name followed by the month label of the tapped cell.
                monthNameText.setText(String.format("%s > %s", main5Activity.myDbPRO.getName(userPosition), list.get(position).month));

                // If setting the hint fails, the failure is ignored and the dialog still opens.
                try {
                    layout.setHint("Paid amount (" + currency_symbol + ")");
                } catch (Exception e) {
                }

                // A single-element array lets the anonymous listeners below change the flag. It
                // starts from the sms preference, where "1" means the box is pre-checked.
                final boolean[] isChecked_sms = {false};

                if (Main6Activity.getDefaults("sms", "0", context).equals("1")) {
                    checkedTv_sms_update.setChecked(true);
                    isChecked_sms[0] = true;
                }
                checkedTv_sms_update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkedTv_sms_update.toggle();
                        isChecked_sms[0] = checkedTv_sms_update.isChecked();
                    }
                });

                // Prefills the amount last saved under key, if there is one.
                final String default_payment = Main6Activity.getDefaults(key, null, context);
                if (default_payment != null) editText_amount.setText(default_payment);

                // Holds the state after the toggle above; false means the box was checked before
                // the tap.
                final boolean m_checked = holder.checkedTextView.isChecked();

                // Database row index; for example, userPosition 2 and position 5 give 2 * 36 + 5 =
                // 77.
                final int pos = (userPosition * 36) + position;
                // For a cell that was checked before the tap, the stored amount replaces the
                // prefilled default.
                if (!m_checked) {
                    editText_amount.setText(main5Activity.databaseCalenderPRO.getAmount(pos));
                }

                builder.setView(view);
                // The dialog cannot be cancelled, so the box state is settled only through UPDATE
                // or CANCEL.
                builder.setCancelable(false).setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final String amount = String.valueOf(editText_amount.getText());

                        // The amount becomes the default for later dialogs even if the database
                        // write below fails.
                        Main6Activity.setDefaults(key, amount, context);
                        // Writes paid flag 1, the date built by the spinners (or today's date if
                        // neither listener ran) and the amount as typed.
                        boolean isUpdate = main5Activity.databaseCalenderPRO.updateData(pos, 1, formattedDate, amount);
                        if (isUpdate) {
                            main5Activity.refreshAdapter(-1);
                            Toast.makeText(context, "Payment data updated successfully", Toast.LENGTH_SHORT).show();

                            if (Main6Activity.getDefaults("sound", "0", context).equals("1")) {
                                String speak = "payment data of " + main5Activity.myDbPRO.getName(userPosition) + " has been updated. paid amount " + amount + currency_symbol;
                                onSpeakListener.OnSpeak(speak);
                            }
                        }
                        // check SMS was enabled or not.
                        if (isUpdate && isChecked_sms[0]) {
                            // This second dialog appears only after a successful update with the
                            // SMS box checked, so the user confirms before an SMS app opens.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setTitle("Confirmation SMS").setIcon(R.drawable.ic_perm_phone_msg_black_24dp)
                                    .setMessage("A confirmation SMS will be sent to " + main5Activity.myDbPRO.getName(userPosition) + " (" + main5Activity.myDbPRO.getContact(userPosition) + "), regarding the payment update.")
                                    .setPositiveButton("SEND SMS", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            // The template comes from the saved default_sms_msg
                                            // or, failing that, the string resource. Each
                                            // placeholder is replaced with the member name,
                                            // month-YEAR, the symbol plus the amount, and the
                                            // organisation name or its fallback.
                                            String sms_message = Main6Activity.getDefaults("default_sms_msg", context.getResources().getString(R.string.default_sms_msg), context)
                                                    .replace("[USER_NAME]", main5Activity.myDbPRO.getName(userPosition))
                                                    .replace("[PAID_MONTH-YEAR]", list.get(position).month + "-" + YEAR)
                                                    .replace("[AMOUNT_PAID]", currency_symbol + amount)
                                                    .replace("[ORGANISATION_NAME]", Main6Activity.getDefaults("organisation", "Payment Checklist app", context));

                                            String phone = main5Activity.myDbPRO.getContact(userPosition).trim();

                                            // ACTION_SENDTO with an sms: URI addresses the trimmed
                                            // contact number, and sms_body carries the prefilled
                                            // text.
                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                                            intent.setData(Uri.parse("sms:" + phone));
                                            intent.putExtra("sms_body", sms_message);
                                            // Any exception from starting the intent, such as no
                                            // app handling sms:, is reported with a toast.
                                            try {
                                                main5Activity.startActivity(intent);
                                            } catch (Exception e1) {
                                                Toast.makeText(context, "couldn't find a default sms handling app", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }).setNegativeButton("DON'T SEND", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Toast.makeText(context, "SMS request cancelled!", Toast.LENGTH_SHORT).show();
                                }
                            }).create().show();
                        }
                    }
                }).setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Restores the box to the state it had before the tap.
                        holder.checkedTextView.setChecked(!m_checked);
                    }
                }).create().show();
            }
        });

        return convertView;
    }


    /**
     * Caches the three cell views so that a recycled cell skips findViewById.
     */
    static class MyViewHolderGrid2 {
        TextView month_name, paid_amount;
        CheckedTextView checkedTextView;

        MyViewHolderGrid2(View view) {
            month_name = view.findViewById(R.id.month_name);
            checkedTextView = view.findViewById(R.id.checkbox_month);
            paid_amount = view.findViewById(R.id.tv_paid_amount);
        }
    }
}
