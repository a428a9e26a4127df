/*
 * Builds the account screen from SalesDiaryAccountManager. fetchAllAccounts supplies OEUser
 * entries, which ArrayAdapter shows through their toString. A tap calls loginUser with the entry's
 * android name and then asks the host activity to restart. The button hands the Login fragment to
 * the host activity. The host activity must implement FragmentListener, or the casts in both
 * handlers fail.
 */
package com.renroza.salesdiary.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.FragmentListener;
import com.renroza.salesdiary.login.Login;

import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Account screen: lists the accounts on the device. Tapping one logs it in and restarts the app;
 * the button goes to the login screen.
 */
public class AccountFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        ListView accountList = (ListView) view.findViewById(R.id.lvAccounts);
        Button newLogin = (Button) view.findViewById(R.id.btnNewLogin);

        List<OEUser> found = SalesDiaryAccountManager.fetchAllAccounts(getActivity());
        // fetchAllAccounts returns null when no account exists. An empty list in its place gives
        // the adapter and the click handler a list to use. It is final so the listener can read
        // it.
        final List<OEUser> accounts = found != null ? found : new ArrayList<OEUser>();
        accountList.setAdapter(new ArrayAdapter<OEUser>(getActivity(), android.R.layout.simple_list_item_1, accounts));
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the same list the adapter shows. loginUser runs before
                // restart so the restarted app finds this account marked current.
                SalesDiaryAccountManager.loginUser(getActivity(), accounts.get(position).getAndroidName());
                ((FragmentListener) getActivity()).restart();
            }
        });
        // Leaves the current account unchanged and passes navigation to the host activity.
        newLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentListener) getActivity()).startMainFragment(new Login(), false);
            }
        });
        return view;
    }

    /**
     * This screen has no database helper and no drawer entries, so both hooks return null.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Accounts";
    }
}
