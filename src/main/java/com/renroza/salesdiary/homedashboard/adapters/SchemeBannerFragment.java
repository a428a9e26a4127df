package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * Shows one scheme as a banner. The context and row given to the constructor are kept for
 * onCreateView; the row's id goes in the arguments, so a fragment the system restores reads its
 * scheme again.
 */
public class SchemeBannerFragment extends Fragment {
    OEDataRow schemerow;
    Context mContext;
    private View mView;
    public SchemeBannerFragment() {
    }
    public SchemeBannerFragment(Context context,OEDataRow row){
        this.mContext=context;
        this.schemerow=row;
        Bundle args = new Bundle();
        args.putInt("id", row.getInt("id"));
        setArguments(args);
    }
    /**
     * Builds the banner view: shows the scheme image if one can be decoded,
     * otherwise a default background with the scheme's text details.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once per fragment instance and reused on later calls. Every call
        // therefore sets visibility again, either through image mode or text mode.
        if(mView == null) {
            mView = inflater.inflate(R.layout.scheme_banner_layout, null);
        }
        if(schemerow == null) {
            mContext = getActivity();
            try {
                schemerow = new SaleSchemeDB(mContext).select(getArguments().getInt("id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean img=false;
        ImageView scheme_banner_background_image=(ImageView) mView.findViewById(R.id.scheme_banner_background_image);
        TextView scheme_banner_type=(TextView) mView.findViewById(R.id.scheme_banner_type);
        TextView scheme_banner_title=(TextView) mView.findViewById(R.id.scheme_banner_title);
        TextView scheme_banner_criteria=(TextView) mView.findViewById(R.id.scheme_banner_criteria);
        TextView scheme_banner_reward=(TextView) mView.findViewById(R.id.scheme_banner_reward);
        ImageView scheme_banner_vanity_image=(ImageView) mView.findViewById(R.id.scheme_banner_vanity_image);
        RelativeLayout scheme_banner_reward_layout=(RelativeLayout) mView.findViewById(R.id.scheme_banner_reward_layout);
        // Image mode applies only when "datas" is present and decodes to a bitmap, and then all
        // text views are hidden. A missing field or a null bitmap leaves img false.
        if(schemerow.hasField("datas")) {
            Bitmap bitmap = Base64Helper.getBitmapImage(mContext, schemerow.getString("datas"));
            if (bitmap != null) {
                scheme_banner_background_image.setImageBitmap(bitmap);
                scheme_banner_type.setVisibility(View.GONE);
                scheme_banner_criteria.setVisibility(View.GONE);
                scheme_banner_reward.setVisibility(View.GONE);
                scheme_banner_vanity_image.setVisibility(View.GONE);
                scheme_banner_title.setVisibility(View.GONE);
                scheme_banner_reward_layout.setVisibility(View.GONE);
                img=true;
            }
            else
            {
                img=false;
            }
        }
        // Text mode makes every view visible again, since a reused view may have been hidden by an
        // earlier image-mode pass. It also sets the default background.
        if(!img) {
            scheme_banner_type.setVisibility(View.VISIBLE);
            scheme_banner_criteria.setVisibility(View.VISIBLE);
            scheme_banner_reward.setVisibility(View.VISIBLE);
            scheme_banner_vanity_image.setVisibility(View.VISIBLE);
            scheme_banner_title.setVisibility(View.VISIBLE);
            scheme_banner_reward_layout.setVisibility(View.VISIBLE);
            scheme_banner_background_image.setImageResource(R.drawable.scheme_banner_bg1);
            String scheme_banner_type_str = "N/A", scheme_banner_title_str = "N/A", scheme_banner_criteria_str = "N/A", scheme_banner_reward_str = "N/A";
            // Each text stays "N/A" when the generated details are null or empty.
            List<String> details = SaleSchemeDB.GenerateSchemeDetails(schemerow);
            if (details != null && details.size() > 0) {
                // Details are read by fixed index: 0 title, 1 criteria, 2 reward, 3 type.
                scheme_banner_title_str = details.get(0);
                scheme_banner_criteria_str = details.get(1);
                scheme_banner_reward_str = details.get(2);
                scheme_banner_type_str = details.get(3);
            }
            scheme_banner_type.setText(scheme_banner_type_str);
            scheme_banner_title.setText(scheme_banner_title_str);
            scheme_banner_criteria.setText(scheme_banner_criteria_str);
            scheme_banner_reward.setText(scheme_banner_reward_str);
        }
        return mView;
    }
}
