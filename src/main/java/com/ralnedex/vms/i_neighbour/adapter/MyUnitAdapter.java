/*
 * Lists the residents of a unit, one row per map with "Photo", "Sex", "Name", "UnitRelationship"
 * and "Status" entries. getView binds each row through a holder. It shows either the loaded photo
 * or a default by gender, and it shows a status label for "P". Each freshly inflated row gets an
 * integer tag equal to the number of bars stored so far, and its bar is then appended, so the tag
 * and the list index match. The shared listener reads that tag back to swap the photo and its
 * progress bar during a load.
 */
package com.ralnedex.vms.i_neighbour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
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

public class MyUnitAdapter extends SimpleAdapter {
    private Context mContext;
    /**
     * Bars in the order their rows were first inflated; index n holds the bar of the n-th inflated
     * row, which need not be item n.
     */
    private ArrayList<ProgressBar> arrProgressBar;
    private ArrayList<HashMap<String, String>> unitResidenceList = new ArrayList<HashMap<String, String>>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    public LayoutInflater inflater = null;

    public MyUnitAdapter(Context context,
                         List<? extends Map<String, ?>> data, int resource, String[] from,
                         int[] to) {
        super(context, data, resource, from, to);

        arrProgressBar = new ArrayList<ProgressBar>();

        mContext = context;
        // The cast expects an ArrayList of string maps; its size caps how many bars are stored.
        unitResidenceList = (ArrayList<HashMap<String, String>>)data;
        // The context must be non-null here, because it is dereferenced without a check.
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        try {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_my_unit_resident_item, null);

                holder = new ViewHolder();

                holder.imgPhoto = ((ImageView) convertView.findViewById(R.id.img_photo));
                holder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                holder.tvName = ((TextView) convertView.findViewById(R.id.tv_name));
                holder.tvRelationship = ((TextView) convertView.findViewById(R.id.tv_relationship));
                holder.tvStatus = ((TextView) convertView.findViewById(R.id.tv_status));

                convertView.setTag(holder);

                // Only a freshly inflated view gets a tag, the index at which its bar is appended.
                // Storing stops once there are as many bars as items. A recycled view keeps the tag
                // it was created with.
                if (arrProgressBar.size() < unitResidenceList.size()) {
                    // For example, the first three inflated rows get tags 0, 1 and 2, and their
                    // bars land at those indexes, whatever positions the rows were inflated for.
                    holder.imgPhoto.setTag(arrProgressBar.size());
                    arrProgressBar.add(holder.pbPhoto);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> data= (HashMap<String, String>) getItem(position);
            // Photo, Sex and Status must be present: a null value throws at its equals call, the
            // catch logs it, and the rest of the row keeps its old content.
            String user_photo = data.get("Photo");
            String gender = data.get("Sex");
            // Only an exact empty string counts as no photo; then gender "F" gives the female
            // picture and any other value gives the male one.
            if (!user_photo.equals("")) {
                imageLoader.displayImage(user_photo, holder.imgPhoto, imageLoadingListener);
            } else {
                if (gender.equals("M")) {
                    holder.imgPhoto.setImageResource(R.drawable.default_photo_male_user);

                } else if (gender.equals("F")) {
                    holder.imgPhoto.setImageResource(R.drawable.default_photo_female_user);

                } else {
                    holder.imgPhoto.setImageResource(R.drawable.default_photo_male_user);

                }
            }

            String user_name = data.get("Name");
            String relationship = data.get("UnitRelationship");
            String status = data.get("Status");

            // The check ignores case, so "p" also shows the label; other statuses hide it with
            // INVISIBLE, which keeps its space.
            if (status.equalsIgnoreCase("P")) {
                holder.tvStatus.setVisibility(View.VISIBLE);
            } else {
                holder.tvStatus.setVisibility(View.INVISIBLE);
            }

            holder.tvName.setText(user_name);
            holder.tvRelationship.setText(relationship);
        }
        catch (Exception e) {
            Log.d("Jack", "Error :" + e.getMessage());
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imgPhoto;
        ProgressBar pbPhoto;
        TextView tvName;
        TextView tvRelationship;
        TextView tvStatus;
    }

    /**
     * Shared by every row: each callback unboxes the photo view's Integer tag and uses it as the
     * index into arrProgressBar.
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
            // On failure the bar is hidden and the photo view returns with its previous image; no
            // gender default is chosen here.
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


            // The bitmap is applied without comparing the finished URI to the item's "Photo"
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
            // A cancelled load restores the photo view and hides the bar, leaving the image as it
            // was.
            ProgressBar progressBar = arrProgressBar.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };
}
