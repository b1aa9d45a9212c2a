package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.pick;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.typeAndEnter;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.utils.CommonString;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

/** A visitor member pre-registers a visit to a resident of another neighbourhood. */
@RunWith(RobolectricTestRunner.class)
public class PreRegistrationTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Activity toVisitForm(String email, String password) {
        Activity home = logIn(email, password);
        drawer(home, "My Visits", "Pre-Registration");
        typeAndEnter(home, R.id.edt_input_search, "sunrise");
        tapRow(home, R.id.grid_neighbourhood, "Sunrise Villas");
        pick(home, R.id.spin_block_street, "Jalan Mawar");
        pick(home, R.id.spin_unit_no, "1");
        type(home, R.id.edt_residence_name, "Jason");
        click(home, R.id.btn_search);
        tapRow(home, R.id.listView, "Jason Goh");
        return home;
    }

    @Test
    public void visitForTomorrowIsRegistered() {
        Activity home = toVisitForm("visitor@ineighbour.test", "visitor123");
        submitVisitForTomorrow(home, "Ivy Wong");
    }

    /** The committee's drawer: a pre-registered visit is then listed under My Visits. */
    @Test
    public void committeeMemberPreRegistersAVisitAndFindsItInMyVisits() {
        Activity home = toVisitForm("owner@ineighbour.test", "owner123");
        submitVisitForTomorrow(home, "Chong Wei");
        drawer(home, "My Visits", "My Visits");
        tapRow(home, R.id.listview, "Jason Goh");
        waitForText(home, "Sunrise Villas");
    }

    /** Fills the visit form for tomorrow, then submits the visitor form, prefilled with the user's name. */
    private static void submitVisitForTomorrow(Activity home, String userName) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        type(home, R.id.edt_visit_date, String.format(Locale.ENGLISH, "%02d-%s-%d ", tomorrow.get(Calendar.DAY_OF_MONTH),
                CommonString.setMonth(tomorrow.get(Calendar.MONTH) + 1), tomorrow.get(Calendar.YEAR)));
        pick(home, R.id.spin_check_in_type, "Individual");
        pick(home, R.id.spin_purpose_of_visit, "Friend");
        click(home, R.id.btn_next);
        waitForText(home, userName);
        // the neighbourhood asks one extra field of its visitors
        waitForText(home, "Car colour");
        ViewGroup extra = (ViewGroup) AppFlow.shown(home, R.id.linear_extra);
        for (int i = 0; i < extra.getChildCount(); i++) {
            if (extra.getChildAt(i) instanceof EditText) {
                ((EditText) extra.getChildAt(i)).setText("Blue");
            }
        }
        click(home, R.id.btn_submit);
        waitForText(home, home.getString(R.string.txt_pre_registration_success));
    }

    @Test
    public void residentNameThatDoesNotMatchTheUnitFindsNobody() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        drawer(home, "My Visits", "Pre-Registration");
        typeAndEnter(home, R.id.edt_input_search, "sunrise");
        tapRow(home, R.id.grid_neighbourhood, "Sunrise Villas");
        pick(home, R.id.spin_block_street, "Jalan Mawar");
        pick(home, R.id.spin_unit_no, "1");
        type(home, R.id.edt_residence_name, "Alice");
        click(home, R.id.btn_search);
        waitForText(home, home.getString(R.string.txt_no_result));
    }
}
