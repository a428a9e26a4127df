package in.renroza.base.utils;

import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

/**
 * One entry of the navigation drawer: a key, its title, a count badge, an optional icon and the
 * screen it opens.
 */
public class DrawerItem {
	public String key;
	public String title;
	public int count;
	public int icon = 0;
	public Fragment fragment;

	public DrawerItem(String key, String title, int count, Fragment fragment) {
		this.key = key;
		this.title = title;
		this.count = count;
		this.fragment = fragment;
	}

	public DrawerItem(String key, String title, int count, int icon, Fragment fragment) {
		this(key, title, count, fragment);
		this.icon = icon;
	}

	public static abstract class DrawerItemClickListener implements AdapterView.OnItemClickListener {
	}
}
