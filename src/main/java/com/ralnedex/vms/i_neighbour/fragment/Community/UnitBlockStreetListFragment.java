/*
 * Shows the block and street names for the logged-in user's company. The user can tap a name to
 * open its units, or type text and press Enter to list matching units in the same ListView.
 * onCreate reads the session, checks the network and starts GetBlockStreet, while customSearch
 * starts SearchUnits. Both tasks share the fragment's parameters, result, status, data and
 * blockstreetList fields: doInBackground fills them off the UI thread, and onPostExecute reads
 * status and the list to put a new adapter and click listener on list_block. Tapping a row adds
 * the next fragment over this one, hides this one and pushes a back-stack entry.
 */
package com.ralnedex.vms.i_neighbour.fragment.Community;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomBlockAdapter;
import com.ralnedex.vms.i_neighbour.adapter.CustomUnitAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitBlockStreetListFragment extends Fragment {

    /**
     * Tag for the parse-failure and no-data log messages of both tasks; the raw response itself is
     * logged under "RESPONSE".
     */
    private static final String TAG = "ManageUnitBlockList";
    private TextView toolbar_title;
    private ImageView toolbar_icon;
    private ListView list_block;
    private SessionManager session;

    private EditText inputSearch;
    private CustomBlockAdapter adapter;
    private CustomUnitAdapter adapter2;

    /**
     * Sent as sAction; the action value selects which server operation the request runs.
     */
    String mActionGetBlockStreet = "getBlockStreet";
    String mActionSearchUnits = "getSearchProperties";

    /**
     * One parameter set is shared by both tasks. Each put overwrites a key of the same name, and
     * keys not put again keep their value from the previous request.
     */
    RequestParams parameters = new RequestParams();

    /**
     * Written in doInBackground and read in onPostExecute. status decides whether a new adapter is
     * shown at all.
     */
    HashMap<String, Object> result;
    Boolean status;
    JSONArray data;

    /**
     * Rows for the adapter. A block row has only the key "BlockStreet", while a search row has the
     * seven unit and owner keys put in SearchUnits.
     */
    ArrayList<HashMap<String, String>> blockstreetList = new ArrayList<HashMap<String, String>>();

    /**
     * Empty until onCreate copies the values from the session's user details.
     */
    private String token="";
    private String userid="";
    private String companyid="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details are read, so the stored token and ids are
        // the ones used below.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");

        // The request starts only if a connection exists and the host answers a ping; otherwise
        // any open progress dialog is closed and an alert is shown with the matching message.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            boolean pingHost = CommonUtilities.pingHost();
            if (pingHost) {
                // Started in onCreate, before onCreateView. Its onPostExecute writes to
                // list_block, which findByID sets, so the view must exist by the time the request
                // completes.
                new GetBlockStreet(mActionGetBlockStreet,companyid).execute();
                CommonUtilities.stoprunning = false;
            }
            else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        }
        else {
            CommonUtilities.dismissProgress();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_unit_block_street_list, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // The toolbar belongs to the host activity's layout, so it is found through getActivity().
        // This screen sets the title and hides the icon.
        toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_manage_unit));

        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        findByID(rootView);

        return rootView;

    }

    private void findByID(View rootView) {

        list_block = (ListView) rootView.findViewById(R.id.listview);

        inputSearch = (EditText)rootView.findViewById(R.id.edt_input_search);
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search and is consumed. Other keys and the
                // Enter key-up return false, so the EditText still handles normal typing.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    switch (keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                            customSearch();
                            break;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Blank input does nothing. For example, typing "A-12" and pressing Enter sends
     * getSearchProperties with the search string "A-12", the token and the company id.
     */
    public void customSearch(){

        String searchName = inputSearch.getText().toString();

        if (!searchName.equals("")){

            if (CommonUtilities.isConnectionAvailable(getActivity())) {
                boolean pingHost = CommonUtilities.pingHost();
                if (pingHost) {
                    // Search results go into a new list, so the one the shown adapter was built on
                    // is left as it is; afterwards the block entries are gone until GetBlockStreet
                    // runs again.
                    blockstreetList = new ArrayList<HashMap<String, String>>();
                    new SearchUnits(mActionSearchUnits,token,companyid,searchName).execute();
                    CommonUtilities.stoprunning = false;
                }
                else {
                    CommonUtilities.dismissProgress();
                    String message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showAlertDialog(getActivity(), message, false);
                }
            }
            else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        }
    }

    /**
     * Runs the unit search; its results replace the block list on screen with unit rows whose taps
     * open a residences list.
     */
    private class SearchUnits extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        private final String sAction;
        private final String sToken;
        private final String sCompanyId;
        private final String sSearchString;

        SearchUnits(String mAction,String token,String companyid,String searchstring) {
            this.sAction = mAction;
            this.sToken = token;
            this.sCompanyId = companyid;
            this.sSearchString = searchstring;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shown here is dismissed in onPostExecute whether or not the
            // request succeeded.
            CommonUtilities.showProgress(getActivity(),getResources().getString(R.string.loading_progress));
        }

        protected Void doInBackground(Void... params) {

            parameters.put("sAction", sAction);
            // The token value comes from the fragment's token field.
            parameters.put("sToken", token);
            parameters.put("iCompanyId", sCompanyId);
            parameters.put("sSearchString", sSearchString);
            result = ws.invokeWS(parameters);
            // parseBoolean gives true only for the text "true" in any letter case; any other
            // success value counts as failure.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // Every element must hold all seven string keys. If one is missing, getString
                    // throws and status is set false, so nothing is shown, even though rows parsed
                    // before that element are already in the list.
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);
                        String unitid = company.getString("PropertyId");
                        String unitno = company.getString("UnitNo");
                        String unit_status = company.getString("UnitStatus");
                        String unit_occupancy_status = company.getString("UnitOccupancyStatus");
                        // User Record
                        String owner_id = company.getString("UserId");
                        String owner_name = company.getString("Name");
                        String owner_email = company.getString("Email");

                        HashMap<String, String> unit = new HashMap<String, String>();
                        unit.put("PropertyId",unitid);
                        unit.put("UnitNo", unitno);
                        unit.put("UnitStatus",unit_status);
                        unit.put("UnitOccupancyStatus",unit_occupancy_status);
                        unit.put("UserId",owner_id);
                        unit.put("Name",owner_name);
                        unit.put("Email",owner_email);
                        blockstreetList.add(unit);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG,"Fail to catch json data. ");
                    status = false;
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
            // On failure, the adapter and click listener already on the list stay as they were.
            if (status) {
                adapter2 = new CustomUnitAdapter(getActivity(), blockstreetList, R.layout.list_unit_list, new String[] {},new int[] {});
                adapter2.notifyDataSetChanged();
                list_block.setAdapter(adapter2);
                list_block.setTextFilterEnabled(true);
                // This listener replaces the block-street listener, so taps now open units instead
                // of blocks.
                list_block.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

                        // The row map is read back from the adapter at the tapped position, and
                        // only its PropertyId and UnitNo go on to the next screen.
                        HashMap<String, Object> obj = (HashMap<String, Object>) adapter2.getItem(position);
                        String unit_id = (String) obj.get("PropertyId");
                        String unit_no = (String) obj.get("UnitNo");

                        Fragment fragment = new UnitResidencesListFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // UNIT RECORD
                        Bundle argsUnit = new Bundle();
                        // The next fragment receives a source tag together with the unit id and
                        // number.
                        argsUnit.putString("FRAGMENT_FROM", "BlockStreetFragment");
                        argsUnit.putString("UNIT_ID", unit_id);
                        argsUnit.putString("UNIT_NO", unit_no);
                        fragment.setArguments(argsUnit);
                        // add plus hide, rather than replace, keeps this fragment's view and
                        // current list alive. Pressing back pops the "ManageUnit" entry and shows
                        // this fragment again unchanged.
                        fragmentManager.beginTransaction().add(R.id.frame_container,fragment).hide(UnitBlockStreetListFragment.this).addToBackStack("ManageUnit").commit();
                    }
                });
            }
        }
    }

    /**
     * Loads the block and street names for the company and shows them, with each row's tap opening
     * that block's unit list.
     */
    private class GetBlockStreet extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        private final String sAction;
        private final String sCompanyId;

        GetBlockStreet(String mAction,String companyid) {
            this.sAction = mAction;
            this.sCompanyId = companyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(),getResources().getString(R.string.loading_progress));
        }

        protected Void doInBackground(Void... params) {

            // Only the action and company id are put for this request.
            parameters.put("sAction", sAction);
            parameters.put("iCompanyId", sCompanyId);

            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // Each array element adds one row holding just its BlockStreet value, and rows
                    // are appended to whatever blockstreetList already holds.
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject company = data.getJSONObject(i);
                        String unitBlockStreet = company.getString("BlockStreet");

                        HashMap<String, String> blockstreet = new HashMap<String, String>();
                        blockstreet.put("BlockStreet", unitBlockStreet);
                        blockstreetList.add(blockstreet);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG,"Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();

            if (status) {

                // The adapter is built on the current blockstreetList object. A later search
                // assigns a new list instead of changing this one.
                adapter = new CustomBlockAdapter(getActivity(), blockstreetList, R.layout.list_block_list, new String[]{}, new int[]{});
                list_block.setAdapter(adapter);
                list_block.setTextFilterEnabled(true);
                list_block.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

                        // The tapped row's BlockStreet name is the only value passed to the unit
                        // list.
                        HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                        String block_street_name = (String) obj.get("BlockStreet");

                        Fragment fragment = new UnitListFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        Bundle argsUnit = new Bundle();
                        argsUnit.putString("BLOCK_STREET_NAME", block_street_name);
                        fragment.setArguments(argsUnit);
                        // The new fragment is added over this one with the back-stack name
                        // "ManageUnitBlockList", and pressing back brings this list back.
                        fragmentManager.beginTransaction().add(R.id.frame_container,fragment).hide(UnitBlockStreetListFragment.this).addToBackStack("ManageUnitBlockList").commit();
                    }
                });
            }
        }
    }
}
