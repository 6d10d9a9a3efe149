/*
 * Builds the side menu: four fixed rows whose clicks either swap the main content through
 * MainActivity or, for the last row, confirm and perform a logout. onCreateView fills a
 * MenuAdapter and forwards row clicks to onListItemClick. That method marks the chosen row, stores
 * the target in newContent and passes it to switchFragment. Logout clears the session through the
 * user service, starts LoginActivity and finishes the hosting activity.
 */
package com.ralnorex.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnorex.app.App;
import com.ralnorex.app.LoginActivity;
import com.ralnorex.app.MainActivity;
import com.ralnorex.app.R;
import com.ralnorex.app.adapters.MenuAdapter;
import com.ralnorex.app.services.ServiceManager;

public class MenuFragment extends Fragment {

    ImageView menu_toplogo;

    /**
     * Item type values passed to MenuAdapter.addItem; here only TYPE_PRIVATE is passed, and the
     * last two rows use the one-argument form.
     */
    public static final int TYPE_PUBLIC = 0;

    public static final int TYPE_PRIVATE = 1;

    public MenuAdapter adapter;

    ListView lv;

    /**
     * Last fragment chosen from the menu. It stays null until one of the first three rows is
     * clicked, and switchFragment only acts while it is non-null.
     */
    Fragment newContent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout attributes on the root of fragment_menu are not
        // applied against a container.
        View view = inflater.inflate(R.layout.fragment_menu, null);

        lv = (ListView) view.findViewById(R.id.menu_list);
        menu_toplogo = (ImageView) view.findViewById(R.id.menu_toplogo);
        adapter = new MenuAdapter(getActivity());
        // Row order matters: onListItemClick maps positions 0 to 3 onto these four rows, so adding
        // or reordering rows here means changing that switch too.
        adapter.addItem(R.string.menu_my_movies, TYPE_PRIVATE);
        adapter.addItem(R.string.menu_myaccount, TYPE_PRIVATE);
        adapter.addItem(R.string.menu_support);
        adapter.addItem(R.string.menu_logout);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
                onListItemClick(lv, v, position, id);
            }

        });

        return view;
    }


    public void onListItemClick(AdapterView<?> lv, View v, int position, long id) {

        // Position 0 opens a new HomeFragment, 1 the shared MyAccountFragment instance and 2 a new
        // SupportFragment. Position 3 only shows the logout dialog and leaves the highlighted row
        // unchanged, and any other position does nothing.
        switch (position) {
            case 0:
                // The highlight is updated before the switch, so the row changes even when the
                // host is not a MainActivity and no switch happens.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                newContent = new HomeFragment();
                switchFragment(newContent);
                break;
            case 1:
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                newContent = MyAccountFragment.getInstance();
                switchFragment(newContent);
                break;
            case 2:
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                newContent = new SupportFragment();
                switchFragment(newContent);
                break;
            case 3:

                // Because setCancelable(false) is set below, the dialog closes only through its
                // yes or no button.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(App.getInstance().getResources().getString(R.string.menu_fragment_logout));
                alertDialogBuilder
                        .setMessage(App.getInstance().getResources().getString(R.string.menu_fragment_confirm_logout))
                        .setCancelable(false)
                        .setPositiveButton(App.getInstance().getResources().getString(R.string.menu_fragment_confirm_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ServiceManager.getInstance().userService().logoutUser(getActivity());
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                // CLEAR_TOP together with SINGLE_TOP reuses a LoginActivity
                                // already in the task and removes the activities above it, instead
                                // of stacking a second login screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The result is set before finish, so a caller that started this
                                // activity for a result receives RESULT_OK.
                                getActivity().setResult(FragmentActivity.RESULT_OK, intent);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(App.getInstance().getResources().getString(R.string.menu_fragment_confirm_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();

                // Showing is skipped when the fragment is detached or the activity is finishing,
                // so no dialog is attached to a closing window.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    alertDialog.show();
                }

                break;
            default:
                break;
        }
    }

    private void switchFragment(Fragment fragment) {
        // Both checks matter: newContent is null before any navigation, and getActivity is null
        // once the fragment is detached. A host that is not a MainActivity ignores the request.
        if (newContent != null && getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.switchContent(fragment, false, false);

            }
        }
    }
}
