/*
 * Binds a list of ListPojo rows to the single_row_chats layout and lets a text query narrow the
 * shown rows by description. The constructor keeps the caller's list as the live list and a
 * private copy as the source for filtering. publishResults clears and refills the live list from
 * each filter result, so the caller's list changes too. Tapping a row opens Main5Activity with the
 * tab number and an index taken from the row's title. A long press offers a popup whose item asks
 * Fragment4 to delete that same index.
 */
package com.brivotec.checklist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterList_pro extends BaseAdapter implements Filterable {

    private final ArrayList<ListPojo> listPojos;
    /**
     * Snapshot taken at construction. Every filter pass starts from it, so rows cut out by an
     * earlier query come back when the query is cleared, but items added to the caller's list
     * afterwards are never matched.
     */
    private final ArrayList<ListPojo> listPojosAll;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Passed unchanged to Main5Activity as the "tab" extra.
     */
    private final int tab_no;
    Fragment4 fragment4;

    AdapterList_pro(Fragment4 fragment4, Context context, ArrayList<ListPojo> listPojos, int tab_no) {
        this.fragment4 = fragment4;
        this.context = context;
        this.listPojos = listPojos;
        this.listPojosAll = new ArrayList<>(listPojos);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tab_no = tab_no;
    }

    @Override
    public int getCount() {
        return listPojos.size();
    }

    @Override
    public Object getItem(int position) {
        return listPojos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so the same item gets a different id when a filter changes the
        // list.
        return position;
    }

    @Override
    public Filter getFilter() {
        return searchFilter;
    }

    /**
     * Android runs performFiltering off the main thread and publishResults on it, so only
     * publishResults touches the live list.
     */
    private final Filter searchFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence filterText) {
            ArrayList<ListPojo> filterList = new ArrayList<>();
            if (filterText == null || filterText.length() == 0) {
                filterList.addAll(listPojosAll);
            } else {
                // Matching is a case-insensitive substring test on the description, and only the
                // query is trimmed. For example, "Ann " becomes "ann" and matches the description
                // "Joanne".
                String filteredString = filterText.toString().toLowerCase().trim();
                for (ListPojo item : listPojosAll) {
                    if (item.getDescription().toLowerCase().contains(filteredString)) {
                        filterList.add(item);
                    }
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filterList;
            filterResults.count = filterList.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            listPojos.clear();
            // The list is cleared and refilled in place rather than replaced, because listPojos is
            // final and is the caller's own list.
            listPojos.addAll((ArrayList<ListPojo>) results.values);
            notifyDataSetChanged();
        }
    };


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyViewHolderPro mViewHolder;
        final View finalRow;

        // Recycled rows keep their MyViewHolderPro in the tag, so the findViewById lookups run
        // only when a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.single_row_chats, parent, false);
            mViewHolder = new MyViewHolderPro(convertView);
            convertView.setTag(mViewHolder);

        } else {
            mViewHolder = (MyViewHolderPro) convertView.getTag();
        }
        // A final copy is needed because convertView is reassigned above, and the anonymous
        // listeners can capture only effectively final locals.
        finalRow = convertView;

        mViewHolder.title.setText(listPojos.get(position).getTitle());
        mViewHolder.description.setText(listPojos.get(position).getDescription());
        mViewHolder.image.setText(listPojos.get(position).getImages());
        mViewHolder.address.setText(listPojos.get(position).getAddress());
        mViewHolder.lastPaid.setText(String.format("Last paid: %s", listPojos.get(position).getLastPDate()));
        mViewHolder.status.setText(listPojos.get(position).getStatus());
        mViewHolder.status.setTextColor(listPojos.get(position).getTextColor());

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent;
                int pos;
                intent = new Intent(context, Main5Activity.class);
                // The title must parse as an integer or the tap throws. It is 1-based, so title
                // "7" sends position 6. Taking the index from the title rather than the adapter
                // position keeps it pointing at the same item while the list is filtered.
                pos = (Integer.parseInt(listPojos.get(position).getTitle())) - 1;
                intent.putExtra("tab", tab_no);
                intent.putExtra("position", pos);
                context.startActivity(intent);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                PopupMenu popup = new PopupMenu(context, finalRow);
                popup.inflate(R.menu.popup_delete_item);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // As for a tap, the index comes from the title, so a filtered list deletes
                        // the row shown.
                        fragment4.deleteItem(Integer.parseInt(listPojos.get(position).getTitle()) - 1);
                        return true;
                    }
                });

                popup.show();
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true;
            }
        });
        return convertView;
    }

    static class MyViewHolderPro {
        TextView title, description, status, image, lastPaid, address;

        MyViewHolderPro(View v) {
            title = v.findViewById(R.id.chats);
            description = v.findViewById(R.id.chats1);
            image = v.findViewById(R.id.chats2);
            status = v.findViewById(R.id.chats3);
            address = v.findViewById(R.id.tv_address);
            lastPaid = v.findViewById(R.id.tv_lastPaid);
        }
    }
}
