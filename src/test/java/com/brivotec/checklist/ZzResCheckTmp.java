package com.brivotec.checklist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzResCheckTmp {
    @Test
    public void check() throws Exception {
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater li = LayoutInflater.from(c);
        int[] ls = {R.layout.activity_home, R.layout.activity_main2, R.layout.activity_main4, R.layout.activity_main5,
                R.layout.activity_main6, R.layout.fragment_4, R.layout.single_row_chats, R.layout.footer_view,
                R.layout.sample_grid_month, R.layout.whatsapp_reminder};
        for (int l : ls) {
            try { li.inflate(l, null); System.out.println("OK " + c.getResources().getResourceEntryName(l)); }
            catch (Throwable t) { System.out.println("FAIL " + c.getResources().getResourceEntryName(l) + " " + t); t.printStackTrace(System.out); }
        }
        View v = li.inflate(R.layout.whatsapp_reminder, null);
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        System.out.println("reminder " + v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
        int[] ms = {R.menu.main, R.menu.backup_menu, R.menu.popup_delete_item, R.menu.popup_forgotpw_menu};
        for (int m : ms) {
            PopupMenu p = new PopupMenu(c, new View(c));
            p.inflate(m);
            System.out.println("menu " + p.getMenu().size());
        }
        Class<?>[] acts = {HomeActivity.class, Main2Activity.class, Main4Activity.class, Main6Activity.class, Main5Activity.class};
        for (Class<?> a : acts) {
            try {
                Activity act = Robolectric.buildActivity(a.asSubclass(Activity.class)).setup().get();
                View root = act.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
                Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (FileOutputStream o = new FileOutputStream("/tmp/scratch/" + a.getSimpleName() + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
                System.out.println("ACT OK " + a.getSimpleName());
            } catch (Throwable t) { System.out.println("ACT FAIL " + a.getSimpleName() + " " + t); t.printStackTrace(System.out); }
        }
    }
}
