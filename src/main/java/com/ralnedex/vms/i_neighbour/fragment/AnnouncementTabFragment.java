/*
 * Shows announcements fetched page by page from a web service and opens one in a detail panel. For
 * Owner or Staff users it also offers forms to add and edit announcements, and on their own rows a
 * swipe that reveals a delete button. setLayoutVisible hides every child of ll_announcement_parent
 * before showing the requested panel, so each navigation step goes through it. Paging state is
 * shared in dataCount, lastId, limit and flag_loading: the scroll listener advances it, the delete
 * handler adjusts it, ReqAnnouncementTask updates it, and adds, edits, online pull-to-refresh and
 * failed deletes reset it and reload from offset zero. onCreate reads the session before
 * onCreateView runs, so retrievaltype is already known when controls are shown or hidden and when
 * the first request is built.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.ralnedex.vms.i_neighbour.DrawerNew.NavDrawerItemChildNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.helper.Announcements;
import com.ralnedex.vms.i_neighbour.helper.MemoGroupListInfo;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementTabFragment extends Fragment {
    private static final String TAG = "AnnouncementTabFragment";
    /**
     * Session values copied in onCreate; token goes into the add, edit and status requests, and
     * userid goes into list requests and into the per-row swipe check in AnnouncementAdapter.
     */
    private String token = "";
    private String userid = "";
    private String companyid = "";
    private String usertype = "";
    /**
     * Stays empty unless the user type is Owner or Staff, in which case it becomes ADMIN; that
     * value decides whether the add and edit controls are visible and which empty-list text is
     * shown, and it is sent as sRetrievalType on every list request.
     */
    private String retrievaltype = "";
    private SessionManager session;
    /**
     * Request body shared by the add, edit, read and delete tasks, each of which replaces it with
     * a new RequestParams before filling it; ReqAnnouncementTask builds its own instead.
     */
    RequestParams parameters = new RequestParams();

    /**
     * Last web service reply, its parsed success flag and data array, written by the add, edit,
     * read and delete tasks; ReqAnnouncementTask declares fields of the same names and leaves
     * these alone.
     */
    HashMap<String, Object> result;
    boolean status;
    JSONArray data;

    /**
     * Number of announcement records received since the last reload, minus local deletions; the
     * scroll listener pages only while it is at least the list's item count, and the delete
     * handler tests it against limit to decide whether to refill.
     */
    int dataCount = 0;
    /**
     * Lengths of the subject and message, counted as 0 when the trimmed text is empty; both the
     * add and the edit form write them, so memoBtnCheck sees the most recent text change in either
     * form.
     */
    private int memoSubject_length, memoMessage_length;
    /**
     * Set in onCreateView and used only to fill the character counter text.
     */
    private int maxlength_memosubject, maxlength_memomessage;
    private String strGroupList, strSelect, strSubmit, strCancel, strSubject, strMessage;
    private String strRangeCount, strCharacters;
    private static String strReceiver, strAnd, strPersonCount, strPersonCountTemp;
    private String strAll;
    private String grouplist;
    /**
     * Size of the most recently received page, set in ReqAnnouncementTask.onPostExecute; Cancel on
     * the add form returns to the list when it is above zero and to the empty panel otherwise.
     */
    int announcementCount;
    String message;
    /**
     * Latest list task, set by sendRequest and set back to null when that task finishes.
     */
    private ReqAnnouncementTask task = null;

    private TextView tv_no_announcement, tv_subject, tv_datetime, tv_message, tvMemoReceiver, tvEditMemoReceiver,
            tvMemoSubject_charactercount, tvMemoMessage_charactercount, tvEditMemoSubject_charactercount, tvEditMemoMessage_charactercount;
    private EditText etMemoSubject, etMemoMessage, etEditMemoSubject, etEditMemoMessage;
    private Button btn_add_announcement, btn_announcement_detail_back, btn_edit_announcement,
            btnMemoSubmit, btnMemoCancel, btnEditMemoSubmit, btnEditMemoCancel, btnEditMemoSelect;
    private static Button btnMemoSelect;
    private RadioGroup rgReceiver, rgEditReceiver;
    private SwipeRefreshLayout srl_refresh;
    private CoordinatorLayout cl_announcement_list;
    private FloatingActionButton fab_add_announcement;
    private ProgressBar pbAnnouncementLoading;
    private ListView lvAnnouncement, lvMemoGrouplist, lvEditMemoGrouplist;
    private LinearLayout ll_announcement_parent, llAnnouncementLoading, ll_no_announcement, ll_new_announcement,
            llMemoGrouplist, llMemoGrouplistBtn, llMemoContent, llMemoContentBtn,
            ll_announcement_detail, ll_edit_announcement, llEditMemoGrouplist, llEditMemoGrouplistBtn, llEditMemoContent, llEditMemoContentBtn;

    /**
     * Group picker adapter, created the first time the picker opens; it is null until then, which
     * clearCheckList checks before redrawing.
     */
    private MemoGroupListAdapter adapter = null;
    AnnouncementAdapter announcementAdapter = null;
    /**
     * Static, so the four group rows and their selection flags outlive a single fragment view;
     * initLoad clears a stale selection when a new view is built.
     */
    private static ArrayList<MemoGroupListInfo> listGroupList = new ArrayList<>();
    /**
     * Codes of the checked groups in row order; null until checkGroup first runs, then replaced by
     * a fresh list on every call, and read by addAnnouncement to build the group list.
     */
    private static List<String> selectedGroup = null;
    ArrayList<Announcements> announcementList = new ArrayList<>();
    /**
     * Announcement whose row was last tapped; the edit form submits its changes against this
     * announcement's id.
     */
    Announcements selectedAnnouncement;

    /**
     * Page size: the first page is requested at offset 0, the next at 20, then 40 and so on,
     * tracked through lastId.
     */
    final int limit = 20;
    int lastId = 0;
    /**
     * Set when the scroll listener starts a page load and cleared when a page arrives
     * successfully, so the repeated onScroll calls at the bottom cannot start the same page twice.
     */
    Boolean flag_loading = false;

    /**
     * Shared image loader instance used to show sender photos in announcement rows.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    AlertDialog alertDialog;

    /**
     * Reads the stored login details once, before any view exists. Owner and Staff user types,
     * compared without regard to case, both map retrievaltype to ADMIN; any other type leaves it
     * empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
        usertype = user.get("usertype");
        boolean isMasterAdmin = usertype.equalsIgnoreCase("Owner");
        boolean isAdmin = usertype.equalsIgnoreCase("Staff");

        if (isMasterAdmin || isAdmin) {
            retrievaltype = "ADMIN";
        }
    }

    /**
     * Builds the fragment view. Order matters: the length limits and localised strings must be set
     * before initUIControl formats counter text and receiver labels, initLoad then clears any
     * selection left in the static group lists, and only after that is the first page requested
     * from lastId, which is 0 on a fresh fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_announcement, container, false);

        /** New Announcement & Edit Announcement UI Control **/
        maxlength_memosubject = 140;
        maxlength_memomessage = 1000;
        // Both lengths start at zero so the two submit buttons begin disabled when initUIControl
        // calls memoBtnCheck.
        memoSubject_length = 0;
        memoMessage_length = 0;

        initLocalise();
        initUIControl(rootView);
        initLoad();
        sendRequest(lastId, limit);

        return rootView;
    }

    /**
     * Loads into fields the strings that initUIControl and checkGroup use; strPersonCount is a
     * format string that checkGroup fills with a group name and a count.
     */
    private void initLocalise() {
        strAll = getString(R.string.txt_all);
        strReceiver = getString(R.string.txt_receiver);
        strGroupList = getString(R.string.txt_group_list);
        strSelect = getString(R.string.txt_select);
        strSubmit = getString(R.string.txt_submit);
        strSubject = getString(R.string.txt_subject);
        strMessage = getString(R.string.txt_message);
        strCancel = getString(R.string.txt_action_cancel);
        strCharacters = getString(R.string.txt_characters);
        strAnd = getString(R.string.txt_and);
        strPersonCount = getString(R.string.txt_personcount);
    }

    /**
     * Looks up every panel and control in the inflated view and attaches their listeners; the
     * admin-only buttons are shown or hidden at the end according to retrievaltype.
     */
    private void initUIControl(View v) {
        ll_announcement_parent = (LinearLayout) v.findViewById(R.id.ll_announcement_parent);
        llAnnouncementLoading = (LinearLayout) v.findViewById(R.id.ll_announcement_loading);
        ll_no_announcement = (LinearLayout) v.findViewById(R.id.ll_no_announcement);

        tv_no_announcement = (TextView) v.findViewById(R.id.tv_no_announcement);
        btn_add_announcement = (Button) v.findViewById(R.id.btn_add_announcement);
        // The empty-state button and the floating button below both open the new announcement
        // form.
        btn_add_announcement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutVisible(ll_new_announcement);
            }
        });

        cl_announcement_list = (CoordinatorLayout) v.findViewById(R.id.cl_announcement_list);
        fab_add_announcement = (FloatingActionButton) v.findViewById(R.id.fab_add_announcement);
        fab_add_announcement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutVisible(ll_new_announcement);
            }
        });

        srl_refresh = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);
        // Pull to refresh: after a connection check and a host ping it empties the list, zeroes
        // dataCount and lastId and requests the first page again; when either check fails it shows
        // the matching alert and stops the spinner.
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isConnectionAvailable(getActivity())) {
                    if (CommonUtilities.pingHost()) {
                        // sendRequest only starts a background task, so the spinner is turned off
                        // again right away; because dataCount is now 0, ReqAnnouncementTask shows
                        // the loading panel instead while the page loads.
                        srl_refresh.setRefreshing(true);
                        announcementList.clear();
                        dataCount = 0;
                        lastId = 0;
                        sendRequest(lastId, limit);
                        CommonUtilities.stoprunning = false;
                        srl_refresh.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgress();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showAlertDialog(getActivity(), message, false);
                        srl_refresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgress();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showAlertDialog(getActivity(), message, false);
                    srl_refresh.setRefreshing(false);
                }
            }
        });

        lvAnnouncement = (ListView) v.findViewById(R.id.lv_announcement);
        // Infinite scroll: requests the next page when the last row of a full page becomes
        // visible.
        lvAnnouncement.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Worked example: after one full page, dataCount and totalItemCount are both 20;
                // with 8 rows visible and the first visible row at 12, 12 + 8 = 20 and 20 % 20 ==
                // 0, so lastId becomes 20 and the next page is requested. If that page holds 13
                // records the total is 33, 33 % 20 is not 0 and paging stops. A list that fits on
                // screen never pages, because totalItemCount must exceed visibleItemCount.
                if (dataCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                        // A total that is a multiple of limit means the last page came back full,
                        // so another page may exist.
                        boolean proceedLoad = (totalItemCount % limit == 0) ? true : false;
                        if (proceedLoad && !flag_loading) {
                            flag_loading = true;
                            lastId += limit;
                            sendRequest(lastId, limit);
                        }
                    }
                }
            }
        });
                
        ll_announcement_detail = (LinearLayout) v.findViewById(R.id.ll_announcement_detail);
        tv_subject = (TextView) v.findViewById(R.id.tv_subject);
        tv_datetime = (TextView) v.findViewById(R.id.tv_datetime);
        tv_message = (TextView) v.findViewById(R.id.tv_message);
        btn_announcement_detail_back = (Button) v.findViewById(R.id.btn_announcement_detail_back);
        // Back from the detail panel shows the list panel.
        btn_announcement_detail_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutVisible(cl_announcement_list);
            }
        });

        btn_edit_announcement = (Button) v.findViewById(R.id.btn_edit_announcement);
        // The edit form fields were already filled by the row click that opened the detail panel,
        // so this only switches panels.
        btn_edit_announcement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutVisible(ll_edit_announcement);
            }
        });
        
        ll_edit_announcement = (LinearLayout) v.findViewById(R.id.ll_edit_announcement);
        tvEditMemoReceiver = (TextView) v.findViewById(R.id.tv_memo_receiver_edit);
        // Starts with the all-receivers label; a row click replaces it with the groups the tapped
        // announcement was shared with.
        tvEditMemoReceiver.setText(Html.fromHtml(strReceiver + ": <font color='#007AFF'>" + strAll + "</font>"));

        llEditMemoContent = (LinearLayout) v.findViewById(R.id.ll_memo_content_edit);
        llEditMemoContentBtn = (LinearLayout) v.findViewById(R.id.ll_memo_content_btn_edit);

        btnEditMemoSubmit = (Button) v.findViewById(R.id.btn_memo_submit_edit);
        btnEditMemoSubmit.setText(strSubmit);
        // Clears grouplist; editAnnouncement sends no group list, only the id, subject and message
        // chunks.
        btnEditMemoSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                grouplist = "";
                editAnnouncement(selectedAnnouncement);
            }
        });
        // Both lengths are still 0 here, so the edit submit button starts disabled and faded.
        memoBtnCheck(btnEditMemoSubmit);

        etEditMemoSubject = (EditText) v.findViewById(R.id.et_memo_subject_edit);
        etEditMemoSubject.setHint(strSubject);
        tvEditMemoSubject_charactercount = (TextView) v.findViewById(R.id.tv_memo_charactercount_subject_edit);
        strRangeCount = getString(R.string.txt_rangecount);
        // The counter shows the current length against the limit, here 0 and 140 for an empty
        // field.
        strRangeCount = String.format(strRangeCount, etEditMemoSubject.getText().toString().length(), maxlength_memosubject);
        tvEditMemoSubject_charactercount.setText(strRangeCount + " " + strCharacters);
        // Keeps the counter text and the submit button state in step with the subject text on
        // every change.
        etEditMemoSubject.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
                strRangeCount = getString(R.string.txt_rangecount);
                strRangeCount = String.format(strRangeCount, s.length(), maxlength_memosubject);
                tvEditMemoSubject_charactercount.setText(strRangeCount + " " + strCharacters);
                tvEditMemoSubject_charactercount.invalidate();

                // A subject of only spaces trims to empty and counts as 0, keeping submit
                // disabled; otherwise the untrimmed length is stored, so "  ab " counts as 5.
                String mysubject = etEditMemoSubject.getText().toString().trim();
                if (mysubject.length() > 0) {
                    memoSubject_length = s.length();
                } else {
                    memoSubject_length = 0;
                }
                memoBtnCheck(btnEditMemoSubmit);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged(Editable s) {

            }
        });
        // The keyboard is hidden when the subject field loses focus, using that field's window
        // token.
        etEditMemoSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Message field of the edit form, with the same counter and length rules as the subject
        // but against the 1000 limit.
        etEditMemoMessage = (EditText) v.findViewById(R.id.et_memo_message_edit);
        etEditMemoMessage.setHint(strMessage);
        tvEditMemoMessage_charactercount = (TextView) v.findViewById(R.id.tv_memo_charactercount_message_edit);
        strRangeCount = getString(R.string.txt_rangecount);
        strRangeCount = String.format(strRangeCount, etEditMemoMessage.getText().toString().length(), maxlength_memomessage);
        tvEditMemoMessage_charactercount.setText(strRangeCount + " " + strCharacters);
        etEditMemoMessage.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                strRangeCount = getString(R.string.txt_rangecount);
                strRangeCount = String.format(strRangeCount, s.length(), maxlength_memomessage);
                tvEditMemoMessage_charactercount.setText(strRangeCount + " " + strCharacters);
                tvEditMemoMessage_charactercount.invalidate();

                String mymessage = etEditMemoMessage.getText().toString().trim();
                if (mymessage.length() > 0) {
                    memoMessage_length = s.length();
                } else {
                    memoMessage_length = 0;
                }
                memoBtnCheck(btnEditMemoSubmit);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged(Editable s) {

            }
        });
        etEditMemoMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        btnEditMemoCancel = (Button) v.findViewById(R.id.btn_memo_cancel_edit);
        btnEditMemoCancel.setText(strCancel);
        // Cancel returns to the detail panel without sending anything; typed edits stay in the
        // fields until the next row click overwrites them.
        btnEditMemoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setLayoutVisible(ll_announcement_detail);
            }
        });

        // New announcement form; its receiver label defaults to all groups.
        ll_new_announcement = (LinearLayout) v.findViewById(R.id.ll_new_announcement);
        tvMemoReceiver = (TextView) v.findViewById(R.id.tv_memo_receiver_add);
        tvMemoReceiver.setText(Html.fromHtml(strReceiver + ": <font color='#007AFF'>" + strAll + "</font>"));

        llMemoContent = (LinearLayout) v.findViewById(R.id.ll_memo_content_add);
        llMemoContentBtn = (LinearLayout) v.findViewById(R.id.ll_memo_content_btn_add);

        llMemoGrouplist = (LinearLayout) v.findViewById(R.id.ll_memo_grouplist_add);
        llMemoGrouplistBtn = (LinearLayout) v.findViewById(R.id.ll_memo_grouplist_btn_add);

        rgReceiver = (RadioGroup) v.findViewById(R.id.rg_receiver_add);
        // Switches the new form between the message panel and the group picker according to the
        // chosen receiver option.
        rgReceiver.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_memo_all_add:
                        // Choosing all hides the picker and brings back the message panel.
                        llMemoGrouplist.setVisibility(View.GONE);
                        llMemoGrouplistBtn.setVisibility(View.GONE);
                        llMemoContent.setVisibility(View.VISIBLE);
                        llMemoContentBtn.setVisibility(View.VISIBLE);
                        // To clear selected checkbox
                        if (selectedGroup != null) {
                            // Both the selected codes and the flags on the row objects are
                            // cleared, so the checkboxes redraw unchecked; selectedGroup is left
                            // as an empty list, and since the submit handler resets grouplist, an
                            // empty group list is sent.
                            if (selectedGroup.size() > 0) {
                                selectedGroup.clear();
                                clearCheckList();
                            }
                        }
                        tvMemoReceiver.setText(Html.fromHtml(strReceiver + ": <font color='#007AFF'>" + strAll + "</font>"));
                        break;
                    // Choosing groups shows the picker, builds its rows on first use, and
                    // refreshes the label and the Select button from any flags already set.
                    case R.id.rb_memo_grouplist_add:
                        llMemoContent.setVisibility(View.GONE);
                        llMemoContentBtn.setVisibility(View.GONE);
                        llMemoGrouplist.setVisibility(View.VISIBLE);
                        llMemoGrouplistBtn.setVisibility(View.VISIBLE);
                        getGroupList();
                        checkGroup();
                        break;
                    default:
                        break;
                }
            }
        });

        // Select starts disabled and faded; checkGroup enables it once at least one group is
        // checked.
        btnMemoSelect = (Button) v.findViewById(R.id.btn_memo_select_add);
        btnMemoSelect.setText(strSelect);
        btnMemoSelect.setEnabled(false);
        btnMemoSelect.setAlpha(0.5f);
        // Closes the picker and returns to the message panel, keeping the checked groups and the
        // label that checkGroup set.
        btnMemoSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                llMemoGrouplist.setVisibility(View.GONE);
                llMemoGrouplistBtn.setVisibility(View.GONE);
                llMemoContent.setVisibility(View.VISIBLE);
                llMemoContentBtn.setVisibility(View.VISIBLE);
            }
        });
        
        lvMemoGrouplist = (ListView) v.findViewById(R.id.lv_memo_grouplist_add);
        // Tapping a row flips its selection flag and its checkbox; positions at or past the group
        // list size are ignored, but the selection is recomputed either way.
        lvMemoGrouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
                if(position < listGroupList.size()) {
                    MemoGroupListInfo grouplistInfo = (MemoGroupListInfo) adapter.getItem(position);
                    grouplistInfo.toggleChecked();
                    // The row's tag holds a ViewHolder whose checkbox is updated directly, so the
                    // change shows without redrawing the list.
                    MemoGroupListAdapter.ViewHolder viewHolder = (MemoGroupListAdapter.ViewHolder) v.getTag();
                    viewHolder.getCheckBox().setChecked(grouplistInfo.groupselected);
                }
                checkGroup();
            }
        });

        btnMemoSubmit = (Button) v.findViewById(R.id.btn_memo_submit_add);
        btnMemoSubmit.setText(strSubmit);
        // grouplist is reset before addAnnouncement so groups from an earlier submission are not
        // reused when nothing is selected now.
        btnMemoSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                grouplist = "";
                addAnnouncement();
            }
        });
        // Add submit starts disabled because both lengths are 0 at this point.
        memoBtnCheck(btnMemoSubmit);

        etMemoSubject = (EditText) v.findViewById(R.id.et_memo_subject_add);
        etMemoSubject.setHint(strSubject);
        tvMemoSubject_charactercount = (TextView) v.findViewById(R.id.tv_memo_charactercount_subject_add);
        strRangeCount = getString(R.string.txt_rangecount);
        strRangeCount = String.format(strRangeCount, etMemoSubject.getText().toString().length(), maxlength_memosubject);
        tvMemoSubject_charactercount.setText(strRangeCount + " " + strCharacters);
        // Same counter and trimmed-length rules as the edit form, against 140 characters.
        etMemoSubject.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                strRangeCount = getString(R.string.txt_rangecount);
                strRangeCount = String.format(strRangeCount, s.length(), maxlength_memosubject);
                tvMemoSubject_charactercount.setText(strRangeCount + " " + strCharacters);
                tvMemoSubject_charactercount.invalidate();

                String mysubject = etMemoSubject.getText().toString().trim();
                if (mysubject.length() > 0) {
                    memoSubject_length = s.length();
                }
                else {
                    memoSubject_length = 0;
                }
                memoBtnCheck(btnMemoSubmit);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged(Editable s) {

            }
        });
        etMemoSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        
        // Message counter for the add form, against 1000 characters; the text is split into
        // 1000-character chunks when it is sent.
        etMemoMessage = (EditText) v.findViewById(R.id.et_memo_message_add);
        etMemoMessage.setHint(strMessage);
        tvMemoMessage_charactercount = (TextView) v.findViewById(R.id.tv_memo_charactercount_message_add);
        strRangeCount = getString(R.string.txt_rangecount);
        strRangeCount = String.format(strRangeCount, etMemoMessage.getText().toString().length(), maxlength_memomessage);
        tvMemoMessage_charactercount.setText(strRangeCount + " " + strCharacters);
        etMemoMessage.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                strRangeCount = getString(R.string.txt_rangecount);
                strRangeCount = String.format(strRangeCount, s.length(), maxlength_memomessage);
                tvMemoMessage_charactercount.setText(strRangeCount + " " + strCharacters);
                tvMemoMessage_charactercount.invalidate();

                String mymessage = etMemoMessage.getText().toString().trim();
                if (mymessage.length() > 0) {
                    memoMessage_length = s.length();
                }
                else {
                    memoMessage_length = 0;
                }
                memoBtnCheck(btnMemoSubmit);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged(Editable s) {

            }
        });
        etMemoMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        btnMemoCancel = (Button) v.findViewById(R.id.btn_memo_cancel_add);
        btnMemoCancel.setText(strCancel);
        // Cancel leaves the form without clearing it, returning to the list when the last page had
        // records and to the empty panel when it had none.
        btnMemoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (announcementCount > 0) {
                    setLayoutVisible(cl_announcement_list);
                } else {
                    setLayoutVisible(ll_no_announcement);
                }
            }
        });

        // Only ADMIN users see the two add buttons and the edit button; swipe delete is enabled
        // separately per row in AnnouncementAdapter.
        if (retrievaltype.equals("ADMIN")) {
            btn_add_announcement.setVisibility(View.VISIBLE);
            fab_add_announcement.setVisibility(View.VISIBLE);
            btn_edit_announcement.setVisibility(View.VISIBLE);
        } else {
            btn_add_announcement.setVisibility(View.GONE);
            fab_add_announcement.setVisibility(View.GONE);
            btn_edit_announcement.setVisibility(View.GONE);
        }
    }

    /**
     * Static selection state can survive from an earlier view of this fragment, so it is emptied
     * here, and clearCheckList also resets the row flags.
     */
    private void initLoad() {
        if (selectedGroup != null) {
            if (selectedGroup.size() > 0) {
                selectedGroup.clear();
                clearCheckList();
            }
        }
    }

    // Load Group Information
    private void getGroupList() {
        // Builds the four fixed groups, each a code sent to the server plus a display name, only
        // while the picker has no adapter; later openings reuse the rows and keep their selection
        // flags.
        if (lvMemoGrouplist.getAdapter() == null)
        {
            listGroupList.clear();

            MemoGroupListInfo group = new MemoGroupListInfo("ADMIN", "Management Team", false);
            listGroupList.add(group);

            group = new MemoGroupListInfo("RESIDENT", "Resident", false);
            listGroupList.add(group);

            group = new MemoGroupListInfo("COMMITTEE", "Committee Members", false);
            listGroupList.add(group);

            group = new MemoGroupListInfo("SECURITY", "Security", false);
            listGroupList.add(group);

            // The adapter copies the row references into its own list, so flag changes on the
            // shared MemoGroupListInfo objects show in both lists.
            adapter = new MemoGroupListAdapter(getActivity().getApplicationContext(), listGroupList);
            lvMemoGrouplist.setAdapter(adapter);
        }

        CommonUtilities.setListViewHeightBasedOnItems(lvMemoGrouplist);
    }

    // Function to add new announcement
    private void addAnnouncement() {
        // Joins the selected codes: an ArrayList prints as "[ADMIN, RESIDENT]", and stripping the
        // brackets sends "ADMIN, RESIDENT"; a non-null empty list leaves grouplist as the submit
        // handler set it.
        if (selectedGroup != null) {
            if (selectedGroup.size() > 0)
                grouplist = selectedGroup.toString().replace("[", "").replace("]", "").trim();
        } else {
            grouplist = "";
        }

        new AsyncTask<Void, Void, Boolean>() {
            String sSubject, sMessage;

            @Override
            protected void onPreExecute() {
                // Field text is read here on the UI thread, before doInBackground runs on a worker
                // thread.
                sSubject = etMemoSubject.getText().toString().trim();
                sMessage = etMemoMessage.getText().toString().trim();
                CommonUtilities.showProgress(getActivity(), "Loading...");
            }

            @Override
            protected Boolean doInBackground(Void... args) {
                /** First request will always with empty announcement id.
                 *  Second request onwards will place the announcement id
                 *  returned from the first request.
                 */
                String iAnnouncementId = "";

                // Each chunk is one request, so a 2500-character message goes out as 1000, 1000
                // and 500 characters; each successful reply overwrites iAnnouncementId, so every
                // later chunk carries the id from the reply before it.
                String[] arrMessage = splitStringEvery(sMessage, 1000); //Split by 1000 characters.
                for(String sMessageTemp : arrMessage) {
                    parameters = new RequestParams();
                    parameters.put("sAction", "addAnnouncement");
                    parameters.put("sToken", token);
                    parameters.put("sSubject", sSubject);
                    parameters.put("sMessage", sMessageTemp);
                    parameters.put("sGroupList", grouplist);
                    parameters.put("iAnnouncementId", iAnnouncementId);

                    WebService ws = new WebService();
                    result = ws.invokeWS(parameters);
                    // Boolean.parseBoolean is true only for the text "true" in any letter case;
                    // any other text counts as failure.
                    status = Boolean.parseBoolean(result.get("success").toString());

                    if (status) {
                        try {
                            data = new JSONArray(result.get("data").toString());
                            try {
                                // The id is read from the first object of the reply's data array;
                                // if that read fails the previous id is kept and only a log line
                                // is written.
                                iAnnouncementId = data.getJSONObject(0).getString("iAnnouncementId");
                            } catch (JSONException jsone) {
                                Log.e(TAG, "Error:" + jsone);
                            }
                        } catch (JSONException jsone) {
                            Log.e(TAG, "addAnnouncement Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                        } catch (NullPointerException npe) {
                            Log.e(TAG, "Webservice addAnnouncement returns null. Error: " + npe);
                        }
                    }
                }
                // The returned flag is the status of the last chunk sent.
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                CommonUtilities.dismissProgress();
                // On success both fields are cleared; in either case the list is reloaded from
                // offset zero, and the new list task then shows the loading panel in place of the
                // form.
                if (result) {
                    etMemoSubject.getText().clear();
                    etMemoMessage.getText().clear();
                    Toast.makeText(getActivity(), "Announcement shared.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Announcement could not be shared.", Toast.LENGTH_SHORT).show();
                }
                announcementList.clear();
                dataCount = 0;
                lastId = 0;
                sendRequest(lastId, limit);
            }
        }.execute((Void) null, null, null);
    }

    // Function to edit announcement
    private void editAnnouncement(Announcements announcements) {
        // Sends the edited subject and message for the given announcement; unlike adding, every
        // chunk carries the same existing id.
        new AsyncTask<Void, Void, Boolean>() {
            String iAnnouncementId, sSubject, sMessage;

            @Override
            protected void onPreExecute() {
                sSubject = etEditMemoSubject.getText().toString().trim();
                sMessage = etEditMemoMessage.getText().toString().trim();
                CommonUtilities.showProgress(getActivity(), "Loading...");
            }

            @Override
            protected Boolean doInBackground(Void... args) {
                // The id comes from the announcement passed in, which the edit submit handler
                // supplies as selectedAnnouncement.
                iAnnouncementId = announcements.getId();

                String[] arrMessage = splitStringEvery(sMessage, 1000); //Split by 1000 characters.
                for(String sMessageTemp : arrMessage) {
                    parameters = new RequestParams();
                    parameters.put("sAction", "editAnnouncement");
                    parameters.put("sToken", token);
                    parameters.put("iAnnouncementId", iAnnouncementId);
                    parameters.put("sSubject", sSubject);
                    parameters.put("sMessage", sMessageTemp);

                    WebService ws = new WebService();
                    result = ws.invokeWS(parameters);
                    // status is overwritten on each pass, so the reported result is that of the
                    // last chunk.
                    status = Boolean.parseBoolean(result.get("success").toString());
                }
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                CommonUtilities.dismissProgress();
                // Same ending as adding: clear the fields on success, then reload the list from
                // offset zero.
                if (result) {
                    etEditMemoSubject.getText().clear();
                    etEditMemoMessage.getText().clear();
                    Toast.makeText(getActivity(), "Announcement updated successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Announcement could not be updated.", Toast.LENGTH_SHORT).show();
                }
                announcementList.clear();
                dataCount = 0;
                lastId = 0;
                sendRequest(lastId, limit);
            }
        }.execute((Void) null, null, null);
    }

    // Split long string every x number of characters
    public String[] splitStringEvery(String s, int interval) {
        // The chunk count is the length divided by the interval, rounded up, with a floor of 1: a
        // length of 2500 with interval 1000 gives 3, 2000 gives 2, and an empty string gives 1.
        // Every chunk but the last is exactly interval long and the last takes the rest, so 2500
        // splits into 1000, 1000 and 500, and "" becomes one empty chunk. s must not be null.
        int arrayLength = Math.max(1, (int) Math.ceil(((s.length() / (double)interval))));
        String[] result = new String[arrayLength];

        int j = 0;
        int lastIndex = result.length - 1;
        for (int i = 0; i < lastIndex; i++) {
            result[i] = s.substring(j, j + interval);
            j += interval;
        }
        result[lastIndex] = s.substring(j);

        return result;
    }

    // Remove checked list
    private void clearCheckList() {
        // Unchecks every group row, then redraws the picker if its adapter exists yet.
        for (int i = 0; i < listGroupList.size(); i++) {
            MemoGroupListInfo info = listGroupList.get(i);
            info.setSelected(false);
        }

        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    // Check length of subject & message to enable & disable submit button
    private void memoBtnCheck(Button btnSubmit) {
        // A submit button is enabled and fully opaque only when both the subject and message
        // lengths are non-zero; otherwise it is disabled and drawn at half opacity.
        if (memoSubject_length != 0 && memoMessage_length != 0) {
            btnSubmit.setEnabled(true);
            btnSubmit.setAlpha(1f);
        } else {
            btnSubmit.setEnabled(false);
            btnSubmit.setAlpha(0.5f);
        }
    }

    // Function to hide keyboard
    public void hideKeyboard(View view) {
        // Asks the input method manager to hide the soft keyboard attached to the given view's
        // window.
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Function to get selected group
    public void checkGroup() {
        // Rebuilds the selected codes from the row flags in row order, then updates the Select
        // button and the receiver label of the add form.
        selectedGroup = new ArrayList<String>();
        for(int i = 0; i < listGroupList.size(); i++) {
            MemoGroupListInfo info = listGroupList.get(i);
            if(info.groupselected) {
                selectedGroup.add(info.group);
            }
        }

        if(selectedGroup.size() > 0) {
            btnMemoSelect.setEnabled(true);
            btnMemoSelect.setAlpha(1f);

            String receiver = "";
            // One group shows its display name; two show both names joined by the localised "and"
            // string.
            if(selectedGroup.size() == 1) {
                for (int i = 0; i < listGroupList.size(); i++) {
                    MemoGroupListInfo info = listGroupList.get(i);
                    if (selectedGroup.get(0).equals(info.group)) {
                        receiver = info.groupname;
                    }
                }
                tvMemoReceiver.setText(Html.fromHtml(strReceiver + ": <font color='#007AFF'>" + receiver + "</font>"));
            } else if (selectedGroup.size() == 2) {
                for (int i = 0; i < listGroupList.size(); i++) {
                    MemoGroupListInfo info = listGroupList.get(i);
                    if (selectedGroup.get(0).equals(info.group)) {
                        receiver += info.groupname + " " + strAnd + " ";
                    }
                }
                for (int i = 0; i < listGroupList.size(); i++) {
                    MemoGroupListInfo info = listGroupList.get(i);
                    if (selectedGroup.get(1).equals(info.group)) {
                        receiver += info.groupname;
                    }
                }
                tvMemoReceiver.setText(Html.fromHtml(strReceiver + ": <font color='#007AFF'>" + receiver + "</font>"));
            } else { // if selected group is > 2
                // More than two show the first selected group's name and the number of others
                // through strPersonCount; checking Management Team, Resident and Security gives
                // the name Management Team and a count of 2.
                int receiver_count = selectedGroup.size() - 1;
                for (int i = 0; i < listGroupList.size(); i++) {
                    MemoGroupListInfo info = listGroupList.get(i);
                    if (selectedGroup.get(0).equals(info.group)) {
                        receiver = info.groupname;
                    }
                }
                strPersonCountTemp = String.format(strPersonCount, receiver, receiver_count);
                tvMemoReceiver.setText(Html.fromHtml(strReceiver + ": <font color='#007AFF'>" + strPersonCountTemp + "</font>"));
            }
        } else {
            // With nothing checked, Select is disabled and faded and the label shows only the
            // receiver prefix.
            btnMemoSelect.setEnabled(false);
            btnMemoSelect.setAlpha(0.5f);
            tvMemoReceiver.setText(Html.fromHtml(strReceiver + ":"));
       }
    }

    // Adapter for memo group list
    public class MemoGroupListAdapter extends BaseAdapter {

        /**
         * Context used to get the layout inflater for new rows.
         */
        private final Context context;
        /**
         * Holds references to the same row objects as listGroupList, copied in by addItems.
         */
        List<MemoGroupListInfo> grouplist = new ArrayList<MemoGroupListInfo>();

        MemoGroupListAdapter(Context context, ArrayList<MemoGroupListInfo> user) {
            this.context = context;
            addItems(user);
        }

        /**
         * Empties the list and adds all given rows, so calling it again replaces the rows rather
         * than appending to them.
         */
        void addItems(List<MemoGroupListInfo> user) {
            grouplist.clear();
            grouplist.addAll(user);
        }

        /**
         * Caches a row's views in the row's tag so a recycled row needs no new lookups.
         */
        class ViewHolder {
            CheckBox cbMemoGrouplist;
            TextView tvMemoGroupListName;
            LinearLayout llGroupCheckbox;

            public ViewHolder(LinearLayout llGroupCheckbox, TextView tvMemoGroupListName, CheckBox cbMemoGrouplist) {
                this.llGroupCheckbox = llGroupCheckbox;
                this.tvMemoGroupListName = tvMemoGroupListName;
                this.cbMemoGrouplist = cbMemoGrouplist;
            }

            ViewHolder(CheckBox cbMemoGrouplist) {
                this.cbMemoGrouplist = cbMemoGrouplist;
            }

            CheckBox getCheckBox() {
                return cbMemoGrouplist;
            }

            LinearLayout getGroupCheck() {
                return llGroupCheckbox;
            }

            TextView getTextView() {
                return tvMemoGroupListName;
            }
        }

        /**
         * Inflates a row the first time and attaches a click handler to the row wrapper, otherwise
         * takes the cached views from the tag; it then binds the group name and selection flag and
         * tags the checkbox with its row object.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TextView tvMemoGroupListName;
            CheckBox cbMemoGrouplist;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_memogrouplist, parent, false);

                LinearLayout llGroupCheckbox= (LinearLayout) view.findViewById(R.id.ll_group_checkbox);

                tvMemoGroupListName = (TextView) view.findViewById(R.id.tv_memogrouplist_name);
                cbMemoGrouplist = (CheckBox) view.findViewById(R.id.cb_memogrouplist);
                view.setTag(new ViewHolder(llGroupCheckbox, tvMemoGroupListName, cbMemoGrouplist));
                view.setTag(new ViewHolder(cbMemoGrouplist));

                // Tapping the wrapper flips each CheckBox child, copies the new state to the row
                // object held in that checkbox's tag, and recomputes the selection; the tag is
                // refreshed during binding below, so the tap reaches the row the view currently
                // shows.
                llGroupCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout viewLayout = (LinearLayout) v;
                        int childcount = viewLayout.getChildCount();
                        for (int i = 0; i < childcount; i++) {
                            View childView = viewLayout.getChildAt(i);
                            if (childView instanceof CheckBox) {
                                CheckBox cb = (CheckBox) childView;
                                cb.setChecked(!cb.isChecked());
                                MemoGroupListInfo info = (MemoGroupListInfo) cb.getTag();
                                info.setSelected(cb.isChecked());
                                checkGroup();
                            }
                        }
                    }
                });

                cbMemoGrouplist.setButtonDrawable(R.drawable.checkbox_selector);
            } else {
                ViewHolder viewHolder_list = (ViewHolder) view.getTag();
                viewHolder_list.getGroupCheck();
                cbMemoGrouplist = viewHolder_list.getCheckBox();
                tvMemoGroupListName = viewHolder_list.getTextView();
            }

            // The checkbox tag is the link from a tapped row back to its MemoGroupListInfo object.
            MemoGroupListInfo 	memolist = (MemoGroupListInfo) getItem(position);
            if (memolist != null) {
                if (tvMemoGroupListName != null) {
                    tvMemoGroupListName.setText(memolist.groupname);
                }
                cbMemoGrouplist.setTextColor(Color.BLACK);
                cbMemoGrouplist.setChecked(memolist.groupselected);
                cbMemoGrouplist.setTag(memolist);
            }
            return view;
        }

        @Override
        public int getCount() {
            return grouplist.size();
        }

        @Override
        public Object getItem(int position) {
            return grouplist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // indexOf returns the first index whose element equals the item, which is the position
            // itself unless an earlier element compares equal.
            return grouplist.indexOf(getItem(position));
        }
    }

    /**
     * Fetches one page of announcements on a worker thread, appends the parsed records to
     * announcementList and switches the visible panel by outcome. Its result, status and data
     * fields hide the fragment's fields of the same names, so its reply is kept apart from the
     * other tasks.
     */
    public class ReqAnnouncementTask extends AsyncTask<Void, Void, Boolean> {
        private final int mLastId;
        private final int mLimit;
        private final String mAction;
        WebService ws = new WebService();
        RequestParams parameters;
        HashMap<String, Object> result;
        boolean status;
        JSONArray data;
        /**
         * The request is built into this task's own parameters field when the task is created,
         * and doInBackground sends it.
         */
        ReqAnnouncementTask(String action, String retrievaltype, String userid, int lastId, int limit) {
            this.mAction = action;
            this.mLastId = lastId;
            this.mLimit = limit;

            parameters = new RequestParams();
            parameters.put("sAction", action);
            parameters.put("sRetrievalType", retrievaltype);
            parameters.put("iCompanyUserId", userid);
            parameters.put("iLastId", lastId);
            parameters.put("iLimit", limit);
        }

        /**
         * The loading panel replaces the list only for a first page, when dataCount is 0, so later
         * pages load under the visible list.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (dataCount == 0) {
                setLayoutVisible(llAnnouncementLoading);
            }
        }

        /**
         * Sends the prepared request and, when the reply reports success, parses its data array;
         * parsing failures and a missing data value are only logged.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());

            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    // dataCount counts every record received since the list was last reloaded. The
                    // paging and delete logic compare it against limit.
                    dataCount += data.length();
                } catch (JSONException jsone) {
                    Log.e(TAG, "getAnnouncement Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                } catch (NullPointerException npe) {
                    Log.e(TAG, "Webservice " + mAction + " returns null. Error: " + npe);
                }
            }
            return status;
        }

        /**
         * Clears the task reference first. On success each record becomes an Announcements object
         * built from twelve string fields in a fixed order; a record missing any of these keys
         * makes getString throw, and only that record is skipped.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            task = null;

            if (success) {
                announcementCount = data.length();
                for (int i = 0; i < announcementCount; i++) {
                    try {
                        JSONObject jo = data.getJSONObject(i);
                        final String[] announcementArr = {
                                jo.getString("id"),
                                jo.getString("senderid"),
                                jo.getString("userphoto"),
                                jo.getString("gender"),
                                jo.getString("title"),
                                jo.getString("createdtime"), //To return date & time
                                jo.getString("content"),
                                jo.getString("sharemanagement"),
                                jo.getString("shareresident"),
                                jo.getString("sharecommittee"),
                                jo.getString("sharesecurity"),
                                jo.getString("read")
                        };
                        Announcements _announcements = new Announcements(announcementArr, false, false, false);
                        announcementList.add(_announcements);
                    } catch (JSONException jsone) {
                        Log.e(TAG, "Error:" + jsone);
                    }
                }

                // A first page, at offset 0, gets a new adapter over announcementList; later pages
                // only notify the existing adapter, which holds the same list object and so sees
                // the appended records. No adapter is created while the fragment has no activity.
                if (mLastId == 0) {
                    if (getActivity() !=null) {
                        announcementAdapter = new AnnouncementAdapter(getActivity(), R.layout.list_single_announcement, announcementList);
                        lvAnnouncement.setAdapter(announcementAdapter);
                    }
                } else {
                    announcementAdapter.notifyDataSetChanged();
                }

                // Clearing the flag lets the scroll listener request the following page.
                flag_loading = false;
                setLayoutVisible(cl_announcement_list);
            } else if (result.get("error").equals("No Record")) {
                if (dataCount == 0) {
                    setLayoutVisible(ll_no_announcement);
                    if (retrievaltype.equals("ADMIN")) {
                        tv_no_announcement.setText("No announcement yet.\nLet's create a new one now!");
                    } else {
                        tv_no_announcement.setText("No new announcement.");
                    }
                } else {
                    if (mLimit != 1) {
                        Toast.makeText(getActivity(), "No More Announcement!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    //AnnouncementAdapter
    private class AnnouncementAdapter extends ArraySwipeAdapter<Announcements> {

        /**
         * Same list object as the fragment's announcementList, passed in by the constructor; row
         * positions index into it.
         */
        private ArrayList<Announcements> announcementList;

        AnnouncementAdapter(Context context, int textViewResourceId, ArrayList<Announcements> announcementList) {
            super(context, textViewResourceId, announcementList);
            this.announcementList = announcementList;

        }

        /**
         * Cached views of one announcement row plus the swipe listener attached to it, kept so
         * that listener can be removed when the row is rebound.
         */
        private class ViewHolder {
            SwipeLayout sl_reveal;
            LinearLayout noti_bg;
            ImageView photo;
            TextView title, content, time;
            ImageButton trash;
            SwipeLayout.SwipeListener swipeListener;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe adapter which child id in each row is the SwipeLayout.
            return R.id.sl_reveal;
        }

        /**
         * Binds one announcement to a new or recycled row view: photo, text, relative time, read
         * styling, swipe mode and permission, and the click handlers for opening and deleting.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AnnouncementAdapter.ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_single_announcement, null);

                holder = new AnnouncementAdapter.ViewHolder();
                holder.sl_reveal = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);
                holder.noti_bg = (LinearLayout) convertView.findViewById(R.id.ll_noti_bg);
                holder.photo = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.content = (TextView) convertView.findViewById(R.id.tvContent);
                holder.time = (TextView) convertView.findViewById(R.id.tvTime);
                holder.trash = (ImageButton) convertView.findViewById(R.id.ivTrash);

                convertView.setTag(holder);
            } else {
                holder = (AnnouncementAdapter.ViewHolder) convertView.getTag();
            }

            final Announcements announcement = announcementList.get(position);
            // A non-empty photo URL is loaded by the shared image loader; an empty one falls back
            // to a default picture, female for gender F in any case and male for any other value.
            if (!announcement.getPhoto().equals("")) {
                imageLoader.displayImage(announcement.getPhoto(), holder.photo);
            } else {
                if (announcement.getGender().equalsIgnoreCase("F")) {
                    holder.photo.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
                }
            }
            holder.title.setText(announcement.getTitle());
            holder.content.setText(announcement.getContent());
            holder.time.setText(CommonUtilities.getRelativeDateTimeByMinute(getContext(), announcement.getTime()));
            //Change background & title text style based on read/unread status
            if(announcement.isRead()) {
                // Read rows use the normal typeface and one background colour; unread rows use
                // bold and a different colour.
                holder.title.setTypeface(Typeface.DEFAULT);
                holder.noti_bg.setBackgroundColor(Color.parseColor("#33eef9fd"));
            } else {
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                holder.noti_bg.setBackgroundColor(Color.parseColor("#eef9fd"));
            }
            // Restore the swipe show mode of this item
            if(announcement.isSwiped()) {
                // A recycled view keeps the show mode of the row it last showed, so each bind sets
                // the mode again from the announcement's swiped flag.
                holder.sl_reveal.setShowMode(SwipeLayout.ShowMode.PullOut);
            } else {
                holder.sl_reveal.setShowMode(SwipeLayout.ShowMode.LayDown);
            }
            // Swiping, which reveals the delete button, is enabled only on rows whose sender id
            // equals the logged-in user's id parsed as a number.
            if (announcement.getSenderId() == Integer.parseInt(userid)) {
                holder.sl_reveal.setSwipeEnabled(true);
            }
            else {
                holder.sl_reveal.setSwipeEnabled(false);
            }
            // Without removing the previous listener, a recycled row would keep listeners bound to
            // announcements it no longer shows, and opening it would mark those as swiped too.
            if (holder.swipeListener != null) {
                holder.sl_reveal.removeSwipeListener(holder.swipeListener);
            }
            holder.swipeListener = new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }
                @Override
                public void onOpen(SwipeLayout layout) {
                    // The open state is stored on the announcement so it survives row recycling.
                    announcement.setSwiped(true);
                }
                @Override
                public void onStartClose(SwipeLayout layout) {

                }
                @Override
                public void onClose(SwipeLayout layout) {
                    announcement.setSwiped(false);
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            };
            holder.sl_reveal.addSwipeListener(holder.swipeListener);

            // Opening a row records it as selected, builds the receiver label from its four share
            // flags, fills the edit form and the detail panel, and shows the detail panel.
            holder.sl_reveal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedAnnouncement = announcement;
                    //Prepare value tvReceiver
                    ArrayList<String> arrReceiver = new ArrayList<String>();
                    if (announcement.isSharemanagement()) {
                        arrReceiver.add("Management Team");
                    }
                    if (announcement.isShareresident()) {
                        arrReceiver.add("Resident");
                    }
                    if (announcement.isSharecommittee()) {
                        arrReceiver.add("Committee Members");
                    }
                    if (announcement.isSharesecurity()) {
                        arrReceiver.add("Security");
                    }
                    // Joins names as a list: one gives "Resident", two give "Management Team and
                    // Resident", and three give "Management Team, Resident and Security", built as
                    // the first name, then ", " before each middle name and " and " before the
                    // last. No flags give an empty label.
                    String receiver = "";
                    int iReceiverSize = arrReceiver.size();
                    for (int i = 0; i < iReceiverSize; i++) {
                        if (iReceiverSize > 1) {
                            if (i == iReceiverSize - 1) {
                                receiver += " and " + arrReceiver.get(i);
                            } else {
                                if (i == 0) {
                                    receiver = arrReceiver.get(i);
                                } else {
                                    receiver += ", " + arrReceiver.get(i);
                                }
                            }
                        } else {
                            receiver = arrReceiver.get(i);
                        }
                    }

                    tvEditMemoReceiver.setText(Html.fromHtml(strReceiver + ": <font color='#007AFF'>" + receiver + "</font>"));
                    // Setting these texts fires the edit form's watchers, which set both lengths
                    // and enable the edit submit button when neither text is blank.
                    etEditMemoSubject.setText(announcement.getTitle());
                    etEditMemoMessage.setText(announcement.getContent());
                    tv_subject.setText(announcement.getTitle());
                    tv_datetime.setText(announcement.getTime());
                    tv_message.setText(announcement.getContent());
                    setLayoutVisible(ll_announcement_detail);
                    // An unread item is marked read locally at once and the drawer's Announcements
                    // count under the info zone entry drops by one; the READ status is then sent
                    // in the background, and the row is restyled as read when the task finishes,
                    // whatever the reply.
                    if(!announcement.isRead()) {
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                                //Subtract the unread Memo/Announcement count on drawer
                                announcement.setRead(true);
                                // to subtract unread notification count on Announcement.
                                for(Map.Entry<String, List<NavDrawerItemChildNew>> parentList : CommonUtilities.listDrawerChild.entrySet()) {
                                    String parentTitle = parentList.getKey();
                                    List<NavDrawerItemChildNew> childList = parentList.getValue();
                                    if(parentTitle.equals(getString(R.string.txt_info_zone)))
                                        for(NavDrawerItemChildNew drawerItemChildNew : childList) {
                                            if(drawerItemChildNew.getTitle().equals(getString(R.string.txt_announcements))) {
                                                drawerItemChildNew.setCount(drawerItemChildNew.getCount()-1);
                                                CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                                            }
                                        }
                                }
                                CommonUtilities.showProgress(getActivity(), "Loading...");
                            }

                            @Override
                            protected Boolean doInBackground(Void... args) {
                                    // Mark this announcement as read
                                    parameters = new RequestParams();
                                    parameters.put("sAction", "updtAnnouncementStatus");
                                    parameters.put("sToken", token);
                                    parameters.put("iAnnouncementId", announcement.getId());
                                    parameters.put("sStatusType", "READ");

                                    WebService ws = new WebService();
                                    result = ws.invokeWS(parameters);
                                    status = Boolean.parseBoolean(result.get("success").toString());
                                return status;
                            }

                            @Override
                            protected void onPostExecute(final Boolean result) {
                                CommonUtilities.dismissProgress();
                                holder.title.setTypeface(Typeface.DEFAULT);
                                holder.noti_bg.setBackgroundColor(Color.parseColor("#33eef9fd"));
                            }
                        }.execute((Void) null, null, null);
                    }
                }
            });
            // Delete removes the row locally before the server is asked, and only a failed reply
            // triggers a full reload.
            holder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AsyncTask<Void, Void, Boolean>() {
                        String announcementId = "";
                        @Override
                        protected void onPreExecute() {
                            // proceedLoad is worked out before the decrement: with 40 loaded, 40 %
                            // 20 == 0, so after removal dataCount is 39 and one record is
                            // requested at offset 39 to refill the page; that reply adds one to
                            // dataCount again. With 33 loaded the last page was already short, so
                            // the list is only redrawn.
                            boolean proceedLoad = (dataCount % limit == 0) ? true : false;
                            dataCount -= 1;
                            announcementId = announcement.getId();
                            announcementList.remove(announcement);
                            if (proceedLoad) {
                                sendRequest(dataCount, 1);
                            } else {
                                notifyDataSetChanged();
                                lvAnnouncement.invalidateViews();
                            }

                            // to subtract unread notification count on Announcement.
                            for(Map.Entry<String, List<NavDrawerItemChildNew>> parentList : CommonUtilities.listDrawerChild.entrySet()) {
                                String parentTitle = parentList.getKey();
                                List<NavDrawerItemChildNew> childList = parentList.getValue();
                                // The drawer count is reduced only when the deleted item was still
                                // unread.
                                if(!announcement.isRead() && parentTitle.equals(getString(R.string.txt_info_zone)))
                                    for(NavDrawerItemChildNew drawerItemChildNew : childList) {
                                        if(drawerItemChildNew.getTitle().equals(getString(R.string.txt_announcements))) {
                                            drawerItemChildNew.setCount(drawerItemChildNew.getCount()-1);
                                            CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                                        }
                                    }
                            }
                        }

                        @Override
                        protected Boolean doInBackground(Void... args) {
                            // Mark this announcement as deleted
                            parameters = new RequestParams();
                            // Sends the DELETE status for the id captured in onPreExecute.
                            parameters.put("sAction", "updtAnnouncementStatus");
                            parameters.put("sToken", token);
                            parameters.put("iAnnouncementId", announcementId);
                            parameters.put("sStatusType", "DELETE");

                            WebService ws = new WebService();
                            result = ws.invokeWS(parameters);
                            status = Boolean.parseBoolean(result.get("success").toString());

                            return status;
                        }

                        @Override
                        protected void onPostExecute(final Boolean success) {
                            // On failure the row has already disappeared locally, so the whole
                            // list is reloaded from offset zero.
                            if (!success) {
                                Toast.makeText(getActivity(), "Announcement could not be deleted.", Toast.LENGTH_SHORT).show();
                                announcementList.clear();
                                dataCount = 0;
                                lastId = 0;
                                sendRequest(lastId, limit);
                            }
                        }
                    }.execute((Void) null, null, null);
                }
            });
            //linked the viewHolder view with the adapter View
            holder.noti_bg.setTag(announcement);
            // Each row view is tagged with the announcement it now shows.
            holder.photo.setTag(announcement);
            holder.title.setTag(announcement);
            holder.content.setTag(announcement);
            holder.time.setTag(announcement);
            holder.trash.setTag(announcement);

            return convertView;
        }
    }

    // Function to send request task
    private void sendRequest(int lastId, int limit) {
        // Starts a list request for the given offset and count only when a connection exists and
        // the host answers a ping; it is handed to CommonUtilities.SimultaneousAsyncTask to run.
        // Otherwise any progress dialog is dismissed and an alert names which check failed.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                task = new ReqAnnouncementTask("getAnnouncements", retrievaltype, userid, lastId, limit);
                CommonUtilities.SimultaneousAsyncTask(task);
            } else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    // Just a confirmation dialog (Not dynamic function)
    public void showAlertDialog(String message, final boolean finish) {
        // Shows a message with a single OK button and cannot be cancelled with the back button; OK
        // closes it and, when finish is true, also finishes the hosting activity.
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        // Setting Dialog Message
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finish) {
                    getActivity().finish();
                }
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    // Function to set the layout according to the clicked list item.
    private void setLayoutVisible(View layoutToSetVisible)
    {
        // Hides every direct child of ll_announcement_parent and then shows the given view, so
        // exactly one panel is visible when the view is one of those children; a view outside that
        // parent would be shown while every panel stays hidden.
        int iLinearLayoutCount = ll_announcement_parent.getChildCount();

        for(int i = 0; i < iLinearLayoutCount; i++)
        {
            View childView = ll_announcement_parent.getChildAt(i);
            childView.setVisibility(View.GONE);
        }
        layoutToSetVisible.setVisibility(View.VISIBLE);
    }
}
