/*
 * Shows contact people in a grid, one cell per map with "Photo", "Name", "Position" and "Mobile"
 * entries. getView fills the cell's views through a holder and hands any photo URL to the image
 * loader. A freshly inflated cell's photo view is tagged with its position, and its progress bar
 * is stored at that index of arrProgressBar. The shared listener reads the tag back to find the
 * bar, hiding the photo while it loads and restoring it when the load ends.
 */
package com.ralnedex.vms.i_neighbour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmyContactPersonAdapter extends SimpleAdapter{
    private Context mContext;
    /**
     * Bars indexed by the position tag of the cell that created them; indexes no cell has filled
     * hold null.
     */
    private ArrayList<ProgressBar> arrProgressBar;
    private ArrayList<HashMap<String, String>> emyContactPersonList = new ArrayList<HashMap<String, String>>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    public LayoutInflater inflater = null;

    public EmyContactPersonAdapter(Context context,
                                   List<? extends Map<String, ?>> data, int resource, String[] from,
                                   int[] to) {
        super(context, data, resource, from, to);

        arrProgressBar = new ArrayList<ProgressBar>();

        mContext = context;
        // The cast expects the caller to pass an ArrayList of string maps; its size bounds which
        // positions get tagged.
        emyContactPersonList = (ArrayList<HashMap<String, String>>)data;
        // Without a context the inflater stays null, and getView's inflation then throws into its
        // catch.
        if (mContext != null) {
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Every binding step sits in this try; any exception is dropped silently, and the view is
        // returned filled only as far as it got.
        try {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_item_emy_contact_person, null);

                holder = new ViewHolder();

                holder.imgPhoto = ((ImageView) convertView.findViewById(R.id.img_photo));
                holder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                holder.tvUsername = ((TextView) convertView.findViewById(R.id.tv_user_name));
                holder.tvUserPosition = ((TextView) convertView.findViewById(R.id.tv_user_positon));
                holder.tvUserMobile = ((TextView) convertView.findViewById(R.id.tv_user_mobile));

                convertView.setTag(holder);

                // Only a freshly inflated view gets a position tag and has its bar stored at that
                // index. The list is padded with nulls up to that index, and a position inflated
                // again replaces its stored bar. A recycled view keeps the tag
                // of the position it was created for.
                if (position < emyContactPersonList.size()) {
                    holder.imgPhoto.setTag(position);
                    while (arrProgressBar.size() <= position) {
                        arrProgressBar.add(null);
                    }
                    arrProgressBar.set(position, holder.pbPhoto);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getItem returns the map at this position from the adapter's data, so every field
            // below comes from the same item.
            HashMap<String, String> data= (HashMap<String, String>) getItem(position);
            String user_photo = data.get("Photo");
            // An empty or missing "Photo" value shows the male default image.
            if (user_photo != null && !user_photo.equals("")) {
                imageLoader.displayImage(user_photo, holder.imgPhoto, imageLoadingListener);
            } else {
                holder.imgPhoto.setImageResource(R.drawable.default_photo_male_user);
            }

            String user_name = data.get("Name");
            String user_position = data.get("Position");
            String user_mobile = data.get("Mobile");
            holder.tvUsername.setText(user_name);
            holder.tvUserPosition.setText(user_position);
            holder.tvUserMobile.setText(user_mobile);
        }
        catch (Exception e) {
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imgPhoto;
        ProgressBar pbPhoto;
        TextView tvUsername;
        TextView tvUserMobile;
        TextView tvUserPosition;
    }

    /**
     * Shared by every cell: callbacks unbox the view's Integer tag into a position, so they rely
     * on the tag set in getView and on the bar stored at that index.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener()
    {
        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
            ImageView imageView = (ImageView)view;
            int position = (int)imageView.getTag();
            ProgressBar progressBar = arrProgressBar.get(position);
            // While loading, the photo is removed from layout and the bar is shown in its place.
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            ImageView imageView = (ImageView)view;
            int position = (int)imageView.getTag();
            // On failure the bar is hidden and the photo view returns with whatever image it
            // already held; no default picture is chosen here.
            ProgressBar progressBar = arrProgressBar.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }


        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            ImageView imageView = (ImageView)view;
            int position = (int)imageView.getTag();
            String sPhoto = (String)((HashMap<String, String>)getItem(position)).get("Photo");


            // The loaded bitmap is applied without comparing it to the item's current "Photo"
            // value.
            imageView.setImageBitmap(loadedImage);

            ProgressBar progressBar = arrProgressBar.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
            ImageView imageView = (ImageView)view;
            int position = (int)imageView.getTag();
            // A cancelled load restores the photo view and hides the bar.
            ProgressBar progressBar = arrProgressBar.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };
}
