/*
 * Documents tab. onCreate picks the session token and the id to query, and onCreateView checks
 * connectivity and starts GetDocuments. A row click opens that document's URL with ACTION_VIEW.
 * GetDocuments builds its rows off the main thread in its own list and copies them into
 * documentList only in onPostExecute. The adapter and the click handler share documentList, so row
 * positions and list entries stay in step.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Documents tab of TabImportantResourceFragment: the neighbourhood's documents (getDocuments); a
 * row opens the document's URL in the phone's viewer.
 */
public class DocumentTabFragment extends Fragment {

    private static final String TAG = "DocumentTab";

    String mAction = "getDocuments";

    /**
     * tempId is the id whose documents are listed. It is sent as iCompanyId whichever session
     * value it came from.
     */
    private String token, tempId;

    private ListView lvDocument;
    private LinearLayout linearMsg;
    private TextView tvMsg;

    /**
     * Backing list of the ListView's adapter. It is only changed on the main thread, in
     * onPostExecute.
     */
    ArrayList<HashMap<String, String>> documentList = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String usertype = user.get("usertype");
        // Security staff read the documents of the neighbourhood they guard, like the contacts tab.
        if ("SECADMIN".equals(usertype) || "SECGUARD".equals(usertype) || "SECGUARDHS".equals(usertype)) {
            tempId = user.get("condoid");
        } else {
            tempId = user.get("companyid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_document, container, false);

        lvDocument = (ListView) rootView.findViewById(R.id.lv_document);
        linearMsg = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);

        lvDocument.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes documentList directly, which holds because the adapter is built
                // over that same list.
                String url = documentList.get(position).get("Url");
                try {
                    // When no app can view the URI, startActivity throws ActivityNotFoundException
                    // and a toast is shown instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_action_no_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The request is only sent when a network is available and the host answers pingHost.
        // Either failure clears any progress dialog and shows a message instead of loading.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetDocuments(mAction, token, tempId).execute();
            } else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }

        return rootView;
    }

    private class GetDocuments extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        private final String sAction, mToken, mCompanyId;
        /**
         * Rows collected in the background. They are kept apart from documentList so the adapter's
         * list is never changed off the main thread.
         */
        private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        GetDocuments(String action, String token, String companyid) {
            sAction = action;
            mToken = token;
            mCompanyId = companyid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);

            HashMap<String, Object> result = ws.invokeWS(parameters);
            // "success" is read as text; anything other than "true" skips parsing and leaves rows
            // empty.
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    // Every document must have Title, CreatedDate and Url. A missing one raises
                    // JSONException, which returns false, but the earlier rows stay in rows. For
                    // example, if the third of three documents lacks Url, two rows are copied into
                    // documentList and the no-documents message is still shown.
                    JSONArray data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject document = data.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<String, String>();
                        row.put("Title", document.getString("Title"));
                        row.put("CreatedDate", CommonUtilities.ChangeDateTimeFormat(document.getString("CreatedDate")));
                        row.put("Url", document.getString("Url"));
                        rows.add(row);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Fail to catch json data. ");
                    return false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // The task can finish after the fragment has left its activity. Returning here avoids
            // calling getActivity() and getResources() while the fragment is detached.
            if (!isAdded()) {
                return;
            }
            documentList.clear();
            documentList.addAll(rows);
            // A failed call and an empty list both show the same no-documents message.
            // SimpleAdapter maps Title and CreatedDate to the row's two text views.
            if (status && !documentList.isEmpty()) {
                linearMsg.setVisibility(View.GONE);
                lvDocument.setVisibility(View.VISIBLE);
                lvDocument.setAdapter(new SimpleAdapter(getActivity(), documentList, R.layout.list_single_document,
                        new String[]{"Title", "CreatedDate"}, new int[]{R.id.tv_title, R.id.tv_date}));
            } else {
                lvDocument.setVisibility(View.GONE);
                linearMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(getResources().getString(R.string.txt_no_documents));
            }
        }
    }
}
