/*
 * Shows the modules of one package as a list, with each module grouped together with its features.
 * The page index passed to newInstance selects the package in FeatureSelect.packages.
 * packagemodules then picks that package's modules from FeatureSelect.modules, and these are split
 * into plain modules and features. The rows passed to FeatureListAdapter are the same objects held
 * in FeatureSelect.modules, not copies.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class FeatureSelectFragment extends BaseFragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private int sectionNumber;
    Context context = null;
    /**
     * Rebuilt in each onCreateView; the lists are cleared first because these fields outlive a
     * destroyed view.
     */
    List<OEDataRow> moduledata = new ArrayList<>();
    List<OEDataRow> featuredata = new ArrayList<>();
    List<List<OEDataRow>> finallist = new ArrayList<>();

    public static FeatureSelectFragment newInstance(int sectionNumber) {
        FeatureSelectFragment fragment = new FeatureSelectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FeatureSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        scope.main().setTitle(getTitle());
        context = getActivity();
        View v = inflater.inflate(R.layout.feature_select_fragment, container, false);
        ListView listview = (ListView) v.findViewById(R.id.feature_select_list);


        // Index into FeatureSelect.packages. If it is out of range, the lookup below throws inside
        // the try and the page shows an empty list.
        sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

        moduledata.clear();
        featuredata.clear();
        finallist.clear();

        try {
            for (int i = 0; i < FeatureSelect.packagemodules.size(); i++) {
                if (FeatureSelect.packagemodules.get(i).getInt("package_id").equals(FeatureSelect.packages.get(sectionNumber).getInt("id"))) {

                    for (int j = 0; j < FeatureSelect.modules.size(); j++) {
                        if (FeatureSelect.modules.get(j).getInt("id").equals(FeatureSelect.packagemodules.get(i).getInt("module_id"))) {
                            // A module counts as a feature only when is_feature is present and
                            // true.
                            if (FeatureSelect.modules.get(j).hasField("is_feature") && FeatureSelect.modules.get(j).getBoolean("is_feature")) {
                                featuredata.add(FeatureSelect.modules.get(j));
                            } else {
                                moduledata.add(FeatureSelect.modules.get(j));
                            }
                        }
                    }
                }
            }

            // Each plain module gives one group: the module followed by every feature whose
            // parent_module_id is its id, or the module alone. For example, module 7 with features
            // 11 and 12 gives [7, 11, 12], and module 8 with no features gives [8]. A feature
            // whose parent is not a plain module of this package is not listed.
            for (int i = 0; i < moduledata.size(); i++) {
                List<OEDataRow> featuresingle = new ArrayList<>();
                boolean flag = true;
                for (int j = 0; j < featuredata.size(); j++) {
                    if (featuredata.get(j).hasField("parent_module_id") && featuredata.get(j).getInt("parent_module_id").equals(moduledata.get(i).getInt("id"))) {
                        if (flag) {
                            featuresingle.add(moduledata.get(i));
                            flag = false;
                            featuresingle.add(featuredata.get(j));
                        } else {
                            featuresingle.add(featuredata.get(j));
                        }
                    }
                }

                if (featuresingle.size() > 0) {
                    finallist.add(featuresingle);
                } else {
                    List<OEDataRow> single = new ArrayList<>();
                    single.add(moduledata.get(i));
                    finallist.add(single);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        FeatureListAdapter sAdapter = new FeatureListAdapter(context, finallist);
        listview.setAdapter(sAdapter);

        return v;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Feature Select";
    }
}
