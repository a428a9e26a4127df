/*
 * Shows one tab's rows inside a BaseTabLayoutFragment, which must be this fragment's parent. The
 * rows come from the parent's getChildDataList(parent_list_position), and clicks, long clicks and
 * reordering are reported back to the parent. The isRecyclerView flag, set before the view is
 * created, chooses between the draggable DynamicListView with BaseTabFragListAdapter and a
 * vertical RecyclerView with BaseTabFragRecyclerAdapter. The inflated view and the adapters are
 * kept when the view is recreated, so later onCreateView calls only reload the data into the
 * existing adapter.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.DraggableListView.DynamicListView;
import com.renroza.salesdiary.base.widgets.SingleItemClickListener;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class BaseTabFragment extends Fragment {

    public String title;
    public DynamicListView mListView;
    public RecyclerView mRecyclerView;
    public View mView;
    private BaseTabLayoutFragment parentLayout;
    public BaseTabFragListAdapter mListAdapter;
    public BaseTabFragRecyclerAdapter mRecyclerAdapter;
    /**
     * Passed to the adapters but never assigned in this class, so the creator must set it before
     * the view is built.
     */
    public Context mContext;
    /**
     * Index of this tab's data in the parent; it stays -1 unless set before onCreateView.
     */
    public int parent_list_position =- 1;
    public boolean allowDrag = false;
    public boolean isRecyclerView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Throws ClassCastException, caught below, if the parent is not a
            // BaseTabLayoutFragment; in that case nothing is wired.
            parentLayout = (BaseTabLayoutFragment) getParentFragment();

            // The view is inflated once and then reused. If inflation fails, mView stays null, the
            // next findViewById throws, and null is returned.
            if (mView == null) {
                try{
                    mView = inflater.inflate(R.layout.tablayout_listview_layout, container, false);
                } catch (Exception e) {
                    BaseFragment.aLog.error(e);
                }
            }

            if (!isRecyclerView) {
                mListView = (DynamicListView) mView.findViewById(R.id.tablayout_listview);
                mListView.setVisibility(View.VISIBLE);
                mListView.AllowDrag(allowDrag);
                // The list view also receives the rows directly, and the click handlers read
                // positions from its mDataList rather than from the adapter.
                mListView.setListData(parentLayout.getChildDataList(parent_list_position));

                mListView.setOnItemClickListener(new SingleItemClickListener() {
                    @Override
                    public void onItemClicked(AdapterView<?> parent, View view, int position, long id) throws Exception {
                        parentLayout.onListViewItemClicked(mListView.mDataList.get(position));
                    }
                });

                mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
                        // Without drag, the parent's handler alone decides whether the long click
                        // is consumed.
                        if (!allowDrag) {
                            return parentLayout.onListViewItemLongClicked(mListView.mDataList.get(position));
                        } else {
                            // With drag on, the parent gets the first chance at the event. Only if
                            // the parent does not consume it is onSequenceChanged called with the
                            // current mDataList, and then the list's own mOnItemLongClickListener
                            // handles the press.
                            if (!parentLayout.onListViewItemLongClicked(mListView.mDataList.get(position))) {
                                parentLayout.onSequenceChanged(mListView.mDataList);
                                return mListView.mOnItemLongClickListener.onItemLongClick(parent, view, position, id);
                            }
                            return true;
                        }
                    }
                });

                // The first creation builds and attaches the adapter. Later creations reuse it and
                // swap in fresh rows, which also clears any filter.
                if (mListAdapter == null) {
                    mListAdapter = new BaseTabFragListAdapter(mContext, parentLayout.getChildDataList(parent_list_position), parentLayout);
                    mListView.setAdapter(mListAdapter);
                } else {
                    mListAdapter.setDataList(parentLayout.getChildDataList(parent_list_position));
                }
            } else {
                mRecyclerView = (RecyclerView) mView.findViewById(R.id.tablayout_recycler_listview);
                mRecyclerView.setVisibility(View.VISIBLE);

                if (mRecyclerAdapter == null) {
                    mRecyclerAdapter = new BaseTabFragRecyclerAdapter(mContext, parentLayout.getChildDataList(parent_list_position), parentLayout);
                    mRecyclerAdapter.notifyDataSetChanged();
                    mRecyclerView.setAdapter(mRecyclerAdapter);
                    // The layout manager is set only together with a new adapter; a reused mView
                    // keeps the RecyclerView as it was already configured.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                    mRecyclerView.setLayoutManager(layoutManager);
                } else {
                    mRecyclerAdapter.setDataList(parentLayout.getChildDataList(parent_list_position));
                }
            }
        } catch (Exception e) {
            BaseFragment.aLog.error(e);
        }

        return mView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * parentLayout is set only in onCreateView, so this must not be called before the view has
     * been created.
     */
    public List<OEDataRow> getDataList() {
        return parentLayout.getChildDataList(parent_list_position);
    }

}
