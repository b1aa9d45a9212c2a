/*
 * Sends requests to a web service in the background, one kind per public method, each tagged with
 * an sAction string equal to that method's name. Each public method builds a new AsyncTask
 * subclass from its String arguments. The task stores them in final fields, then on a worker
 * thread puts them under fixed keys into a fresh RequestParams and passes it to
 * WebService.invokeWS. The eight tasks differ only in the keys they send: visitor slots, visit and
 * depart dates and times, per-day schedule values, site details, and sVisitorToken for the walk-in
 * and pre-registration kinds. Every task writes its response map to the outer result field and its
 * parsed success flag to status, both shared by all tasks of one instance, then calls
 * CommonUtilities.dismissProgress on the main thread.
 */
package com.ralnedex.vms.i_neighbour.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * State lives in package-visible fields that the inner tasks write, and no send method returns
 * anything to its caller, so those fields are the only place a response ends up.
 */
public class SendEmailWebservices {

    private String TAG = "SendEmailWebservices";

    /**
     * Replaced with an empty set at the start of each task and then filled by it, so a request
     * carries only the keys its own send puts.
     */
    RequestParams parameters;
    JSONArray data;
    /**
     * Holds the map returned by the most recent invokeWS call of any task on this instance; each
     * task overwrites it before parsing status and logging it.
     */
    HashMap<String, Object> result;
    /**
     * Set by each task from its response's success entry: true only when that entry's text is
     * "true" in any letter case, so "1" or "yes" give false. It stays null until a task has parsed
     * a response.
     */
    Boolean status;

    /**
     * Each task replaces parameters before filling it, so sends on one instance do not share keys.
     */
    public SendEmailWebservices(){

        parameters = new RequestParams();
    }

    /**
     * Starts the walk-in send and returns at once. The request runs later on AsyncTask's
     * background thread, so result and status have not changed yet when this method returns.
     */
    public void sendEmailWalkInReg(String emailtype, String email, String trackno, String name,
                                   String visitorname, String visitorpurpose,
                                   String visitor1,String visitor2, String visitor3, String visitor4, String visitor5,
                                   String visitor_token){

        // A new task is built on every call because an AsyncTask instance can be executed only
        // once; the literal first argument becomes the sAction value.
        new SendEmailWalkInReg("sendEmailWalkInReg", emailtype, email, trackno, name, visitorname, visitorpurpose,
                visitor1 , visitor2, visitor3, visitor4, visitor5, visitor_token).execute();
    }
    /**
     * Copies the walk-in arguments into final fields at construction, so the background step sends
     * the values captured then.
     */
    public class SendEmailWalkInReg extends AsyncTask<Void, Void, Void> {

        /**
         * Each task gets its own WebService and fills a fresh RequestParams held in the shared
         * field.
         */
        WebService ws = new WebService();
        /**
         * Put under the sAction key; the outer method always passes its own name here.
         */
        private final String sAction;
        private final String mType;
        private final String mEmail;
        private final String mTrackingNo;
        private final String mName;
        private final String mVisitorName;
        private final String mVisitorPurpose;

        /**
         * The five visitor slots are separate fields, each sent under its own numbered key,
         * sVisitor1 to sVisitor5.
         */
        private final String mVisitor1;
        private final String mVisitor2;
        private final String mVisitor3;
        private final String mVisitor4;
        private final String mVisitor5;
        /**
         * Put under sVisitorToken; the three Visitor tasks further down never send this key.
         */
        private final String mVisitorToken;

        /**
         * All thirteen parameters are Strings, so the compiler cannot catch a swapped pair at the
         * call site; a swap would send each value under the other's key.
         */
        SendEmailWalkInReg(String mAction, String type, String email, String trackno, String name,
                           String visitor_name, String purpose,
                           String visitor1,String visitor2, String visitor3, String visitor4, String visitor5,
                           String visitor_token){

            sAction = mAction;
            mType = type;
            mEmail = email;
            mTrackingNo = trackno;
            mName = name;
            mVisitorName = visitor_name;
            mVisitorPurpose = purpose;
            mVisitor1 = visitor1;
            mVisitor2 = visitor2;
            mVisitor3 = visitor3;
            mVisitor4 = visitor4;
            mVisitor5 = visitor5;
            mVisitorToken = visitor_token;
        }

        /**
         * Adds nothing to the default, so no work happens on the main thread before the request
         * starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs off the main thread and waits on invokeWS, which is why the request is made here
         * and not in onPreExecute or onPostExecute. No value is handed on, hence Void and null.
         */
        @Override
        protected Void doInBackground(Void... params) {

            parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sEmailType", mType);
            parameters.put("sEmail", mEmail);
            parameters.put("sTrackingNo", mTrackingNo);
            parameters.put("sName", mName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sVisitPurpose", mVisitorPurpose);

            parameters.put("sVisitor1", mVisitor1);
            parameters.put("sVisitor2", mVisitor2);
            parameters.put("sVisitor3", mVisitor3);
            parameters.put("sVisitor4", mVisitor4);
            parameters.put("sVisitor5", mVisitor5);
            parameters.put("sVisitorToken", mVisitorToken);

            // Sends every key put above.
            result = ws.invokeWS(parameters);
            // Needs the response map to contain a success entry. The entry's toString text decides
            // the flag, so a Boolean true and the string "true" both give true.
            status = Boolean.parseBoolean(result.get("success").toString());
            // Logs the whole map under the tag RESPONSE, not TAG, after status has been set.
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        /**
         * Runs on the main thread only after doInBackground returns; it ignores its Void argument.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Called whatever value status holds, since the flag is never checked here.
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * Same flow as the walk-in send, with visit date and time placed between the purpose and the
     * visitor slots.
     */
    public void sendEmailPreRegOneTime(String emailtype, String email, String trackno, String name,
                                       String visitorname, String visitorpurpose,
                                       String visitdate, String visittime,
                                       String visitor1,String visitor2, String visitor3, String visitor4, String visitor5,
                                       String visitor_token){

        // The argument order must match the SendEmailPreRegOneTime constructor, since every value
        // is a String bound by position.
        new SendEmailPreRegOneTime("sendEmailPreRegOneTime", emailtype, email, trackno, name,
                visitorname, visitorpurpose, visitdate, visittime,
                visitor1 , visitor2, visitor3, visitor4, visitor5, visitor_token).execute();
    }
    /**
     * Sends fifteen keys: the seven shared ones, sVisitDate and sVisitTime, the five visitor slots
     * and sVisitorToken.
     */
    public class SendEmailPreRegOneTime extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mType;
        private final String mEmail;
        private final String mTrackingNo;
        private final String mName;
        private final String mVisitorName;
        private final String mVisitorPurpose;
        /**
         * Stored as given; no date or time format is checked before it is sent as sVisitDate.
         */
        private final String mVisitDate;
        private final String mVisitTime;

        private final String mVisitor1;
        private final String mVisitor2;
        private final String mVisitor3;
        private final String mVisitor4;
        private final String mVisitor5;
        private final String mVisitorToken;

        SendEmailPreRegOneTime(String mAction, String type, String email, String trackno, String name,
                               String visitor_name, String purpose,
                               String visitdate, String visittime,
                               String visitor1,String visitor2, String visitor3, String visitor4, String visitor5,
                               String visitor_token){

            sAction = mAction;
            mType = type;
            mEmail = email;
            mTrackingNo = trackno;
            mName = name;
            mVisitorName = visitor_name;
            mVisitorPurpose = purpose;
            mVisitDate = visitdate;
            mVisitTime = visittime;
            mVisitor1 = visitor1;
            mVisitor2 = visitor2;
            mVisitor3 = visitor3;
            mVisitor4 = visitor4;
            mVisitor5 = visitor5;
            mVisitorToken = visitor_token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each send starts from empty parameters, so only the keys put below are sent.
            parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sEmailType", mType);
            parameters.put("sEmail", mEmail);
            parameters.put("sTrackingNo", mTrackingNo);
            parameters.put("sName", mName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sVisitPurpose", mVisitorPurpose);
            parameters.put("sVisitDate", mVisitDate);
            parameters.put("sVisitTime", mVisitTime);
            parameters.put("sVisitor1", mVisitor1);
            parameters.put("sVisitor2", mVisitor2);
            parameters.put("sVisitor3", mVisitor3);
            parameters.put("sVisitor4", mVisitor4);
            parameters.put("sVisitor5", mVisitor5);
            parameters.put("sVisitorToken", mVisitorToken);

            // The shared result field now holds this task's response in place of any earlier one,
            // and the success lookup below reads that map.
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * Sends visit and depart dates and times plus a visitor token, without the five visitor name
     * slots.
     */
    public void sendEmailPreRegMultiple(String emailtype, String email, String trackno, String name,
                                        String visitorname, String visitorpurpose,
                                        String visitdate, String visittime,
                                        String departdate, String departtime,
                                        String visitor_token){

        // Twelve Strings go by position; visitdate, visittime, departdate and departtime must stay
        // in this order to reach the matching keys.
        new SendEmailPreRegMultiple("sendEmailPreRegMultiple", emailtype, email, trackno, name,
                visitorname, visitorpurpose, visitdate, visittime, departdate, departtime,
                visitor_token).execute();
    }
    /**
     * This task never puts sVisitor1 to sVisitor5, so the request carries none of them.
     */
    public class SendEmailPreRegMultiple extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mType;
        private final String mEmail;
        private final String mTrackingNo;
        private final String mName;
        private final String mVisitorName;
        private final String mVisitorPurpose;
        private final String mVisitDate;
        private final String mVisitTime;
        /**
         * Put under sDepartDate, next to sVisitDate and sVisitTime.
         */
        private final String mDepartDate;
        private final String mDepartTime;
        private final String mVisitorToken;

        SendEmailPreRegMultiple(String mAction, String type, String email, String trackno, String name,
                               String visitor_name, String purpose,
                               String visitdate, String visittime,
                               String departdate, String departtime,
                               String visitor_token){

            sAction = mAction;
            mType = type;
            mEmail = email;
            mTrackingNo = trackno;
            mName = name;
            mVisitorName = visitor_name;
            mVisitorPurpose = purpose;
            mVisitDate = visitdate;
            mVisitTime = visittime;
            mDepartDate = departdate;
            mDepartTime = departtime;
            mVisitorToken = visitor_token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Twelve keys are put on this fresh set, ending with sVisitorToken.
            parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sEmailType", mType);
            parameters.put("sEmail", mEmail);
            parameters.put("sTrackingNo", mTrackingNo);
            parameters.put("sName", mName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sVisitPurpose", mVisitorPurpose);
            parameters.put("sVisitDate", mVisitDate);
            parameters.put("sVisitTime", mVisitTime);
            parameters.put("sDepartDate", mDepartDate);
            parameters.put("sDepartTime", mDepartTime);
            parameters.put("sVisitorToken", mVisitorToken);

            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * Takes seven day values, then seven day times, then start and end dates. The parameters
     * tueday and thursdattime feed the Tuesday value and the Thursday time.
     */
    public void sendEmailPreRegRegular(String emailtype, String email, String trackno, String name,
                                       String visitorname, String visitorpurpose,
                                       String sunday, String monday, String tueday, String wednesday,
                                       String thursday, String friday, String saturday,
                                       String sundaytime, String mondaytime, String tuesdaytime, String wednesdaytime,
                                       String thursdattime, String fridaytime, String saturdaytime,
                                       String startdate, String enddate, String visitor_token){

        // Twenty-three arguments go by position into the constructor. All day values must come
        // before all day times, as the constructor expects, or values end up under the wrong keys.
        new SendEmailPreRegRegular("sendEmailPreRegRegular", emailtype, email, trackno, name,
                visitorname, visitorpurpose, sunday, monday, tueday, wednesday, thursday, friday, saturday, sundaytime, mondaytime,
                tuesdaytime, wednesdaytime, thursdattime, fridaytime, saturdaytime, startdate, enddate, visitor_token).execute();
    }
    /**
     * Sends twenty-four keys, the largest set of these tasks: a value key and a time key for each
     * day from Sunday to Saturday, plus sStartDate, sEndDate and sVisitorToken.
     */
    public class SendEmailPreRegRegular extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mType;
        private final String mEmail;
        private final String mTrackingNo;
        private final String mName;
        private final String mVisitorName;
        private final String mVisitorPurpose;
        private final String mSunday;
        private final String mMonday;
        private final String mTuesday;
        private final String mWednesday;
        private final String mThursday;
        private final String mFriday;
        private final String mSaturday;
        private final String mSundayTime;
        private final String mMondayTime;
        private final String mTuesdayTime;
        private final String mWednesdayTime;
        private final String mThursdayTime;
        private final String mFridayTime;
        private final String mSaturdayTime;
        private final String mStartDate;
        private final String mEndDate;
        private final String mVisitorToken;

        /**
         * The time parameters are named suntime to sattime, but they keep the same Sunday-first
         * order as the outer method.
         */
        SendEmailPreRegRegular(String mAction, String type, String email, String trackno, String name,
                               String visitor_name, String purpose,
                               String sunday, String monday, String tuesday,
                               String wednesday, String thursday, String friday, String saturday,
                               String suntime, String montime, String tuestime, String wedtime, String thutime, String fritime, String sattime,
                               String startdate, String enddate,
                               String visitor_token){

            sAction = mAction;
            mType = type;
            mEmail = email;
            mTrackingNo = trackno;
            mName = name;
            mVisitorName = visitor_name;
            mVisitorPurpose = purpose;
            mSunday = sunday;
            mMonday = monday;
            mTuesday = tuesday;
            mWednesday = wednesday;
            mThursday = thursday;
            mFriday = friday;
            mSaturday = saturday;
            mSundayTime = suntime;
            mMondayTime = montime;
            mTuesdayTime = tuestime;
            mWednesdayTime = wedtime;
            mThursdayTime = thutime;
            mFridayTime = fritime;
            mSaturdayTime = sattime;
            mStartDate = startdate;
            mEndDate = enddate;
            mVisitorToken = visitor_token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // None of the one-time visit keys, such as sVisitDate, are set here. Each send starts
            // from empty parameters, so none of them are sent.
            parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sEmailType", mType);
            parameters.put("sEmail", mEmail);
            parameters.put("sTrackingNo", mTrackingNo);
            parameters.put("sName", mName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sVisitPurpose", mVisitorPurpose) ;
            // Each day field goes to the key of the same day. The seven time keys below keep the
            // same pairing, so a field paired with the wrong day there would send its value under
            // that day's key.
            parameters.put("sSunday", mSunday);
            parameters.put("sMonday", mMonday);
            parameters.put("sTuesday", mTuesday);
            parameters.put("sWednesday", mWednesday);
            parameters.put("sThursday", mThursday);
            parameters.put("sFriday", mFriday);
            parameters.put("sSaturday", mSaturday);
            parameters.put("sSundayTime", mSundayTime);
            parameters.put("sMondayTime", mMondayTime);
            parameters.put("sTuesdayTime", mTuesdayTime);
            parameters.put("sWednesdayTime", mWednesdayTime);
            parameters.put("sThursdayTime", mThursdayTime);
            parameters.put("sFridayTime", mFridayTime);
            parameters.put("sSaturdayTime", mSaturdayTime);
            parameters.put("sStartDate", mStartDate);
            parameters.put("sEndDate", mEndDate);
            parameters.put("sVisitorToken", mVisitorToken);


            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * The neighbourhoodname argument is stored as the company name and sent under sCompanyName.
     * Neither a tracking number nor a visitor token is sent.
     */
    public void sendEmailCheckInOut(String emailtype, String email,
                                    String name, String visitorname, String neighbourhoodname){

        // Five caller values plus the action string, bound by position.
        new SendEmailCheckInOut("sendEmailCheckInOut", emailtype, email, name,
                visitorname, neighbourhoodname).execute();
    }
    /**
     * Sends the smallest key set of these tasks. No other key goes along with it.
     */
    public class SendEmailCheckInOut extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mType;
        private final String mEmail;

        private final String mName;
        private final String mVisitorName;
        /**
         * Holds the outer neighbourhoodname argument, so sCompanyName carries that value.
         */
        private final String mCompanyName;

        SendEmailCheckInOut(String mAction, String type, String email, String name,
                        String visitor_name, String company_name){

            sAction = mAction;
            mType = type;
            mEmail = email;
            mName = name;
            mVisitorName = visitor_name;
            mCompanyName = company_name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sEmailType", mType);
            parameters.put("sEmail", mEmail);
            parameters.put("sName", mName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sCompanyName", mCompanyName);

            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * Sends details for a single visit, with unit, reason and visitor id but no visitor token;
     * neighbourhoodname again becomes sCompanyName.
     */
    public void sendEmailVisitorOneTime(String emailtype, String email, String trackno, String name,
                                       String visitorname, String visitorpurpose, String neighbourhoodname, String unitno, String reason,
                                       String visitorid, String visitdate, String visittime,
                                       String visitor1,String visitor2, String visitor3, String visitor4, String visitor5){

        // Seventeen values plus the action string, by position. visitorid comes before visitdate
        // and visittime here, and the constructor takes them in that same order.
        new SendEmailVisitorOneTime("sendEmailVisitorOneTime", emailtype, email, trackno, name,
                visitorname, visitorpurpose, neighbourhoodname, unitno, reason, visitorid, visitdate, visittime,
                visitor1 , visitor2, visitor3, visitor4, visitor5).execute();
    }
    /**
     * Sends eighteen keys: the seven shared ones, visit date and time, company, unit, reason and
     * visitor id, and the five visitor slots.
     */
    public class SendEmailVisitorOneTime extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mType;
        private final String mEmail;
        private final String mTrackingNo;
        private final String mName;
        private final String mVisitorName;
        private final String mVisitorPurpose;
        private final String mVisitDate;
        private final String mVisitTime;

        /**
         * Filled from the outer neighbourhoodname argument.
         */
        private final String mCompanyName;
        private final String mUnitNo;
        private final String mReason;
        private final String mVisitorId;

        private final String mVisitor1;
        private final String mVisitor2;
        private final String mVisitor3;
        private final String mVisitor4;
        private final String mVisitor5;

        SendEmailVisitorOneTime(String mAction, String type, String email, String trackno, String name,
                               String visitor_name, String purpose, String companyname, String unitno, String reason,
                               String visitorid, String visitdate, String visittime,
                               String visitor1,String visitor2, String visitor3, String visitor4, String visitor5){

            sAction = mAction;
            mType = type;
            mEmail = email;
            mTrackingNo = trackno;
            mName = name;
            mVisitorName = visitor_name;
            mVisitorPurpose = purpose;
            mVisitDate = visitdate;
            mVisitTime = visittime;

            mCompanyName = companyname;
            mUnitNo = unitno;
            mReason = reason;
            mVisitorId = visitorid;

            mVisitor1 = visitor1;
            mVisitor2 = visitor2;
            mVisitor3 = visitor3;
            mVisitor4 = visitor4;
            mVisitor5 = visitor5;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // sVisitorToken is not put here, and each send starts from empty parameters, so no
            // token is included.
            parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sEmailType", mType);
            parameters.put("sEmail", mEmail);
            parameters.put("sTrackingNo", mTrackingNo);
            parameters.put("sName", mName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sVisitPurpose", mVisitorPurpose);
            parameters.put("sVisitDate", mVisitDate);
            parameters.put("sVisitTime", mVisitTime);

            parameters.put("sCompanyName", mCompanyName);
            parameters.put("sUnitNo", mUnitNo);
            parameters.put("sReason", mReason);
            // The visitor id goes under iVisitorId, the only key with an i prefix, yet it is still
            // put as a String.
            parameters.put("iVisitorId", mVisitorId);

            parameters.put("sVisitor1", mVisitor1);
            parameters.put("sVisitor2", mVisitor2);
            parameters.put("sVisitor3", mVisitor3);
            parameters.put("sVisitor4", mVisitor4);
            parameters.put("sVisitor5", mVisitor5);

            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * Like the single-visit visitor send, but with depart date and time in place of the five
     * visitor slots.
     */
    public void sendEmailVisitorMultiple(String emailtype, String email, String trackno, String name,
                                         String visitorname, String visitorpurpose, String neighbourhoodname, String unitno, String reason,
                                         String visitorid, String visitdate, String visittime,
                                         String departdate, String departtime
                                         ){

        // Fourteen values plus the action string, by position; departdate and departtime come
        // last.
        new SendEmailVisitorMultiple("sendEmailVisitorMultiple", emailtype, email, trackno, name,
                visitorname, visitorpurpose, neighbourhoodname, unitno, reason, visitorid, visitdate, visittime, departdate, departtime).execute();
    }
    /**
     * Sends fifteen keys, with neither sVisitorToken nor any sVisitor slot among them.
     */
    public class SendEmailVisitorMultiple extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mType;
        private final String mEmail;
        private final String mTrackingNo;
        private final String mName;
        private final String mVisitorName;
        private final String mVisitorPurpose;
        private final String mVisitDate;
        private final String mVisitTime;
        private final String mDepartDate;
        private final String mDepartTime;

        private final String mCompanyName;
        private final String mUnitNo;
        private final String mReason;
        private final String mVisitorId;

        /**
         * companyname comes before unitno, reason and visitorid, matching the order in
         * sendEmailVisitorMultiple's call.
         */
        SendEmailVisitorMultiple(String mAction, String type, String email, String trackno, String name,
                               String visitor_name, String purpose, String companyname, String unitno, String reason,
                                 String visitorid, String visitdate, String visittime, String departdate, String departtime){

            sAction = mAction;
            mType = type;
            mEmail = email;
            mTrackingNo = trackno;
            mName = name;
            mVisitorName = visitor_name;
            mVisitorPurpose = purpose;
            mVisitDate = visitdate;
            mVisitTime = visittime;
            mDepartDate = departdate;
            mDepartTime = departtime;

            mCompanyName = companyname;
            mUnitNo = unitno;
            mReason = reason;
            mVisitorId = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sEmailType", mType);
            parameters.put("sEmail", mEmail);
            parameters.put("sTrackingNo", mTrackingNo);
            parameters.put("sName", mName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sVisitPurpose", mVisitorPurpose);
            parameters.put("sVisitDate", mVisitDate);
            parameters.put("sVisitTime", mVisitTime);
            parameters.put("sDepartDate", mDepartDate);
            parameters.put("sDepartTime", mDepartTime);

            parameters.put("sCompanyName", mCompanyName);
            parameters.put("sUnitNo", mUnitNo);
            parameters.put("sReason", mReason);
            parameters.put("iVisitorId", mVisitorId);

            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * Takes only the seven day times and the date range, with no per-day values; the thursdattime
     * parameter feeds the Thursday time.
     */
    public void sendEmailVisitorRegular(String emailtype, String email, String trackno, String name,
                                        String visitorname, String visitorpurpose, String neighbourhoodname, String unitno, String reason,
                                        String visitorid, String sundaytime, String mondaytime,
                                        String tuesdaytime, String wednesdaytime,
                                        String thursdattime, String fridaytime, String saturdaytime,
                                        String startdate, String enddate){

        // Nineteen values plus the action string, by position, with the day times Sunday first.
        new SendEmailVisitorRegular("sendEmailVisitorRegular", emailtype, email, trackno, name, visitorname, visitorpurpose,
                neighbourhoodname, unitno, reason, visitorid, sundaytime, mondaytime,
                tuesdaytime, wednesdaytime, thursdattime, fridaytime, saturdaytime,
                startdate, enddate).execute();
    }
    /**
     * Shares the day-time keys with SendEmailPreRegRegular. No day value keys are sent.
     */
    public class SendEmailVisitorRegular extends AsyncTask<Void, Void, Void> {

        /**
         * Each task builds its WebService when the task object is constructed, on the thread that
         * called the outer send method.
         */
        WebService ws = new WebService();
        private final String sAction;
        private final String mType;
        private final String mEmail;
        private final String mTrackingNo;
        private final String mName;
        private final String mVisitorName;
        private final String mVisitorPurpose;

        private final String mCompanyName;
        private final String mUnitNo;
        private final String mReason;
        private final String mVisitorId;

        private final String mSundayTime;
        private final String mMondayTime;
        private final String mTuesdayTime;
        private final String mWednesdayTime;
        private final String mThursdayTime;
        private final String mFridayTime;
        private final String mSaturdayTime;

        private final String mStartDate;
        private final String mEndDate;

        /**
         * The constructor order must match the call in sendEmailVisitorRegular: site details and
         * visitor id first, then the seven times, then the dates.
         */
        SendEmailVisitorRegular(String mAction, String type, String email, String trackno, String name,
                               String visitor_name, String purpose, String companyname, String unitno, String reason,
                                String visitorid,
                               String suntime, String montime,
                               String tuestime, String wedtime, String thutime, String fritime, String sattime,
                               String startdate, String enddate){

            sAction = mAction;
            mType = type;
            mEmail = email;
            mTrackingNo = trackno;
            mName = name;
            mVisitorName = visitor_name;
            mVisitorPurpose = purpose;
            mCompanyName = companyname;
            mUnitNo = unitno;
            mReason = reason;
            mVisitorId = visitorid;

            mSundayTime = suntime;
            mMondayTime = montime;
            mTuesdayTime = tuestime;
            mWednesdayTime = wedtime;
            mThursdayTime = thutime;
            mFridayTime = fritime;
            mSaturdayTime = sattime;
            mStartDate = startdate;
            mEndDate = enddate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Twenty keys are put, and sVisitorToken is not among them.
            parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sEmailType", mType);
            parameters.put("sEmail", mEmail);
            parameters.put("sTrackingNo", mTrackingNo);
            parameters.put("sName", mName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sVisitPurpose", mVisitorPurpose) ;

            parameters.put("sCompanyName", mCompanyName);
            parameters.put("sUnitNo", mUnitNo);
            parameters.put("sReason", mReason);
            parameters.put("iVisitorId", mVisitorId);

            // These seven keys have the same names as in SendEmailPreRegRegular, so the two kinds
            // send their times under matching keys.
            parameters.put("sSundayTime", mSundayTime);
            parameters.put("sMondayTime", mMondayTime);
            parameters.put("sTuesdayTime", mTuesdayTime);
            parameters.put("sWednesdayTime", mWednesdayTime);
            parameters.put("sThursdayTime", mThursdayTime);
            parameters.put("sFridayTime", mFridayTime);
            parameters.put("sSaturdayTime", mSaturdayTime);
            parameters.put("sStartDate", mStartDate);
            parameters.put("sEndDate", mEndDate);


            // From here on, status reflects this task's response until another task on the same
            // instance overwrites it.
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This is the last step of the task. Nothing in it reads result or status, so the
            // outcome is left in those fields only.
            CommonUtilities.dismissProgress();
        }
    }

}
