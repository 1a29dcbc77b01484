package com.zenvarel.beaconapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Top-level screen listing the store sections. Each row shows an icon, a label and a background.
 */
public class OverviewFragment extends Fragment {

    private final static String LOGTAG = "OverviewFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Create the main view
        View v = inflater.inflate(R.layout.overview_fragment, container, false);

        // Change the text of the title bar
        ((AppCompatActivity) getActivity()).
                getSupportActionBar().setTitle(R.string.main_title);

        // Change the options menu
        getActivity().invalidateOptionsMenu();

        // Create new ListItem models and populate with resources
        final ImageListItem[] items = {
                new ImageListItem(getString(R.string.bakery), R.drawable.ic_list_bakery,
                        R.drawable.background_list, 0),
                new ImageListItem(getString(R.string.fresh), R.drawable.ic_list_fresh,
                        R.drawable.background_list, 1),
                new ImageListItem(getString(R.string.drinks), R.drawable.ic_list_drinks,
                        R.drawable.background_list, 2),
                new ImageListItem(getString(R.string.frozen_food), R.drawable.ic_list_frozen,
                        R.drawable.background_list, 3 ),
                new ImageListItem(getString(R.string.half_price), R.drawable.ic_list_half,
                        R.drawable.background_list_highlight, 4)
        };

        // Create an adapter to populate a ListView
        final BaseAdapter baseAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public ImageListItem getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                // The row position doubles as the id. This holds because the item array never
                // changes for the adapter's life.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder;
                // ListView recycles rows. A null convertView means a new row must be inflated;
                // otherwise the holder stored in its tag is reused, which avoids repeating the
                // findViewById lookups.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.imagelist_row, null);
                    holder = new ViewHolder();
                    holder.listImage = convertView.findViewById(R.id.imageView);
                    holder.listText = convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                ImageListItem item = getItem(position);
                holder.listImage.setImageResource(item.getResourceId());
                holder.listText.setText(item.getName());
                // The background is set on every bind because a recycled row may still carry the
                // highlight background of a different item.
                convertView.setBackground(
                        ResourcesCompat.getDrawable(getResources(), item.getBgResource(), null));
                return convertView;
            }
        };

        // Get the ListView and set the data in the Adapter
        ListView listView = v.findViewById(R.id.listView);
        listView.setAdapter(baseAdapter);

        return v;
    }

    /**
     * An array item for use in a ListView
     */
    private static class ImageListItem {

        private final String listName;
        private final int resId;
        private final int bgResource;

        private final Object tag;

        /**
         * Create a new list item with assigned name and icon
         * @param listName the text item for the list item
         * @param resId the graphic resource id
         * @param tag an object containing list item data
         */
        public ImageListItem(String listName, int resId, int bgResource, Object tag) {
            this.listName = listName;
            this.resId = resId;
            this.bgResource = bgResource;
            this.tag = tag;
        }

        /**
         * @return the graphics resource id of this item
         */
        public int getResourceId() {
            return resId;
        }

        /**
         * @return the text name of this item
         */
        public String getName() {
            return listName;
        }

        /**
         * @return the background resource for the list item
         */
        public int getBgResource() {
            return bgResource;
        }

        /**
         * @return an object containing some data
         */
        public Object getTag() {
            return tag;
        }
    }

    /**
     * Holder class for views to improve performance - do not recreate views from inflated xml each
     * time they need to be drawn, save them in this class for easy, fast reuse
     */
    private static class ViewHolder {

        /**
         * Set once when the row is inflated and kept in the row's tag for later binds.
         */
        public ImageView listImage;
        public TextView listText;
    }

}
