/*
 * Fetches a list of important contacts from a web service and shows them in an expandable list,
 * where folder entries expand into child contacts and other entries open a dialog with call, SMS
 * and email buttons. onCreate reads the session and picks the id to send; onCreateView binds the
 * views and starts the first load, and a swipe starts later ones. sendRequest checks connectivity,
 * clears the two contact lists and runs GetImportantContact. Its background step fills listTier1,
 * listTier2 and the shared status field, and onPostExecute reads them on the UI thread to build
 * the adapter and click handlers. itemClicked builds the contact dialog for whichever entry was
 * tapped.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomContactExpandAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportantContactTabFragment extends Fragment {
    private static final String TAG = "ImportantContactTab";
    Fragment fragment = null;

    /**
     * Sent to the web service as sAction on every load.
     */
    String mAction = "getCompanyImportantContacts";

    /**
     * Assigned when a load starts and cleared to null in onPostExecute.
     */
    private GetImportantContact task = null;
    /**
     * One instance shared by every load; each request puts the same four keys into it again.
     */
    RequestParams parameters = new RequestParams();
    HashMap<String, Object> result;
    /**
     * Written in doInBackground and read in onPostExecute, which uses this field rather than the
     * task's return value to choose the list or the message layout.
     */
    Boolean status;
    JSONArray data;
    int dataCount;

    /**
     * One map per top-level entry, in response order, so an index here equals the
     * ExpandableListView group position.
     */
    ArrayList<HashMap<String,String>> listTier1 = new ArrayList<HashMap<String, String>>();
    /**
     * Children of each top-level entry, keyed by that entry's ImpContactCompanyName. If two
     * entries share a name, the later entry's children replace the earlier ones.
     */
    HashMap<String,ArrayList<HashMap<String,String>>> listTier2 = new HashMap<String, ArrayList<HashMap<String, String>>>();

    /**
     * tempId is the id sent to the service as iCompanyId; it is chosen from the session in
     * onCreate.
     */
    private String token = "", companyid = "", usertype, tempId, condoid = ""; //session
    private LinearLayout llContactParent, llContactLoading, linearMsg; //layout variable
    private SwipeRefreshLayout srl_refresh;
    private ProgressBar pbContactLoading;
    private ExpandableListView listView;
    private TextView tvMsg;

    private SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the token and ids below come from a checked
        // session.
        session.checkLogin();
        HashMap<String,String> user = session.getUserDetails();
        token = user.get("token");
        companyid = user.get("companyid");
        usertype = user.get("usertype");
        condoid = user.get("condoid");

        // Picks the id by user type: for example SECGUARD sends condoid, while RESIDENCE or any
        // unlisted type sends companyid. A null usertype makes this switch throw a
        // NullPointerException.
        switch (usertype){
            case "RESIDENCE":
            case "RESIDEENCEOWNER":
                tempId = companyid;
                break;
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                tempId = condoid;
                break;
            default:
                tempId = companyid;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_important_contact, container, false);

        // Keeps the soft keyboard hidden while this tab is shown.
        getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        llContactParent = (LinearLayout) rootView.findViewById(R.id.ll_contact_parent);
        llContactLoading = (LinearLayout) rootView.findViewById(R.id.ll_contact_loading);

        srl_refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        // Swipe reloads pass true so sendRequest also drives the refresh spinner.
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendRequest(true);
            }
        });

        listView = (ExpandableListView) rootView.findViewById(R.id.elv_contact);

        linearMsg = (LinearLayout)rootView.findViewById(R.id.linear_msg);
        tvMsg = (TextView)rootView.findViewById(R.id.tv_msg);

        // The first load runs every time the view is created and passes false, so the refresh
        // spinner is left alone.
        sendRequest(false);

        return rootView;
    }

    private void sendRequest(boolean swipeRefreshed){
        // Two checks in order: first device connectivity, then reachability of the host. Each
        // failure shows its own alert, starts no task and stops the spinner.
        if(CommonUtilities.isConnectionAvailable(getActivity())){
            if(CommonUtilities.pingHost()){
                if(swipeRefreshed)
                    srl_refresh.setRefreshing(true);

                // The background task only appends to listTier1 and puts into listTier2. Clearing
                // both first keeps a new load from showing every contact twice.
                listTier1.clear();
                listTier2.clear();

                task = new GetImportantContact(mAction,token,tempId,usertype);
                // The task is handed to CommonUtilities to run; results arrive later in
                // onPostExecute.
                CommonUtilities.SimultaneousAsyncTask(task);

                // The spinner is switched off as soon as the task is started, not when it
                // finishes; onPreExecute swaps the whole list area for the loading layout instead.
                if(swipeRefreshed)
                    srl_refresh.setRefreshing(false);

            }
            else{
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);

                if(swipeRefreshed)
                    srl_refresh.setRefreshing(false);
            }
        }
        else{
            CommonUtilities.dismissProgress();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);

            if(swipeRefreshed)
                srl_refresh.setRefreshing(false);
        }
    }

    /**
     * Takes either a top-level map or a child map. Both carry the four keys read here, but only
     * top-level maps also carry ImpContactType.
     */
    public void itemClicked(HashMap<String,String>item){
        final String select_contact_description = item.get("ImpContactCompanyFrom");
        final String select_contact_telephone = item.get("ImpContactTelephone");
        final String select_contact_email = item.get("ImpContactEmail");
        final String select_contact_logo = item.get("ImpContactLogo");



        final Dialog nagDialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nagDialog.setCancelable(true);
        nagDialog.setCanceledOnTouchOutside(true);
        nagDialog.setContentView(R.layout.dialog_contact);
        nagDialog.setContentView(R.layout.dialog_contact);

        Button btnClose = (Button)nagDialog.findViewById(R.id.btnIvClose);
        ImageView ivPhoto = (ImageView) nagDialog.findViewById(R.id.iv_dc_photo);
        TextView tvDescription = (TextView) nagDialog.findViewById(R.id.tv_dc_description);
        TextView tvPhoneNo = (TextView) nagDialog.findViewById(R.id.tv_dc_phone_no);
        ImageButton ibCall = (ImageButton) nagDialog.findViewById(R.id.iv_dc_call);
        ImageButton ibMessage = (ImageButton) nagDialog.findViewById(R.id.iv_dc_message);
        ImageButton ibEmail = (ImageButton) nagDialog.findViewById(R.id.iv_dc_email);


        imageLoader.displayImage(select_contact_logo, ivPhoto); //image Logo
        tvDescription.setText(select_contact_description); //Description
        tvPhoneNo.setText(select_contact_telephone); //phoneNo

        // The email button is hidden when the contact's email is an empty string, and shown
        // otherwise.
        if(select_contact_email.equals("")) ibEmail.setVisibility(View.GONE);
        else ibEmail.setVisibility(View.VISIBLE);

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                nagDialog.dismiss();
            }
        });

        //ibCall
        ibCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The number is put into a tel: URI and offered through a chooser; if no
                    // activity handles it, a toast is shown instead.
                    Intent icall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+select_contact_telephone));
                    startActivity(Intent.createChooser(icall, getActivity().getResources().getString(R.string.txt_action_no_app)) );

                } catch (ActivityNotFoundException ex_call) {
                    Toast.makeText(getActivity(),"no phone number", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //ibMessage
        ibMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // ACTION_SENDTO with an smsto: URI targets messaging apps with the number
                    // filled in.
                    Uri uri = Uri.parse("smsto:"+select_contact_telephone);
                    Intent imsg = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(Intent.createChooser(imsg, getResources().getString(R.string.txt_action_no_app)) );

                } catch (ActivityNotFoundException ex_call) {
                    Toast.makeText(getActivity(),getResources().getString(R.string.txt_no_phone_number), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //ibEmail
        ibEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final String msgNoEmail = getResources().getString(R.string.txt_no_email);
                String[] recipents = { select_contact_email };
                final Intent ie_email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to email apps, and EXTRA_EMAIL takes
                // an array of addresses, here holding just the one.
                ie_email.setType("message/rfc822");
                ie_email.putExtra(Intent.EXTRA_EMAIL, recipents);

                try{
                    startActivity(Intent.createChooser(ie_email, getActivity().getResources().getString(R.string.txt_action_no_app)) );
                }
                catch (ActivityNotFoundException ex_call) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        nagDialog.show();
    }

    /**
     * Hides every child of llContactParent, then shows the given view, so the loading, list and
     * message layouts are never visible together. visibleLayout is expected to be one of those
     * children.
     */
    private void setLayoutVisible(View visibleLayout) {
        int childCount = llContactParent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            llContactParent.getChildAt(i).setVisibility(View.GONE);
        }
        visibleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs one contact load: the background step calls the service and parses JSON into the
     * fragment's fields, and the UI steps switch layouts and attach the adapter.
     */
    private class GetImportantContact extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyId;
        private final String mUserType;

        /**
         * The request values are captured when the task is created, so a later change to the
         * fragment's fields does not affect a running load.
         */
        GetImportantContact(String mAction, String token, String companyId, String usertype) {
            sAction = mAction;
            mToken = token;
            mCompanyId = companyId;
            mUserType = usertype;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step, showing the loading layout.
            setLayoutVisible(llContactLoading);
        }
        @Override
        protected Boolean doInBackground(Void... params) {


            parameters.put("sAction",sAction);
            parameters.put("sToken",mToken);
            parameters.put("iCompanyId",mCompanyId);
            parameters.put("sType",mUserType);

            // Boolean.parseBoolean treats any success value other than "true", in any letter case,
            // as a failure.
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    dataCount = data.length();

                    for(int i = 0; i < dataCount; i++){
                        JSONObject jo = data.getJSONObject(i);
                        String contact_type = jo.getString("ImpContactType");
                        String contact_id = jo.getString("ImpContactId");
                        String contact_company_name = jo.getString("ImpContactCompanyName");
                        String contact_company_from = jo.getString("ImpContactCompanyFrom");
                        String contact_phone = jo.getString("ImpContactTelephone");
                        String contact_email = jo.getString("ImpContactEmail");
                        String contact_logo = jo.getString("ImpContactLogo");
                        // ImpContactChild is read as a string and parsed as its own JSON array; an
                        // empty array gives the entry an empty child list.
                        JSONArray contact_child = new JSONArray(jo.getString("ImpContactChild"));

                        //set on arraylist
                        HashMap<String,String> contact = new HashMap<String, String>();
                        // adding all the child nodes in our key-value pair map
                        contact.put("ImpContactType", contact_type);
                        contact.put("ImpContactId", contact_id);
                        contact.put("ImpContactCompanyName", contact_company_name);
                        contact.put("ImpContactCompanyFrom", contact_company_from);
                        contact.put("ImpContactTelephone", contact_phone);
                        contact.put("ImpContactEmail", contact_email);
                        contact.put("ImpContactLogo", contact_logo);
                        // adding the final map to list
                        listTier1.add(contact);

                        ArrayList<HashMap<String,String>> children = new ArrayList<HashMap<String, String>>();
                        for (int j = 0; j < contact_child.length(); j++) {
                            JSONObject joChild = contact_child.getJSONObject(j);

                            // creating a new map for storing child data
                            HashMap<String, String> child = new HashMap<String, String>();

                            // adding each child node to HashMap key => value
                            child.put("ImpContactId", joChild.getString("ImpContactId"));
                            child.put("ImpContactCompanyName", joChild.getString("ImpContactCompanyName"));
                            child.put("ImpContactCompanyFrom", joChild.getString("ImpContactCompanyFrom"));
                            child.put("ImpContactTelephone", joChild.getString("ImpContactTelephone"));
                            child.put("ImpContactEmail", joChild.getString("ImpContactEmail"));
                            child.put("ImpContactLogo", joChild.getString("ImpContactLogo"));

                            children.add(child);
                        }
                        // Example: an entry named "Emergency" with two child objects stores a
                        // two-element list under "Emergency", which onChildClick later finds by
                        // that name.
                        listTier2.put(contact_company_name,children);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                    status = false;
                }

            }
            else Log.e(TAG, "Couldn't get any data from the url");

            // The return value is always null; status is what carries the outcome.
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread after the background step.
            task = null;

            if (status) {
                setLayoutVisible(srl_refresh);

                // A new adapter is made on each successful load over the same two list objects,
                // which sendRequest cleared before the load.
                CustomContactExpandAdapter customListAdapter = new CustomContactExpandAdapter(getActivity(),listTier1,listTier2);
                listView.setAdapter(customListAdapter);
                listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                        HashMap<String,String> tier1 = listTier1.get(groupPosition);

                        // folders expand; single contacts open the contact dialog
                        boolean sReturn;
                        // Returning false lets ExpandableListView expand or collapse a folder as
                        // usual. Returning true consumes the click, so a plain contact opens its
                        // dialog and never expands.
                        if(tier1.get("ImpContactType").equals("folder"))sReturn = false;
                        else {
                            itemClicked(tier1);
                            sReturn= true;
                        }
                        return sReturn;
                    }
                });
                listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                        // The child is found by the group's name, not by position. For example,
                        // group 1 named "Security" with childPosition 0 opens the first map stored
                        // under "Security" in listTier2.
                        String sFolderName = listTier1.get(groupPosition).get("ImpContactCompanyName");
                        ArrayList<HashMap<String,String>> children = listTier2.get(sFolderName);
                        HashMap<String,String> child = children.get(childPosition);
                        itemClicked(child);
                        return true;
                    }
                });
            }
            else{
                // Shown when the service reports failure or parsing failed.
                setLayoutVisible(linearMsg);
                tvMsg.setText("No contacts available.");
            }
        }
    }
}
