/*
 * Fragment that shows a notification's image in a TouchImageView by decoding the Base64 string
 * passed in its "image" argument through Base64Helper. It names NotificationDB as its database
 * helper and returns null instead of a list of drawer menu items.
 */
package com.renroza.salesdiary.firebase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class NotificationDetail extends BaseFragment {
    TouchImageView notificationImg;
    Bundle bundle;
    View mView;

    @Override
    protected String setFragmentTitle() {
        return "Notification Detail";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new NotificationDB(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.notification_detail, container, false);

        // Without arguments the view is returned with no image set; if the arguments lack "image",
        // getString yields null and that null is passed to Base64Helper as it is.
        bundle = getArguments();
        notificationImg = (TouchImageView) mView.findViewById(R.id.notification_img);
        if (bundle != null) {
            notificationImg.setImageBitmap(Base64Helper.getBitmapImage(getActivity(),
                    bundle.getString("image")));
        }
        return mView;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

}
