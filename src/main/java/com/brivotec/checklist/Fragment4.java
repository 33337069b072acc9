/*
 * Shows one tab's records as a searchable list and deletes a record from two per-tab stores. The
 * record store and the calendar store are opened with names ending in the tab number, and listShow
 * turns each record row into a ListPojo for a freshly built AdapterList_pro. The search box
 * filters through that adapter, so it depends on listShow having run first. Deletion runs in a
 * DeleteAsyncTask behind a modal dialog. It moves every later record down one slot, and every
 * later 36-row calendar block down one block, then drops the tail and rebuilds the list.
 */
package com.brivotec.checklist;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class Fragment4 extends Fragment {

    /**
     * Replaced by a new adapter on every listShow call; the search listener always filters
     * whichever adapter is current.
     */
    public AdapterList_pro adapterList_pro;

    private Context context;
    private ListView listView;
    private String currency_symbol;
    /**
     * Read from the "position" argument and appended to every database and table name, so each tab
     * keeps separate stores.
     */
    private int tabNo;

    private DatabaseHelperPRO myDb;
    private DatabaseCalenderPRO databaseCalender_pro;

    /**
     * The only place the "position" argument is set, and onCreateView requires it, so the fragment
     * must be created here.
     */
    public static Fragment4 newInstance(int position) {

        Bundle args = new Bundle();
        args.putInt("position", position);

        Fragment4 fragment = new Fragment4();
        fragment.setArguments(args);

        return fragment ;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_4, container, false);

        context = getContext();
        tabNo = getArguments().getInt("position");

        // For example, tab 2 opens the base record database name followed by "2", with a table
        // name built the same way.
        myDb = new DatabaseHelperPRO(context, getResources().getString(R.string.dbHelper_pro)+tabNo, getResources().getString(R.string.dbHelper_table_pro)+tabNo);
        databaseCalender_pro = new DatabaseCalenderPRO(context, getResources().getString(R.string.dbCalender_pro)+tabNo, getResources().getString(R.string.dbCalender_table_pro)+tabNo);

        listView = view.findViewById(R.id.listView_frgOne);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            listView.setNestedScrollingEnabled(true);
        }

        // The footer is added here, before listShow sets the adapter.
        View footerView = LayoutInflater.from(context).inflate(R.layout.footer_view, null);
        listView.addFooterView(footerView);

        currency_symbol = Main6Activity.getDefaults("c_symbol","",context);

        TextView tv_roll_or_age = view.findViewById(R.id.roll_or_age);
        LinearLayout linearLayout_all = view.findViewById(R.id.linearLayoutView_frgOne);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            linearLayout_all.setElevation(5);
        }

        // An unset account type counts as "business", which labels the column "AGE"; any other
        // value labels it "ROLL".
        String account_type = Main6Activity.getDefaults("accountType","business",context);
        if(account_type.equals("business")){
            tv_roll_or_age.setText("AGE");
        }else{
            tv_roll_or_age.setText("ROLL");
        }

        // Created once per view; listShow clears and refills this same list.
        list = new ArrayList<>();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first leaves only the items from R.menu.main, even if the menu already held
        // items.
        menu.clear();
        inflater.inflate(R.menu.main,menu);

        MenuItem item = menu.findItem(R.id.search_button);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filtering runs on every keystroke, not only on submit.
                adapterList_pro.getFilter().filter(newText);

                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so listView, context and both stores are already set.
        listShow();
    }

    private ArrayList<ListPojo> list;

    /**
     * Rebuilds the list from the record store, mapping each stored status to a label and an
     * indicator colour.
     */
    private void listShow(){

        if(!list.isEmpty()){
            list.clear();
        }

        String due, payment_status;
        int indicator;

        for(int i=0; i < myDb.getProfilesCount(); i++){
            // A row whose read throws is skipped. Its serial number is still used, so each serial
            // stays equal to its row index plus one.
            try {
                due = myDb.getStatus(i);
                indicator = context.getResources().getColor(R.color.sages);
                // "Due : 0" shows as "Paid " plus the symbol in green, and "Paid ++" shows the
                // same label plus "+" in the accent colour. Any other status, such as "Due : 500",
                // is shown unchanged in the sages colour.
                if(due.equals("Due : 0")){
                    payment_status = "Paid "+currency_symbol;
                    indicator = context.getResources().getColor(R.color.colorGreen);
                }else if(due.equals("Paid ++")){
                    payment_status = "Paid "+currency_symbol+"+";
                    indicator = context.getResources().getColor(R.color.colorAccent);
                }else{
                    payment_status = due;
                }

                list.add(new ListPojo(String.valueOf(i+1), myDb.getName(i)+" "+myDb.getGender(i),myDb.getRoll(i),payment_status, myDb.getAddress(i), myDb.getLastPaidDate(i), indicator));
            }catch (Exception ignored){
            }
        }

        adapterList_pro = new AdapterList_pro(this, context, list, tabNo);
        listView.setAdapter(adapterList_pro);
    }

    /**
     * The position is the zero-based row index that the store getters use; the work runs off the
     * UI thread.
     */
    public void deleteItem(int position){
        new Fragment4.DeleteAsyncTask().execute(position);
    }

    /**
     * Shared by onPreExecute, which shows it, and onPostExecute, which dismisses it.
     */
    private AlertDialog alertDialog_loading;
    class DeleteAsyncTask extends AsyncTask<Integer, Void, Boolean>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            View custom_view = Fragment4.this.getLayoutInflater().inflate(R.layout.dialog_loading_task, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Not cancelable, so the user cannot leave the dialog while rows are being moved.
            builder.setView(custom_view).setCancelable(false);
            //it is necessary to create an object of alertDialog, so it could be dismissed later on.
            alertDialog_loading = builder.create();

            if(!alertDialog_loading.isShowing()){
                alertDialog_loading.show();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {

            boolean function_ended = false;

            int position = integers[0];
            int numRows = ((int) myDb.getProfilesCount());
            // The first index of the last record's 36-row block; for example, 4 records with 144
            // calendar rows give 108.
            int numRows_calendar_shifted = ((int) databaseCalender_pro.getProfilesCount()) - 36;

            // Deleting the last record needs no moving; only the tail rows are removed.
            if(position != numRows-1){

                // Copies each later record into the slot before it. Deleting position 1 of 4
                // copies row 2 into 1 and row 3 into 2, then deletes row 3.
                for(int i=position; i<numRows-1; i++){

                    String name = myDb.getName(i+1);
                    String gender = myDb.getGender(i+1);
                    String roll = myDb.getRoll(i+1);
                    String due = myDb.getStatus(i+1);
                    String address = myDb.getAddress(i+1);
                    String last_paid_date = myDb.getLastPaidDate(i+1);
                    String contact_number = myDb.getContact(i+1);
                    int month_row = myDb.getYear(i+1);

                    function_ended = myDb.updateData(i, name, roll, contact_number, due, gender, address, last_paid_date, month_row);

                }
                // Moves the calendar the same way, 36 rows at a time. For position 1 with 144
                // rows, rows 72 to 143 are copied into rows 36 to 107.
                for(int i=position*36; i<numRows_calendar_shifted; i++){

                    int is_paid = databaseCalender_pro.getBooleanPaid(i+36);
                    String paid_date = databaseCalender_pro.getPaidDate(i+36);
                    String amount = databaseCalender_pro.getAmount(i+36);

                    function_ended = databaseCalender_pro.updateData(i, is_paid, paid_date, amount);

                }

                // Only the result of the last update call decides whether the tail record and its
                // 36 calendar rows are deleted.
                if(function_ended){

                    // The record store deletes by an index passed as a String, while the calendar
                    // store takes an int.
                    myDb.deleteData(String.valueOf(numRows-1));
                    for(int i=numRows_calendar_shifted; i< numRows_calendar_shifted+36 ; i++){
                        databaseCalender_pro.deleteData(i);
                    }
                }
            }else{

                myDb.deleteData(String.valueOf(numRows-1));
                for(int i=numRows_calendar_shifted; i< numRows_calendar_shifted+36 ; i++){
                    databaseCalender_pro.deleteData(i);
                }
                function_ended = true;

            }

            return function_ended;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if(alertDialog_loading != null){
                if(alertDialog_loading.isShowing()){
                    alertDialog_loading.dismiss();
                }
            }

            // On success the list is rebuilt from the stores, so it matches the moved rows.
            if(aBoolean){
                listShow();
                Toast.makeText(context,"data deleted !",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context,"couldn't delete, please try again!",Toast.LENGTH_LONG).show();
            }
        }
    }
}
