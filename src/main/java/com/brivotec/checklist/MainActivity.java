package com.brivotec.checklist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.Currency;
import java.util.Locale;

/**
 * The main screen: one Fragment4 tab per batch, an add button and the settings item.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.viewPager_main);
        TabLayout tabLayout = findViewById(R.id.tabLayout_main);
        // The tabs follow every adapter the pager gets, including the one set in onRestart.
        tabLayout.setupWithViewPager(viewPager);

        FloatingActionButton fab_add = findViewById(R.id.fab_addNew);
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Main4Activity adds 1 to this 0-based index to get the batch number.
                Intent intent = new Intent(MainActivity.this, Main4Activity.class);
                intent.putExtra("tabPosition", viewPager.getCurrentItem());
                startActivity(intent);
            }
        });

        // Every screen reads the currency symbol from "c_symbol"; the device locale gives the first one.
        if (Main6Activity.getDefaults("c_symbol", null, this) == null) {
            String symbol;
            try {
                symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
            } catch (IllegalArgumentException e) {
                // a locale without a country has no currency
                symbol = "";
            }
            Main6Activity.setDefaults("c_symbol", symbol, this);
        }

        // The old calendar layout is migrated once, before any list is read.
        if (Main6Activity.getDefaultsBool("db_modified", false, this)) {
            setUpPager();
        } else {
            modifyDb();
        }
    }

    private void setUpPager() {
        // The databases are numbered 1 to totalTabs.
        final int totalTabs = Main6Activity.getDefaultsInt("pro_batch", 0, this) + 3;
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return Fragment4.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return totalTabs;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return Main6Activity.getDefaults("batch" + (position + 1), "BATCH " + (position + 1), MainActivity.this);
            }
        });
    }

    private void modifyDb() {
        View custom_view = getLayoutInflater().inflate(R.layout.dialog_loading_task, null);
        final TextView tv_loading = custom_view.findViewById(R.id.tv_loadingTask);
        final AlertDialog alertDialog_loading = new AlertDialog.Builder(this)
                .setView(custom_view).setCancelable(false).create();
        alertDialog_loading.show();

        TempDBModify tempDBModify = new TempDBModify(this);
        tempDBModify.setOnDbModified(new TempDBModify.TempDBInterface() {
            @Override
            public void onDataModified(float finished, float total, float percent) {
                if (finished == -1) {
                    alertDialog_loading.dismiss();
                    Main6Activity.setDefaultsBool("db_modified", true, MainActivity.this);
                    setUpPager();
                } else {
                    // finished is the 1-based batch and percent its own progress, so this is the whole.
                    float whole = (finished - 1 + percent / 100) / total * 100;
                    tv_loading.setText(String.format(Locale.getDefault(), "Updating data... %.0f %s", whole, "%"));
                }
            }
        });
        tempDBModify.startModify();
    }

    /**
     * Fragment4 reads its list only when its view is created, so a new adapter shows what
     * Main4Activity or Main5Activity changed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (viewPager.getAdapter() != null) {
            int current = viewPager.getCurrentItem();
            setUpPager();
            viewPager.setCurrentItem(current, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fragment4 clears this and inflates the same menu with its search.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Main6Activity starts a new MainActivity on back and save.
            startActivity(new Intent(this, Main6Activity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
