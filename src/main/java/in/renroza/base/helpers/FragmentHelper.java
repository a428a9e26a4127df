package in.renroza.base.helpers;

import android.content.Context;

import in.renroza.base.utils.DrawerItem;

import java.util.List;

/**
 * A module screen: the model it keeps its data in (null for none) and its drawer entries.
 */
public interface FragmentHelper {
	Object databaseHelper(Context context) throws Exception;

	List<DrawerItem> drawerMenus(Context context);
}
